/*
 * Starts adding vouchers for the invoices selected in a list and handles the replies. operate
 * requires a selection and hands its keys to OpenVoucherDetailService.openAddVouch.
 * confirmCallBack opens the rim_add_vouch dialog after a Yes answer, using serial values read from
 * the page cache. closedCallBack takes the dialog's result and either only refreshes the list or
 * updates the vouchers first and then refreshes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票费用化service
 */
public class VouchOperateService extends InvoiceOperateService {

    public VouchOperateService(String operatekey, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = operatekey;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            // 没有模块权限
            return;
        }
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "VouchOperateService_2", "imc-rim-formplugin"), 2000);
            return;
        }

        OpenVoucherDetailService.openAddVouch(plugin, type, selectCollection.getPrimaryKeyValues());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on a Yes to a message box whose callback id equals this operate key; other
        // boxes and other answers are ignored.
        if (this.type.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Map<String, Object> customParams = new HashMap<>(1);
            // add_vouch_serials and is_vouch_serials must already be in the page cache before this
            // callback; they reach the dialog as serials and isVouchSerials.
            String serials = (String) plugin.getPageCache().get("add_vouch_serials");
            String isVouchSerials = (String) plugin.getPageCache().get("is_vouch_serials");
            customParams.put("serials", serials);
            customParams.put("isVouchSerials", isVouchSerials);
            ViewUtil.openDialog(plugin, null, customParams, "rim_add_vouch", type);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null) {
            // An updateBillList of "1" asks only for a refresh, with no voucher update.
            if ("1".equals(data.get("updateBillList"))) {
                //刷新列表界面
                BillList billlist = (BillList) plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
            } else {
                String serials = (String) data.get("serials");
                // Otherwise serials is split into values; only a non-empty result triggers
                // updateVouch, the success note and the refresh, so an empty result changes
                // nothing.
                List<String> serialnos = CommonUtils.getMultiValues(serials);
                if (!ObjectUtils.isEmpty(serialnos)) {
                    OpenVoucherDetailService.updateVouch(data);
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "VouchOperateService_1", "imc-rim-formplugin"));
                    //刷新列表界面
                    BillList billlist = (BillList) plugin.getControl("billlistap");
                    billlist.clearSelection();
                    billlist.refresh();
                }
            }
        }
    }
}
