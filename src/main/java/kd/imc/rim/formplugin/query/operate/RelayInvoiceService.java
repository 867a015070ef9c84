/*
 * Reassigns the invoices selected in a list to another user. operate checks the selection and
 * opens the bos_user list with a close callback keyed by the operate type. closedCallBack then
 * receives the chosen user, loads the selected invoices, and either adds a collector entry or
 * rewrites the current user's entry. Invoices whose expense_status is neither "1" nor empty are
 * collected as failures and listed in a message with success and failure counts, and the bill list
 * is cleared and refreshed at the end.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class RelayInvoiceService extends InvoiceOperateService {

    public RelayInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Only the relay_invoice key does anything; any other type returns without effect.
        if("relay_invoice".equals(type)){
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user",false);
            // The callback id is the type, so the answer from the user list comes back to the
            // plugin under relay_invoice.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            lsp.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //获取选中的发票行
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        // The selection is read afresh at callback time, not carried over from operate, so an
        // empty selection here stops before any change.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListSelectedRowCollection userList = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // Null return data means the user list closed without a choice; nothing is changed, and no
        // message or refresh follows.
        if(userList == null){
            return;
        }
        Object[] primaryKeyValues = userList.getPrimaryKeyValues();
        List<Map<String,Object>> successList = Lists.newArrayList();
        List<Map<String,Object>> failList = Lists.newArrayList();
        if(primaryKeyValues != null){
            // Only the first chosen user is used; any further returned keys are ignored, and the
            // cast requires the user key to be a Long.
            Long userId = (Long)primaryKeyValues[0];
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds, EntityMetadataCache.getDataEntityType("rim_invoice"));
            for (DynamicObject invoice : invoices) {
                String expenseStatus = invoice.getString("expense_status");
                // An invoice qualifies only when expense_status is "1" or empty; anything else
                // goes to failList.
                if("1".equals(expenseStatus) || StringUtils.isEmpty(expenseStatus)){
                    DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                    // With no collector entries, a new entry names the chosen user as both
                    // collect_user and rim_user, and the whole invoice is saved.
                    if(CollectionUtils.isEmpty(users)){
                        DynamicObject object = users.addNew();
                        object.set("collect_user",userId);
                        object.set("rim_user",userId);
                        SaveServiceHelper.save(new DynamicObject[]{invoice});
                        successList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                    }else {
                        // Otherwise only entries whose collect_user id, as a string, equals the
                        // logged-in user's id are moved to the chosen user; each match is updated
                        // on its own and adds the invoice to successList once per match, and an
                        // invoice with no match lands in neither list.
                        for (DynamicObject user : users) {
                            if (RequestContext.get().getUserId().equals(user.getDynamicObject("collect_user").getPkValue() + "")) {
                                user.set("collect_user",userId);
                                SaveServiceHelper.update(new DynamicObject[]{user});
                                successList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                            }
                        }
                    }
                }else{
                    failList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                }
            }
        }
        StringBuilder message = new StringBuilder();
        // Each failure line names the invoice: an OTHER_INVOICE type by its total amount cut to an
        // int (12.80 shows as 12), any other type by code and number joined with a dash.
        if(failList.size() > 0){
            for (Map<String, Object> map : failList) {
                Object invoice_type = map.get("invoice_type");
                String msg = "";
                if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice_type)){
                    Object total_amount = map.get("total_amount");
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：金额%1$s", "RelayInvoiceService_10", "imc-rim-formplugin"),
                            BigDecimalUtil.transDecimal(total_amount).intValue());
                }else{
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：发票%1$s", "RelayInvoiceService_1", "imc-rim-formplugin"),
                            InvoiceConvertUtils.getInvoiceCodeAndNo((String) map.get("invoice_code"), (String) map.get("invoice_no"), "-"));
                }

                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        if (failList.size() == 0) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("发票指派成功", "RelayInvoiceService_2", "imc-rim-formplugin"));
        }else {
            ViewUtil.showMessage(plugin,
                    ResManager.loadKDString("发票指派详情", "RelayInvoiceService_3", "imc-rim-formplugin"),
                    message.toString(), successList.size(), failList.size());
        }
        // The selection is cleared and the list refreshed on every path that reaches here,
        // including when the user list returned no keys.
        BillList billlist= (BillList) plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
