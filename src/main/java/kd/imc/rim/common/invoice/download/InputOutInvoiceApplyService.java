/*
 * Requests invoice downloads from the tax bureau in two steps through AwsFpyService. First an
 * apply call is made for a tax number, direction and date range, then a permit call is made with
 * the returned applyNo. againApply reruns the apply using a download log's stored parameters.
 * setApplyResult writes either outcome onto a log, which the caller then saves.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 进销项发票下载申请：向税局申请一个税号一段开票日期的发票下载（invoice_down_apply），再取下载许可（invoice_down_permit）
 */
public class InputOutInvoiceApplyService {

    /**
     * @param inout 1 进项（开给税号的），2 销项（税号开出的）
     * @return 成功时 data 为 {applyNo, total, permit}
     */
    public JSONObject apply(String taxNo, Long orgId, String inout, Date start, Date end) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("inout", inout);
        param.put("startDate", DateUtils.format(start));
        param.put("endDate", DateUtils.format(end));
        AwsFpyService aws = AwsFpyService.newInstance();
        JSONObject result = aws.postAppJson("invoice_down_apply", orgId, param);
        // A failed apply returns its own result, so the caller sees the apply error rather than a
        // permit error.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject permitParam = new JSONObject();
        permitParam.put("taxNo", taxNo);
        permitParam.put("applyNo", result.getJSONObject(ResultContant.DATA).getString("applyNo"));
        // On success the caller receives the permit reply, not the apply reply.
        return aws.postAppJson("invoice_down_permit", orgId, permitParam);
    }

    /**
     * 下载日志按原来的税号、日期重新申请；取得许可后等待下载（gov_status 0），否则记为失败（7）
     */
    /**
     * 下载配置的进销项是否向税局申请：只申请进项（1）、销项（2）
     */
    public boolean checkDownCustom(String outputDownload, String invoiceType, String taxNo) {
        // Only the download setting decides the answer; invoiceType and taxNo are not consulted.
        return "1".equals(outputDownload) || "2".equals(outputDownload);
    }

    public void againApply(long downLogId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(downLogId, "rim_down_log");
        // An unknown log id is ignored and nothing is saved.
        if (log == null) {
            return;
        }
        JSONObject result = apply(log.getString("tax_no"), DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), log.getString("inout"),
                log.getDate("invoice_startdate"), log.getDate("invoice_enddate"));
        setApplyResult(log, result);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 申请结果写入下载日志：许可号为任务号，下载数为 total（0 时为无数据 9）
     */
    public static void setApplyResult(DynamicObject log, JSONObject result) {
        log.set("apply_date", new Date());
        log.set("apply_step", 1);
        log.set("modifytime", new Date());
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject(ResultContant.DATA);
            log.set("task_no", data.getString("applyNo"));
            log.set("total_num", data.getIntValue("total"));
            // A total of 0 means there is nothing to download. For example, total 0 gives
            // gov_status 9, while total 12 gives gov_status 0.
            log.set("gov_status", data.getIntValue("total") > 0 ? "0" : "9");
            log.set("download_errcode", null);
            log.set("description", "");
        } else {
            log.set("gov_status", "7");
            // A null result still marks the log as failed, but leaves the error code and
            // description empty.
            log.set("download_errcode", result == null ? null : result.getString(ResultContant.ERRCODE));
            log.set("description", result == null ? null : result.getString(ResultContant.DESCRIPTION));
        }
    }
}
