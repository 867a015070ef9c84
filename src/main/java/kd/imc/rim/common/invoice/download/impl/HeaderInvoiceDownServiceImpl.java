/*
 * Downloads invoice headers from the tax bureau through a DeductService and records them as one
 * download log plus one download-detail row per invoice. invoiceDown builds a query with sync type
 * 04 and a billing-date range. saveDownResult then reads the reply, whose data may be an array or
 * an object holding "invoices". On failure or missing data it saves only a log with gov_status 7.
 * Otherwise insertHeaderSyncAccount writes the detail rows, copying the serial number of any
 * matching rim_invoice record, and saves the log as fully successful; subclasses reuse
 * saveDownResult with other queries.
 */
package kd.imc.rim.common.invoice.download.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票表头下载：每张发票一行下载明细，已在收票云的发票带上流水号
 */
public class HeaderInvoiceDownServiceImpl implements InvoiceDownService {

    @Override
    public DynamicObject getDownLogDynamicObject(String taskNo, String batchNo, Long orgId, String taxNo, int totalNum, String inout, Long invoiceType) {
        // The log is only built here and not saved; the caller saves it, after setting status
        // fields.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("task_no", taskNo);
        log.set("batch_no", batchNo);
        log.set("org", orgId);
        log.set("tax_no", taxNo);
        log.set("total_num", totalNum);
        log.set("inout", inout);
        log.set("invoice_type", invoiceType);
        // The creator is the current user's id parsed as a long, so a non-numeric id throws
        // NumberFormatException before anything is saved.
        log.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        log.set("createtime", new Date());
        return log;
    }

    @Override
    public void insertHeaderSyncAccount(DynamicObject downLog, String dataTypeTb, JSONArray invoices) {
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // A blank data type falls back to "1", the header-invoice type.
            DynamicObject row = InvoiceDownHelper.newDownAccount(downLog, StringUtils.isEmpty(dataTypeTb) ? "1" : dataTypeTb, invoice);
            // A local invoice matches on invoice number plus the buyer tax number stored on the
            // log, not on the seller.
            QFilter filter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo")).and("buyer_tax_no", "=", downLog.getString("tax_no"));
            DynamicObject local = QueryServiceHelper.queryOne("rim_invoice", "serial_no", filter.toArray());
            row.set("serial_no", local == null ? null : local.getString("serial_no"));
            // Status "1" marks an invoice already in rim_invoice, whose serial number is copied;
            // "0" marks one that is not.
            row.set("status", local == null ? "0" : "1");
            rows.add(row);
        }
        // Detail rows are saved before the log; the counts equal the array size, so 5 invoices
        // give total 5 and success 5, and an empty array saves a 0/0 log with gov_status 1.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        downLog.set("total_num", invoices.size());
        downLog.set("success_num", invoices.size());
        downLog.set("gov_status", "1");
        SaveServiceHelper.save(new DynamicObject[]{downLog});
    }

    /**
     * 下载配置的开票日期范围（起始日期默认当月一日，截止日期默认今天）内开给税号的发票表头
     */
    @Override
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        // A missing begin date falls back to the first day of the current month, and a missing end
        // date to now.
        Date begin = downInit.getDate("begin") == null ? DateUtils.getFirstDateOfMonth(new Date()) : downInit.getDate("begin");
        Date end = downInit.getDate("end") == null ? new Date() : downInit.getDate("end");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("synctype", "04");
        // The condition is "begin,end" formatted by DateUtils.format, e.g. both dates joined by
        // one comma.
        param.put("synccondition", DateUtils.format(begin) + "," + DateUtils.format(end));
        saveDownResult(orgId, taxNo, "1", getDeductService(taxNo, orgId).queryInvoices(param));
    }

    /**
     * The deduction channel type is derived from the tax number; subclasses call this to reach the
     * same service.
     */
    protected DeductService getDeductService(String taxNo, Long orgId) {
        return DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId);
    }

    /**
     * 税局返回的发票（data 为发票数组，或带 invoices 的对象）记为一条下载日志及其明细；失败时只记日志
     */
    protected void saveDownResult(Long orgId, String taxNo, String dataTypeTb, JSONObject result) {
        // A null reply gives null data and so a null invoice list, which leads into the failure
        // branch below.
        Object data = result == null ? null : result.get(ResultContant.DATA);
        JSONArray invoices = data instanceof JSONArray ? (JSONArray) data
                : data instanceof JSONObject ? ((JSONObject) data).getJSONArray("invoices") : null;
        // Each result gets a random task number and a batch number derived from the tax number;
        // total 0 is a starting value that insertHeaderSyncAccount replaces.
        DynamicObject log = getDownLogDynamicObject(UUID.randomUUID(), UUID.getBatchNoByTaxNo(taxNo), orgId, taxNo, 0, "1", null);
        if (!ResultContant.isSuccess(result) || invoices == null) {
            log.set("gov_status", "7");
            // With no reply at all the description stays null.
            log.set("description", result == null ? null : result.getString(ResultContant.DESCRIPTION));
            SaveServiceHelper.save(new DynamicObject[]{log});
            return;
        }
        insertHeaderSyncAccount(log, dataTypeTb, invoices);
    }
}
