/*
 * Updates rim_invoice rows for deduction work directly, without a request to the tax bureau. It
 * marks transport invoices as deducted or not, builds select-account rows for them, changes the
 * authenticate flag for a whole period, and writes downloaded selection results onto local
 * invoices. Each method loads by a filter, sets fields in memory and saves, returning the number
 * of rows touched. getTransportAccount reads transport_deduction back from the database, so
 * calling it after transportDeductBySerialNo reflects the newly saved state.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 旅客运输发票的计算抵扣（本地，不经税局）
 */
public class DeductInvoiceOperateService {

    /**
     * @param transportDeduction 1 已抵扣，0 未抵扣
     * @return 更新的张数
     */
    public int transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode,
                                         String selectType) {
        // Convenience overload: it uses a fresh batch number with prefix TD and checkStatus true,
        // so invoices already in the target state are skipped and not counted.
        return transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode, UUID.getBatchNo("TD"), selectType, true);
    }

    public int transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode,
                                         String batchNo, String selectType, boolean checkStatus) {
        QFilter filter = new QFilter("serial_no", "in", serialNos);
        if (checkStatus) {
            // With checkStatus, rows already at the requested value are excluded. For example, for
            // serials A and B where A is already 1 and the request is 1, only B is updated and the
            // method returns 1.
            filter.and("transport_deduction", "!=", transportDeduction);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "transport_deduction,tax_period,authenticate_time,select_batch_no", filter.toArray());
        boolean deduct = "1".equals(transportDeduction);
        for (DynamicObject invoice : invoices) {
            invoice.set("transport_deduction", transportDeduction);
            // Deducting stores the first day of the taxPeriod month, so any day in a month becomes
            // that month's day 1; undoing (any value other than 1) clears both the period and the
            // authenticate time.
            invoice.set("tax_period", deduct ? DateUtils.getFirstDateOfMonth(taxPeriod) : null);
            invoice.set("authenticate_time", deduct ? new Date() : null);
            invoice.set("select_batch_no", batchNo);
        }
        // The rows are saved together in one call; when nothing matches, the method returns 0.
        SaveServiceHelper.save(invoices);
        return invoices.length;
    }

    /**
     * 旅客运输抵扣的勾选明细行（rim_select_account 字段）
     */
    public JSONArray getTransportAccount(List<String> serialNos, String batchNo, String deductibleMode, String selectOperaType) {
        JSONArray accounts = new JSONArray();
        // This is a read-only query used only to build JSON; nothing is saved here.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_code,invoice_no,invoice_type,invoice_date,"
                + "effective_tax_amount,total_tax_amount,tax_period,transport_deduction", new QFilter("serial_no", "in", serialNos).toArray())) {
            JSONObject account = new JSONObject();
            account.put("serial_no", invoice.getString("serial_no"));
            account.put("invoice_code", invoice.getString("invoice_code"));
            account.put("invoice_no", invoice.getString("invoice_no"));
            // The local type is converted to the remote type code. tax_period is formatted as year
            // and month digits only, and is null-safe only as far as DateUtils.format is.
            account.put("invoice_type", InputInvoiceTypeEnum.getAwsType(invoice.get("invoice_type")));
            account.put("invoice_date", DateUtils.format(invoice.getDate("invoice_date")));
            account.put("effective_tax_amount", invoice.getBigDecimal("effective_tax_amount"));
            account.put("tax_period", DateUtils.format(invoice.getDate("tax_period"), "yyyyMM"));
            account.put("deductible_mode", deductibleMode);
            // Any transport_deduction other than 1, including null, gives select result 0.
            account.put("select_result", "1".equals(invoice.getString("transport_deduction")) ? "1" : "0");
            accounts.add(account);
        }
        return accounts;
    }

    /**
     * 税号在所属期内这些抵扣用途的已勾选（已认证）发票改为 authenticateFlag（如确认统计表后已勾选改为已确认）
     */
    public int updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, String[] purposes) {
        // A null taxPeriod is passed through as a null comparison value. Otherwise the period is
        // normalised to the first of its month, matching the way transportDeductBySerialNo stores
        // periods. Flags 1, 2 and 3 are all eligible.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("tax_period", "=", taxPeriod == null ? null : DateUtils.getFirstDateOfMonth(taxPeriod))
                .and("deduction_purpose", "in", purposes).and("authenticate_flag", "in", new String[]{"1", "2", "3"});
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,invoice_type,authenticate_flag,effective_tax_amount", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", authenticateFlag);
        }
        // All matched rows go to saveDeduction in a single call, unlike saveDownInvoice, which
        // saves row by row.
        InvoiceSaveService.saveDeduction(invoices);
        return invoices.length;
    }

    /**
     * 税局返回的已勾选（已确认）发票记到本地发票：勾选状态、所属期、用途与有效税额；返回更新张数
     */
    public int saveDownInvoice(List<JSONObject> invoices, Long orgId, String userId, String taxNo) {
        int count = 0;
        for (JSONObject inv : invoices) {
            // Rows are found by invoice number and buyer tax number only. The code check below
            // then narrows the match, so a number shared by several codes updates only the row
            // with the matching code.
            QFilter filter = new QFilter("invoice_no", "=", inv.getString("invoiceNo")).and("buyer_tax_no", "=", taxNo);
            DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice", "serial_no,invoice_type,invoice_code,authenticate_flag,tax_period,deduction_purpose,effective_tax_amount", filter.toArray());
            for (DynamicObject row : rows) {
                if (inv.getString("invoiceCode") != null && !inv.getString("invoiceCode").equals(row.getString("invoice_code"))) {
                    continue;
                }
                // A selectStatus of 2 or a missing selectStatus gives flag 2; any other value,
                // such as 1, gives flag 1.
                row.set("authenticate_flag", "2".equals(inv.getString("selectStatus")) || inv.getString("selectStatus") == null ? "2" : "1");
                row.set("tax_period", DateUtils.stringToDate(inv.getString("taxPeriod"), "yyyyMM"));
                row.set("deduction_purpose", inv.getString("deductionPurpose"));
                row.set("effective_tax_amount", inv.getBigDecimal("effectiveTaxAmount"));
                // Each matching row is saved immediately and counted, so one downloaded item that
                // matches two local rows adds 2 to the result.
                InvoiceSaveService.saveDeduction(new DynamicObject[]{row});
                count++;
            }
        }
        return count;
    }
}
