/*
 * List plugin for the expense-bill list that adds a scan flow and a bulk delete to the platform
 * list. Clicking "scan_gun" opens the "rim_san_gun" form modally under the action id
 * "rim_san_gun". When that form closes, closedCallBack takes the returned "expenseNo", finds the
 * bill with that billno and opens it read-only. After a successful "delete_selected" operation,
 * each selected expense is deleted through ExpenseService, each bill number is recycled, and then
 * the bills are removed and the list is refreshed.
 */
package kd.imc.rim.formplugin.expense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 报销单管理列表
 *
 */

public class ExpenseManageListPlugin extends LicenseListPlugin {


    /**
     * Records the scanned expense number when the scan form returns.
     */
    private static Log logger = LogFactory.getLog(ExpenseManageListPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        // Registers "scan_expense_detail" for click events; itemClick below acts only on
        // "scan_gun", and every other key is left to super.itemClick.
        this.addItemClickListeners("scan_expense_detail");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("scan_gun".equals(key)){
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_san_gun");
            // The scan form's single custom parameter, "resource" set to "expense_manage";
            // capacity 1 fits that one entry.
            Map<String, Object> customParam = new HashMap<String, Object>(1);
            customParam.put("resource","expense_manage");
            param.setCustomParams(customParam);
            // closedCallBack matches this action id to recognise the scan form closing.
            CloseCallBack closeCallBack = new CloseCallBack(this,"rim_san_gun");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Stops only on a reported failure; a null result counts as success, so the cleanup still
        // runs.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if ("delete_selected".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With nothing selected, only a tip is shown and nothing is deleted.
            if(selectedRows == null || selectedRows.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的单据", "ExpenseManageListPlugin_5", "imc-rim-formplugin", new Object[0]));
                return;
            }
            ExpenseService expenseService = new ExpenseService();
            for (ListSelectedRow selectedRow: selectedRows) {
                if(selectedRow == null) {
                    continue;
                }
                Object deletedExpenseId = selectedRow.getPrimaryKeyValue();
                String expenseId = deletedExpenseId.toString();
                ExpenseDTO param = new ExpenseDTO();
                param.setExpenseId(expenseId);
                // Each bill is handled on its own: the serials returned for one expense are passed
                // to updateInvoiceMain before the next bill is processed.
                List<String> delteSerialList = expenseService.deleteExpense(param, true);
                if(!CollectionUtils.isEmpty(delteSerialList)){
                    expenseService.updateInvoiceMain(delteSerialList, null);
                }
            }
            BillList billList = (BillList) getControl("billlistap");
            // The bills are loaded before DeleteServiceHelper.delete below because recycleNumber
            // needs each bill's org and billno.
            DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
            for (DynamicObject dynamicObject : load) {
                // The org id, as a string, chooses which organisation's number sequence gets the
                // billno back.
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                CodeRuleServiceHelper.recycleNumber(billList.getEntityId(), dynamicObject, String.valueOf(orgId), dynamicObject.getString("billno"));
            }

            // 删除报销单
            QFilter deleteFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // One batch call removes all selected bills by id.
            DeleteServiceHelper.delete("rim_expense_manage", deleteFilter.toArray());
            IListView view = (IListView) this.getView();
            // The selection is cleared before the refresh so the deleted ids do not stay selected.
            view.clearSelection();
            view.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        String expenseNo="";
        if(returnData != null && "rim_san_gun".equals(actionId)){
            Map<String,Object> data = (Map)returnData;
            // Read from the "expenseNo" key of the returned map; the not-found tip below also uses
            // it.
            expenseNo = (String)data.get("expenseNo");
            logger.info("报销单管理列表-报销单编号:"+expenseNo);
            BillShowParameter param = new BillShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("rim_expense_manage");
            QFilter expenseNoFilter = new QFilter("billno","=",expenseNo);
            // Fetches only the id of the bill whose billno equals the scanned number; the result
            // is null when no bill matches.
            DynamicObject expenseObj = QueryServiceHelper.queryOne("rim_expense_manage","id",expenseNoFilter.toArray());
            if(expenseObj != null){
                param.setPkId(expenseObj.get("id"));
                // The bill opens in view status in a new main tab, and the return skips the
                // not-found tip.
                param.setStatus(OperationStatus.VIEW);
                this.getView().showForm(param);
                return;
            }
        }else if(returnData == null && "rim_san_gun".equals(actionId)){
            // Closing the scan form without returned data ends quietly, with no tip.
            return;
        }
        // Reached when no bill has the scanned number; %1$s is filled with that number, so
        // scanning BX001 with no match shows the tip naming BX001.
        this.getView().showTipNotification(String.format(ResManager.loadKDString("找不到单据%1$s", "ExpenseManageListPlugin_4", "imc-rim-formplugin", new Object[0]), expenseNo));

    }
}
