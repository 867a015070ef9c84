/*
 * Polls the bureau for each batch of an asynchronous selection task and reports on the whole task.
 * Each log of the task still in status 3 with an async task number is queried. A success whose
 * data carries success goes to DeductSelectService.finishAsyncSelect, while a failure sets the log
 * to 2 with the bureau's description. Every log then adds a batch entry, and isFinish is 1 only
 * when no log is still in status 3.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 异步勾选（及待申报清单提交）的结果：任务下每个处理中的批次向税局取结果，更新发票、明细与日志；返回任务的汇总
 */
public class AsyncSelectQueryServiceImpl implements AsyncDeductQueryService {

    @Override
    public JSONObject queryAsyncResult(JSONObject req) {
        DynamicObject[] logs = AsyncDeductQueryService.getLogs("rim_select_log", req);
        if (logs.length == 0) {
            return AsyncDeductQueryService.taskNotFound(req.getString("taskNo"));
        }
        DeductSelectService selectService = new DeductSelectService();
        JSONArray batches = new JSONArray();
        boolean finished = true;
        for (DynamicObject log : logs) {
            // Logs without async_task_no are reported but never queried.
            if ("3".equals(log.getString("handle_status")) && StringUtils.isNotEmpty(log.getString("async_task_no"))) {
                JSONObject result = AsyncDeductQueryService.queryTaskResult(log.getString("async_task_no"), req.getLong("orgId"));
                JSONObject data = result == null ? null : result.getJSONObject(ResultContant.DATA);
                // A success without data or without data.success changes nothing, so the log stays
                // in 3 and keeps isFinish at 0.
                if (ResultContant.isSuccess(result) && data != null && data.get("success") != null) {
                    selectService.finishAsyncSelect(log, data);
                } else if (result != null && !ResultContant.isSuccess(result)) {
                    log.set("handle_status", "2");
                    log.set("description", result.getString(ResultContant.DESCRIPTION));
                    SaveServiceHelper.save(new DynamicObject[]{log});
                }
            }
            // The status is read from the same object the branches above may have changed, so
            // updates made in this pass count.
            finished = finished && !"3".equals(log.getString("handle_status"));
            JSONObject batch = new JSONObject();
            batch.put("batchNo", log.getString("batch_no"));
            batch.put("handleStatus", log.getString("handle_status"));
            batch.put("successNum", log.getInt("success_num"));
            batch.put("failNum", log.getInt("fail_num"));
            batch.put("description", log.getString("description"));
            batches.add(batch);
        }
        JSONObject data = new JSONObject();
        // E.g. logs in statuses 1, 2 and 3 give isFinish 0; logs only in 1 or 2 give 1.
        data.put("isFinish", finished ? "1" : "0");
        data.put("batches", batches);
        return ResultContant.createSuccessJSONObject(data);
    }
}
