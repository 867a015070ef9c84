/*
 * Keeps a queue of download-apply entries in rim_down_apply_log. saveInitApplyLog adds one pending
 * entry per month. executeApply works through every pending entry in id order and calls
 * InputOutInvoiceApplyService.apply for each one. Each success creates a new download log with its
 * own batch number, filled in by setApplyResult. Each entry is saved right after it is processed,
 * so an interrupted run leaves the earlier entries settled.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 执行待申请的下载申请日志（status 0）：取得税局的下载许可后记一条下载日志（rim_down_log，等待下载），
 * 申请日志记为已申请（1）；税局拒绝时记为失败（2）及原因
 */
public class InvoiceApplyLogService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceApplyLogService.class);

    /**
     * 按月记待申请的申请日志（同税号、进销项、起始日的待申请日志已有时不再记）
     */
    public void saveInitApplyLog(Long orgId, String taxNo, String outputDownload, String invoiceType, List<Map<String, Date>> initDateList) {
        // Each month map is read through its startDate and endDate keys.
        for (Map<String, Date> month : initDateList) {
            // The duplicate check ignores end_date and org. A pending entry with the same month
            // start blocks a new one even if its end date differs.
            QFilter pending = new QFilter("tax_no", "=", taxNo).and("inout", "=", outputDownload)
                    .and("start_date", "=", month.get("startDate")).and("status", "=", "0");
            if (QueryServiceHelper.exists("rim_down_apply_log", pending.toArray())) {
                continue;
            }
            DynamicObject applyLog = BusinessDataServiceHelper.newDynamicObject("rim_down_apply_log");
            applyLog.set("tax_no", taxNo);
            applyLog.set("org", orgId);
            applyLog.set("inout", outputDownload);
            applyLog.set("start_date", month.get("startDate"));
            applyLog.set("end_date", month.get("endDate"));
            applyLog.set("status", "0");
            applyLog.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{applyLog});
        }
    }

    public void executeApply() {
        DynamicObject[] applyLogs = BusinessDataServiceHelper.load("rim_down_apply_log", "tax_no,org,inout,start_date,end_date,status,msg",
                new QFilter("status", "=", "0").toArray(), "id");
        InputOutInvoiceApplyService applyService = new InputOutInvoiceApplyService();
        for (DynamicObject applyLog : applyLogs) {
            String taxNo = applyLog.getString("tax_no");
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(applyLog.get("org"));
            JSONObject result = applyService.apply(taxNo, orgId, applyLog.getString("inout"), applyLog.getDate("start_date"), applyLog.getDate("end_date"));
            // The apply reply's description is kept whether the apply succeeded or failed.
            applyLog.set("msg", result == null ? null : result.getString(ResultContant.DESCRIPTION));
            if (ResultContant.isSuccess(result)) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
                // The batch number later ties the downloaded invoices in rim_down_input to this
                // log.
                log.set("batch_no", UUID.getBatchNoByTaxNo(taxNo));
                log.set("org", orgId);
                log.set("tax_no", taxNo);
                log.set("inout", applyLog.getString("inout"));
                log.set("invoice_startdate", applyLog.getDate("start_date"));
                log.set("invoice_enddate", applyLog.getDate("end_date"));
                log.set("sync_type", "1");
                log.set("createtime", new Date());
                InputOutInvoiceApplyService.setApplyResult(log, result);
                SaveServiceHelper.save(new DynamicObject[]{log});
                applyLog.set("status", "1");
            } else {
                LOGGER.info("下载申请失败" + taxNo + result);
                applyLog.set("status", "2");
            }
            // Failed entries leave the pending set too (status 2), so the next run does not retry
            // them.
            SaveServiceHelper.save(new DynamicObject[]{applyLog});
        }
    }
}
