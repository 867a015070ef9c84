/*
 * Runs as a Callable for one taxpayer. It reads the download configuration named by configId and
 * builds a pending apply entry for each configured direction 1 or 2. A direction is skipped if it
 * already has a pending entry or if its computed start date is after today. All new entries are
 * saved together in one call. The result is FALSE only when the configuration or the tax number is
 * missing.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 一个纳税人的下载申请：按下载配置的进项（1）、销项（2）各记一条待申请的申请日志（rim_down_apply_log），
 * 由 InvoiceApplyLogService 向税局申请。开票日期自配置的起始日期（未给时接着该税号上次下载的截止日期，
 * 从未下载时为上月一日）到今天
 */
public class InvoiceApplyServiceTask implements Callable<Boolean> {

    private static final String APPLY_LOG = "rim_down_apply_log";

    private final JSONObject taxJson;

    /**
     * @param taxJson {configId, begin, taxNo, orgId}
     */
    public InvoiceApplyServiceTask(JSONObject taxJson) {
        this.taxJson = taxJson;
    }

    @Override
    public Boolean call() {
        String taxNo = taxJson.getString("taxNo");
        DynamicObject config = BusinessDataServiceHelper.loadSingle(taxJson.getLong("configId"), "rim_down_init");
        if (config == null || taxNo == null) {
            return Boolean.FALSE;
        }
        // end is today at midnight. It serves both as the entry's end date and as the cut-off for
        // the start date.
        Date end = DateUtils.getDayStart(new Date());
        List<DynamicObject> applyLogs = new ArrayList<>(2);
        for (String inout : CommonUtils.getMultiValues(config.getString("output_download"))) {
            if (!"1".equals(inout) && !"2".equals(inout)) {
                continue;
            }
            QFilter pending = new QFilter("tax_no", "=", taxNo).and("inout", "=", inout).and("status", "=", "0");
            if (QueryServiceHelper.exists(APPLY_LOG, pending.toArray())) {
                continue;
            }
            // An explicit begin date overrides the derived start for every direction.
            Date start = taxJson.getDate("begin") != null ? taxJson.getDate("begin") : getNextStart(taxNo, inout);
            // For example, if the last download ended today, the next start is tomorrow, which is
            // after end, so no entry is made.
            if (start.compareTo(end) > 0) {
                continue;
            }
            DynamicObject applyLog = BusinessDataServiceHelper.newDynamicObject(APPLY_LOG);
            applyLog.set("config_id", config.getLong("id"));
            applyLog.set("tax_no", taxNo);
            applyLog.set("org", taxJson.getLong("orgId"));
            applyLog.set("inout", inout);
            applyLog.set("start_date", DateUtils.getDayStart(start));
            applyLog.set("end_date", end);
            applyLog.set("status", "0");
            applyLog.set("createtime", new Date());
            applyLogs.add(applyLog);
        }
        SaveServiceHelper.save(applyLogs.toArray(new DynamicObject[0]));
        return Boolean.TRUE;
    }

    private static Date getNextStart(String taxNo, String inout) {
        // Logs in gov_status 7 or 5 are ignored, so they do not move the next start forward.
        QFilter filter = new QFilter("tax_no", "=", taxNo).and("inout", "=", inout).and("gov_status", "not in", new String[]{"7", "5"});
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "invoice_enddate", filter.toArray(), "invoice_enddate desc", 1);
        if (!logs.isEmpty() && logs.get(0).getDate("invoice_enddate") != null) {
            return DateUtils.addDay(logs.get(0).getDate("invoice_enddate"), 1);
        }
        // With no usable log, the code steps back one day from this month's first day and takes
        // that month's first day; for example, any date in March gives 1 February.
        return DateUtils.getFirstDateOfMonth(DateUtils.addDay(DateUtils.getFirstDateOfMonth(new Date()), -1));
    }
}
