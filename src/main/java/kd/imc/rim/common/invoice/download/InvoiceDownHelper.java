/*
 * Downloaded invoices enter through saveDownInput as pending rows keyed by the download log's
 * batch number, each paired with a download-detail row. dealInvoice later processes the pending
 * inbound rows one by one. updateSuccessStatus rolls the processed count back onto each log.
 * downInvoice runs InvoiceDownServiceTask for a single log and turns its outcome into a result
 * object. Throughout, the batch number is the key that ties a log to its rows.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 下载日志（rim_down_log）与下载到的发票（rim_down_input，及其下载明细 rim_down_account）
 */
public class InvoiceDownHelper {

    private InvoiceDownHelper() {
    }

    /**
     * Every log gets the same description and a fresh modification time, and all logs are saved in
     * one call.
     */
    public static void updateDescription(List<DynamicObject> downLogs, String description) {
        for (DynamicObject log : downLogs) {
            log.set("description", description);
            log.set("modifytime", new Date());
        }
        SaveServiceHelper.save(downLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 已下载的日志按批次数处理成功的发票（rim_down_input 的 sync_status 1）：全部处理完为完成（1），
     * 部分处理为部分完成（3）
     */
    public static void updateSuccessStatus(DynamicObject[] downLogs) {
        List<DynamicObject> changed = new ArrayList<>(downLogs.length);
        for (DynamicObject log : downLogs) {
            QFilter batch = new QFilter("batch_no", "=", log.getString("batch_no"));
            int all = QueryServiceHelper.query("rim_down_input", "id", batch.toArray()).size();
            int success = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{batch, new QFilter("sync_status", "=", "1")}).size();
            // For example, 10 rows with 10 processed gives 1, and 10 rows with 4 processed gives
            // 3. With none processed, the current gov_status is kept. A batch with no rows never
            // becomes 1.
            String status = all > 0 && success == all ? "1" : success > 0 ? "3" : log.getString("gov_status");
            // Only logs whose count or status changed are saved.
            if (success != log.getInt("success_num") || !status.equals(log.getString("gov_status"))) {
                log.set("success_num", success);
                log.set("gov_status", status);
                log.set("modifytime", new Date());
                changed.add(log);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 下载到的发票记为待处理（sync_status 2），另记一行下载明细（rim_down_account，流水号相同，数据类型为进销项）；
     * 同一批次已有的发票（代码、号码相同）不再记
     *
     * @return 新记的张数
     */
    public static int saveDownInput(DynamicObject downLog, String inout, JSONArray invoices) {
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            QFilter same = new QFilter("batch_no", "=", downLog.getString("batch_no")).and("invoice_no", "=", invoice.getString("invoiceNo"))
                    .and("invoice_code", "=", invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode"));
            if (QueryServiceHelper.exists("rim_down_input", same.toArray())) {
                continue;
            }
            DynamicObject account = newDownAccount(downLog, inout, invoice);
            account.set("org", DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")));
            // The detail row's new serial number is copied to the input row, which links the pair.
            account.set("serial_no", UUID.randomUUID());
            account.set("status", "0");
            // Each invoice that is kept adds two objects to rows: the detail row first, then the
            // input row.
            rows.add(account);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
            row.set("batch_no", downLog.getString("batch_no"));
            row.set("serial_no", account.getString("serial_no"));
            row.set("tax_no", downLog.getString("tax_no"));
            row.set("org", DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")));
            row.set("inout", inout);
            row.set("invoice_code", invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode"));
            row.set("invoice_no", invoice.getString("invoiceNo"));
            row.set("json", invoice.toJSONString());
            row.set("sync_status", "2");
            row.set("handle_num", 0);
            row.set("createtime", new Date());
            row.set("modifytime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Halving the object count gives the number of invoices recorded; for example, 6 saved
        // objects mean 3 new invoices.
        return rows.size() / 2;
    }

    /**
     * 一张下载到的发票的下载明细（rim_down_account）：批次、税号取下载日志的，数据类型 1 进项（表头）、2 销项、7 进项（全量）
     */
    public static DynamicObject newDownAccount(DynamicObject downLog, String dataTypeTb, JSONObject invoice) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
        row.set("batch_no", downLog.getString("batch_no"));
        row.set("tax_no", downLog.getString("tax_no"));
        row.set("data_type_tb", dataTypeTb);
        row.set("invoice_code", invoice.getString("invoiceCode"));
        row.set("invoice_no", invoice.getString("invoiceNo"));
        row.set("invoice_date", invoice.getDate("invoiceDate"));
        // Maps the service's invoice type code to the local invoice type.
        row.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        row.set("saler_tax_no", invoice.getString("salerTaxNo"));
        row.set("saler_name", invoice.getString("salerName"));
        row.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
        row.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
        row.set("select_status", invoice.getString("selectStatus"));
        row.set("tax_period", invoice.getString("taxPeriod"));
        row.set("createtime", new Date());
        return row;
    }

    /**
     * 按下载日志的许可下载发票（同下载任务的 InvoiceDownServiceTask）；未登录税局时不下载
     *
     * @return 成功为 0000，否则为失败原因
     */
    public static JSONObject downInvoice(DynamicObject downLog, Integer pageSize, RequestContext requestContext, boolean isLogin) {
        if (!isLogin) {
            // Without a login, the task is not started and the log is not changed.
            return ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL);
        }
        String failTaxNo = new InvoiceDownServiceTask(requestContext, java.util.Collections.singletonList(downLog),
                pageSize == null ? 100 : pageSize).call();
        // The failure description is read from the log, which the task updated when the download
        // failed.
        return failTaxNo == null ? ResultContant.createSuccessJSONObject()
                : ResultContant.createJSONObject(ErrorType.FAIL.getCode(), downLog.getString("description"));
    }

    /**
     * 这些批次下载到的待处理进项发票处理为收票云发票
     */
    public static void dealInvoice(java.util.Set<String> batchNos) {
        // Only pending rows (sync_status 2) with inout 1 or 7 are taken; outbound rows stay
        // pending.
        QFilter filter = new QFilter("batch_no", "in", batchNos).and("sync_status", "=", "2").and("inout", "in", new String[]{"1", "7"});
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("rim_down_input", filter.toArray(), null, -1)) {
            // Each row is handled synchronously on the calling thread, using the current request
            // context.
            new kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService(RequestContext.get(), pk).call();
        }
    }
}
