/*
 * Removes the current user's link to the selected invoices without deleting the invoices
 * themselves. For the type "delete_person_invoice", operate checks that rows are selected and
 * shows a yes/no confirm with custom button labels. On Yes, confirmCallBack loads the selected
 * invoices in full and deletes each collect_user_entry row whose collect_user is the current user.
 * It then shows success and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除个人发票
 */
public class DelPersonInvoiceService extends InvoiceOperateService{
    public DelPersonInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(){
        // Any other type leaves operate doing nothing.
        if ("delete_person_invoice".equals(this.type)) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "DelPersonInvoiceService_0",
                        "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // The map keys are the MessageBoxResult values, so each button keeps its result and
            // shows the given label.
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("取消", "DelPersonInvoiceService_1", "imc-rim-formplugin", new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "DelPersonInvoiceService_2", "imc-rim-formplugin", new Object[0]));
            this.plugin.getView().showConfirm(
                    ResManager.loadKDString("删除后发票将不属于当前用户，是否确认删除？", "DelPersonInvoiceService_3",
                            "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, new ConfirmCallBackListener(this.type), confirmBtnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is not checked, and the selection is read again at the time the user
        // confirms.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            // A full load is used instead of a query, because the entry collection is needed,
            // along with each row's own type and primary key for deletion.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds,EntityMetadataCache.getDataEntityType("rim_invoice"));
            for (DynamicObject invoice : invoices) {
                DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                for (DynamicObject user : users) {
                    // The collect_user primary key is converted to a string so it can be compared
                    // with the request's user id; rows belonging to other users are left
                    // untouched.
                    if (RequestContext.get().getUserId().equals(user.getDynamicObject("collect_user").getPkValue()+"")) {
                        // Each matching entry row is deleted on its own, through its own entity
                        // type and primary key.
                        DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[] { user.getPkValue() });
                    }
                }
            }
            // The success notice appears on every Yes, even when no entry row matched the current
            // user.
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("发票删除成功", "DelPersonInvoiceService_4",
                    "imc-rim-formplugin", new Object[0]));
            //清空选中并刷新列表
            BillList billlist = this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
