/*
 * Lets the user record expense information for the selected invoices. operate checks permission
 * and selection, loads the invoices, and stops if any of them is not in the unused state. It then
 * collects their distinct serial numbers and opens the rim_add_expense form modally. The serial
 * list is kept in the page cache so closedCallBack can use it after the modal returns. Either the
 * form asks only for a list refresh, or its returned data is saved against those serials and the
 * list is refreshed. This means operate must have run on the same page before closedCallBack.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(ExpenseOperateService.class);
    public ExpenseOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // Without permission nothing is shown and nothing happens.
        if (this.checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ExpenseOperateService_7", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            LOGGER.info("维护报销信息，pkValue：{}，",selectCollection.getPrimaryKeyValues());
            // 判断选择的发票是否均是未用状态
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status,total_amount",
                    new QFilter[]{filte});

            StringBuilder serialNos = new StringBuilder();
            Map<String,String> invoiceMap = new HashMap<>(invoiceCollection.size());
            for(DynamicObject object:invoiceCollection){
                String expense_status = object.getString("expense_status");
                // A null or empty status counts as unused, like "1"; any other value, such as "2",
                // aborts the whole operation, so no form opens for a mixed selection.
                if(!StringUtils.isEmpty(expense_status) && !"1".equals(expense_status)){
                    plugin.getView().showTipNotification(ResManager.loadKDString("部分发票在用或者已用，请选择“未用”状态的发票进行。", "ExpenseOperateService_8", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
                String serial_no = object.getString("serial_no");
                // Duplicate serials are written once and every serial is followed by a comma, so
                // rows A, A, B produce "A,B,".
                if(!invoiceMap.containsKey(serial_no)){
                    serialNos.append(serial_no).append(',');
                    invoiceMap.put(serial_no,serial_no);
                }
            }
            // This cache key is read back in closedCallBack; the two must stay identical.
            plugin.getPageCache().put("add_expense_serials", serialNos.toString());
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("serials", serialNos.toString());
            showParameter.setCustomParams(customParams);
            LOGGER.info("维护报销信息，customParam：{}，",customParams);
            showParameter.setFormId("rim_add_expense");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // this.type is the callback action id, so the close event comes back to the plugin
            // tagged with this operation's type.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if(data != null){
            // A value of "1" means the modal handled the save itself, so the list is only cleared
            // and refreshed and saveExpenseInfo is skipped.
            if("1".equals(data.get("updateBillList"))){
                BillList billlist = (BillList)this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
                return;
            }
            String serials = (String) plugin.getPageCache().get("add_expense_serials");
            try {
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                // The serials string still has its trailing comma and comes from the cache, not
                // from the returned data.
                expenseRelationService.saveExpenseInfo(data, serials);
            } catch (MsgException e) {
                // On MsgException its message fills the %1$s slot and the method returns early, so
                // the list keeps its selection and is not refreshed.
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s","ExpenseOperateService_6","imc-rim-formplugin", new Object[0]),e.getMessage()));
                return ;
            }
            // The list is refreshed and its selection cleared only after a successful save.
            BillList billlist = (BillList)this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
