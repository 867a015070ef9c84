/*
 * Resolves asynchronous statistics-table task results. It loads the rim_select_log entries that
 * match the request and asks once for the task result by task number and org. Each log still at
 * handle_status 3 is then finished: the outcome is recorded on the log and the log is saved.
 * Subclasses hook in through afterSuccess, which runs only after that save and only for a
 * successful result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;

/**
 * 生成（作废）统计表的异步结果：日志记为完成，作废成功时当期已认证的发票恢复为已勾选
 */
public class AsyncStatisticCreateQueryServiceImpl implements AsyncDeductQueryService {

    @Override
    public JSONObject queryAsyncResult(JSONObject req) {
        DynamicObject[] logs = AsyncDeductQueryService.getLogs("rim_select_log", req);
        // When no log matches the request, the reply is a task-not-found result and the task is
        // never queried.
        if (logs.length == 0) {
            return AsyncDeductQueryService.taskNotFound(req.getString("taskNo"));
        }
        JSONObject result = AsyncDeductQueryService.queryTaskResult(req.getString("taskNo"), req.getLong("orgId"));
        for (DynamicObject log : logs) {
            // Only logs in status 3 are finished. Other logs are left untouched, so repeated
            // queries don't overwrite an outcome that is already recorded.
            if ("3".equals(log.getString("handle_status"))) {
                finish(log, result);
            }
        }
        return result;
    }

    protected void finish(DynamicObject log, JSONObject result) {
        boolean success = ResultContant.isSuccess(result);
        JSONObject data = result == null ? null : result.getJSONObject(ResultContant.DATA);
        log.set("handle_status", success ? "1" : "2");
        log.set("description", result == null ? null : result.getString(ResultContant.DESCRIPTION));
        // If the reply carries no data object, the current statistics status is kept.
        log.set("statistics_status", data == null ? log.getString("statistics_status") : data.getString("tjbbStatus"));
        log.set("result_json_tag", result == null ? null : result.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{log});
        if (success) {
            afterSuccess(log);
        }
    }

    protected void afterSuccess(DynamicObject log) {
        if ("-7".equals(log.getString("operate_type"))) {
            DeductStatisticsService.updateDeduction(log.getString("tax_no"), "1");
        }
    }
}
