/*
 * Downloads each given log's invoices page by page under the caller's request context. Every page
 * is saved through InvoiceDownHelper.saveDownInput, and the log is then saved with its final
 * status. Logs are processed in order, and a failure in one does not stop the rest. Only the first
 * failing tax number is reported.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 按下载许可（下载日志的任务号）分页下载发票全票面（invoice_full_download），记入 rim_down_input 待处理，
 * 日志记为已下载（2）。许可失效（税局 1007）记为失败（7）且错误码 7，待重新申请
 *
 * @return 下载失败的税号（第一个），都成功时为 null
 */
public class InvoiceDownServiceTask implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownServiceTask.class);
    private static final String PERMIT_INVALID = "1007";

    private final RequestContext requestContext;
    private final List<DynamicObject> downLogs;
    private final int pageSize;

    public InvoiceDownServiceTask(RequestContext requestContext, List<DynamicObject> downLogs, int pageSize) {
        this.requestContext = requestContext;
        this.downLogs = downLogs;
        this.pageSize = pageSize < 1 ? 100 : pageSize;
    }

    @Override
    public String call() {
        // The caller's context is copied onto the running thread before any service call.
        RequestContext.copyAndSet(requestContext);
        String failTaxNo = null;
        for (DynamicObject log : downLogs) {
            if (!down(log) && failTaxNo == null) {
                failTaxNo = log.getString("tax_no");
            }
        }
        return failTaxNo;
    }

    private boolean down(DynamicObject log) {
        AwsFpyService aws = AwsFpyService.newInstance();
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(log.get("org"));
        int total = 0;
        int pageNo = 0;
        JSONArray page;
        do {
            JSONObject param = new JSONObject();
            param.put("taxNo", log.getString("tax_no"));
            param.put("taskNo", log.getString("task_no"));
            // Page numbers start at 1.
            param.put("pageNo", ++pageNo);
            param.put("pageSize", pageSize);
            JSONObject result = aws.postAppJson("invoice_full_download", orgId, param);
            if (!ResultContant.isSuccess(result)) {
                LOGGER.info("下载发票失败" + log.getString("tax_no") + result);
                log.set("gov_status", "7");
                // Error 1007 becomes download error code 7; any other failure becomes 1.
                log.set("download_errcode", PERMIT_INVALID.equals(result.getString(ResultContant.ERRCODE)) ? "7" : "1");
                log.set("description", result.getString(ResultContant.DESCRIPTION));
                log.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{log});
                // Invoices saved from earlier pages stay recorded even though the log is marked as
                // failed.
                return false;
            }
            page = result.getJSONObject(ResultContant.DATA).getJSONArray("invoices");
            total += InvoiceDownHelper.saveDownInput(log, log.getString("inout"), page);
        } while (page.size() >= pageSize);
        // The status is 2 when this run saved rows or the permit promised some. It is 9 only when
        // both are zero; invoices already recorded count as zero here.
        log.set("gov_status", total > 0 || log.getInt("total_num") > 0 ? "2" : "9");
        log.set("download_errcode", null);
        log.set("description", "");
        log.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return true;
    }
}
