/*
 * Reads and writes rim_expense_status_log, which records status changes of invoices on expense
 * bills. insertExpenseFormExpense reads the current links from rim_expense_relation by serial
 * number, narrowed to expense ids when any are given, and turns each link into an item carrying
 * its present status as prev_status. newExpenseStatusLog then builds one log row per item, stamps
 * it with the new status, the operation type, the current user and the time, and saves them all
 * together.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销状态变更日志（rim_expense_status_log）
 */
public class ExpenseStatusLogService {

    private static final String LOG = "rim_expense_status_log";

    public DynamicObjectCollection findByFilter(String fields, QFilter filter) {
        // The filter must not be null, since toArray is called on it directly.
        return QueryServiceHelper.query(LOG, fields, filter.toArray());
    }

    /**
     * 发票（及报销单）的状态变更：每张发票在每个报销单上的关联记一行，记下原状态
     */
    public void insertExpenseFormExpense(String expenseNum, List<String> expenseIds, String entityId, List<String> serialNos,
                                         String operateType, Integer status) {
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        // A null or empty id list logs every relation of the given serial numbers across all
        // bills.
        if (expenseIds != null && !expenseIds.isEmpty()) {
            filter.and("expense_id", "in", expenseIds);
        }
        JSONArray logs = new JSONArray();
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num,entityid,serial_no,status",
                filter.toArray())) {
            JSONObject json = new JSONObject();
            json.put("expense_id", relation.getString("expense_id"));
            json.put("expense_num", relation.getString("expense_num"));
            // The relation's entityid column is stored under the log's entry_id key.
            json.put("entry_id", relation.getString("entityid"));
            json.put("serial_no", relation.getString("serial_no"));
            json.put("prev_status", relation.getString("status"));
            logs.add(json);
        }
        // The status is logged as text, e.g. 3 becomes "3"; null stays null.
        newExpenseStatusLog(logs, operateType, status == null ? null : String.valueOf(status));
    }

    /**
     * 每项 {expense_id, expense_num, serial_no, prev_status, entry_id} 记一行日志
     */
    public void newExpenseStatusLog(JSONArray items, String operateType, String status) {
        List<DynamicObject> logs = new ArrayList<>(items.size());
        // The user id is parsed once, so a non-numeric id fails before any row is built.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
            Map<String, Object> values = new HashMap<>(item);
            for (String field : new String[]{"expense_id", "expense_num", "entry_id", "serial_no", "prev_status"}) {
                // Each value is stored as text, e.g. a numeric expense_id 1001 becomes "1001";
                // missing keys stay null.
                log.set(field, values.get(field) == null ? null : String.valueOf(values.get(field)));
            }
            log.set("status", status);
            log.set("operate_type", operateType);
            log.set("operator", userId);
            log.set("operate_time", new Date());
            logs.add(log);
        }
        // All rows go in one save call; an empty item list saves an empty array.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
