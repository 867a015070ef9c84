/*
 * Fetches the result of an asynchronous invoice download by task number. If no download log exists
 * for the task, a not-found result is returned, and a failed bureau query is passed back as it is.
 * Each log still in gov_status 6 is either closed with no invoices or has its detail written
 * through HeaderInvoiceDownServiceImpl. The invoices are then returned with their count.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;

/**
 * 异步下载的结果：等待中（gov_status 6）的下载日志取到发票后保存下载明细；返回发票
 */
public class AsyncInvoiceDownQueryServiceImpl implements AsyncDeductQueryService {

    @Override
    public JSONObject queryAsyncResult(JSONObject req) {
        DynamicObject[] logs = AsyncDeductQueryService.getLogs("rim_down_log", req);
        if (logs.length == 0) {
            return AsyncDeductQueryService.taskNotFound(req.getString("taskNo"));
        }
        JSONObject result = AsyncDeductQueryService.queryTaskResult(req.getString("taskNo"), req.getLong("orgId"));
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONArray invoices = result.getJSONArray(ResultContant.DATA);
        for (DynamicObject log : logs) {
            // Logs in any other gov_status are left as they are.
            if ("6".equals(log.getString("gov_status"))) {
                if (invoices == null || invoices.isEmpty()) {
                    // An empty or missing invoice list closes the log with status 9 and zero
                    // successes.
                    log.set("gov_status", "9");
                    log.set("success_num", 0);
                    SaveServiceHelper.save(new DynamicObject[]{log});
                } else {
                    new HeaderInvoiceDownServiceImpl().insertHeaderSyncAccount(log, null, invoices);
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("invoicesData", invoices);
        // A null list reports 0 elements and a null invoicesData.
        data.put("totalElement", invoices == null ? 0 : invoices.size());
        return ResultContant.createSuccessJSONObject(data);
    }
}
