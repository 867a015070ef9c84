/*
 * Writes selection logs (rim_select_log) and their detail rows (rim_select_account).
 * saveSelectLogAndAccount maps a JSON param onto a new log and saves it, then saves the details
 * stamped with the same batch, task and tax number. insertSelectLog builds that param from a
 * SelectLog model and reloads the saved log to set two more fields, so each insert saves the log
 * twice. asyncSaveSelectLogAndAccount runs the same save on a thread pool.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 勾选日志（rim_select_log）与勾选明细（rim_select_account）
 */
public class SelectAccountService {

    /** 明细行中按原样保存的字段 */
    private static final String[] ACCOUNT_FIELDS = {"serial_no", "invoice_code", "invoice_no", "invoice_type", "deductible_mode",
        "select_result", "description", "effective_tax_amount", "tax_period"};

    public void asyncSaveSelectLogAndAccount(JSONObject logParam, JSONArray accounts) {
        // The caller does not wait, and gets neither the log id nor any exception.
        ThreadPools.executeOnceIncludeRequestContext("SelectAccountService.saveSelectLog", () -> saveSelectLogAndAccount(logParam, accounts));
    }

    /**
     * 保存一个批次的日志与明细：logParam {taskNo, asyncTaskNo, batchNo, taxNo, orgId, taxPeriod, asyncFlag, selectType, billType,
     * selectOperaType, deductibleMode, operateType, handleStatus, description}，明细为实体字段名的行；返回日志 id
     */
    public static long insertSelectLog(kd.imc.rim.common.invoice.model.SelectLog selectLog) {
        // Only some keys are filled: asyncTaskNo, asyncFlag, billType and deductibleMode stay
        // null, and successNum and failNum become 0 through getIntValue.
        JSONObject logParam = new JSONObject();
        logParam.put("taskNo", selectLog.getTaskNo());
        logParam.put("batchNo", selectLog.getBatchNo());
        logParam.put("taxNo", selectLog.getTaxNo());
        logParam.put("orgId", selectLog.getOrgId());
        // The tax period is stored as yyyyMM text, or null when absent.
        logParam.put("taxPeriod", selectLog.getTaxPeriod() == null ? null : DateUtils.format(selectLog.getTaxPeriod(), "yyyyMM"));
        logParam.put("selectType", selectLog.getSelectType());
        logParam.put("selectOperaType", selectLog.getSelectOperaType());
        logParam.put("operateType", selectLog.getOperateType());
        logParam.put("handleStatus", selectLog.getHandleStatus());
        logParam.put("description", selectLog.getDescription());
        // Passing null details saves the log alone.
        long id = saveSelectLogAndAccount(logParam, null);
        // statistics_status and result_json_tag are not part of the param, so the log is reloaded
        // by id and saved again with them.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "rim_select_log");
        log.set("statistics_status", selectLog.getStatisticsStatus());
        log.set("result_json_tag", selectLog.getResultJson() == null ? null : selectLog.getResultJson().toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return id;
    }

    public static long saveSelectLogAndAccount(JSONObject logParam, JSONArray accounts) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        String mode = logParam.getString("deductibleMode");
        log.set("task_no", logParam.getString("taskNo"));
        log.set("async_task_no", logParam.getString("asyncTaskNo"));
        log.set("batch_no", logParam.getString("batchNo"));
        log.set("tax_no", logParam.getString("taxNo"));
        log.set("org", logParam.getLong("orgId"));
        log.set("tax_period", logParam.getString("taxPeriod"));
        log.set("async_flag", logParam.getString("asyncFlag"));
        log.set("select_type", logParam.getString("selectType"));
        log.set("bill_type", logParam.getString("billType"));
        log.set("select_opera_type", logParam.getString("selectOperaType"));
        log.set("deductible_mode", mode);
        String operateType = logParam.getString("operateType");
        // An explicit operateType wins. Otherwise a mode starting with '-' gives 0, and any other
        // mode or none gives 1; e.g. mode -1 gives 0, while mode 1 or null gives 1.
        log.set("operate_type", StringUtils.isNotEmpty(operateType) ? operateType : (mode != null && mode.startsWith("-") ? "0" : "1"));
        log.set("handle_status", logParam.getString("handleStatus"));
        log.set("description", logParam.getString("description"));
        log.set("success_num", logParam.getIntValue("successNum"));
        log.set("fail_num", logParam.getIntValue("failNum"));
        // A current RequestContext with a numeric user id is needed; parseLong throws otherwise.
        log.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        log.set("create_time", new Date());
        // The log is saved first so its id can be read afterwards. Details are linked only by
        // batch, task and tax number, not by that id.
        SaveServiceHelper.save(new DynamicObject[]{log});
        saveAccounts(logParam.getString("batchNo"), logParam.getString("taskNo"), logParam.getString("taxNo"), accounts);
        return log.getLong("id");
    }

    public static void saveAccounts(String batchNo, String taskNo, String taxNo, JSONArray accounts) {
        // Null or empty details save nothing.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
            for (String field : ACCOUNT_FIELDS) {
                // Values are copied from JSON without conversion; a missing key sets null.
                row.set(field, account.get(field));
            }
            row.set("invoice_date", account.getDate("invoice_date"));
            row.set("batch_no", batchNo);
            row.set("task_no", taskNo);
            row.set("tax_no", taxNo);
            row.set("create_time", new Date());
            rows.add(row);
        }
        // All detail rows are saved in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
