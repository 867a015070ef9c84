/*
 * Deletes the selected invoices after a permission check and a yes/no confirmation. operate
 * proceeds only when the inherited checkPermission returns true, then requires a selection and
 * shows a confirm whose callback id is the type. On Yes, confirmCallBack reads the selection again
 * and passes its primary keys to InputInvoiceDataService.deleteInvoice. On success it clears and
 * refreshes the list, and on a KDException it shows the exception message.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 说明： 删除服务，操作前校验权限
 */
public class DeleteOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(DeleteOperateService.class);

    public DeleteOperateService(String type ,AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // When the check fails, nothing is shown here; any feedback depends on checkPermission
        // itself.
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();

            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }

            // The labels are keyed by the MessageBoxResult values, so the Yes and No buttons keep
            // their results.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DeleteOperateService_1", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DeleteOperateService_2", "imc-rim-formplugin", new Object[0]));

            plugin.getView().showConfirm(
                    ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "DeleteOperateService_3", "imc-rim-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // The confirm is answered in a later request, so the selection is checked again and
            // may by then be empty.
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // Only KDException is caught here. If the delete throws, the refresh is skipped, so
            // the list keeps its selection and current rows.
            try {
                InputInvoiceDataService service = new InputInvoiceDataService();
                service.deleteInvoice(selectCollection.getPrimaryKeyValues());

                BillList billlist = plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();

            } catch (KDException e) {
                plugin.getView().showErrorNotification(e.getMessage());
            }
        }
    }
}
