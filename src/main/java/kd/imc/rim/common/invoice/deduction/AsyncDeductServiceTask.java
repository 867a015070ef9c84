/*
 * Fetches asynchronous bureau results for a list of selection logs, and can run on another thread.
 * For each log it picks a query implementation from operate_type and builds a request of tax
 * number, task number and organization id. That implementation then fetches and stores the result.
 * The results of the individual queries are discarded, and call returns TRUE once the loop ends.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 一批处理中（handle_status 3）的勾选日志（rim_select_log）向税局取异步结果：勾选、撤销勾选按勾选结果，
 * 生成、作废统计表与确认统计表按统计表结果（各自的 AsyncDeductQueryService）
 */
public class AsyncDeductServiceTask implements Callable<Boolean> {

    private final RequestContext requestContext;
    private final List<DynamicObject> selectLogs;

    public AsyncDeductServiceTask(RequestContext requestContext, List<DynamicObject> selectLogs) {
        this.requestContext = requestContext;
        this.selectLogs = selectLogs;
    }

    @Override
    public Boolean call() {
        // Makes the captured context current on the executing thread before any service call in
        // the loop.
        RequestContext.copyAndSet(requestContext);
        for (DynamicObject log : selectLogs) {
            String operateType = log.getString("operate_type");
            // Code 8 goes to the confirm query and codes 7 and -7 go to the create query; any
            // other value, null included, goes to the selection query.
            AsyncDeductQueryService service = "8".equals(operateType) ? new AsyncStatisticConfirmQueryServiceImpl()
                    : "7".equals(operateType) || "-7".equals(operateType) ? new AsyncStatisticCreateQueryServiceImpl() : new AsyncSelectQueryServiceImpl();
            JSONObject req = new JSONObject();
            req.put("taxNo", log.getString("tax_no"));
            req.put("taskNo", log.getString("task_no"));
            req.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")));
            service.queryAsyncResult(req);
        }
        return Boolean.TRUE;
    }
}
