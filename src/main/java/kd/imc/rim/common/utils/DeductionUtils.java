/*
 * Helpers for the deduction flow. They cross-check an invoice's deduction fields, parse a yyyyMM
 * tax period and write async batch details into an API result. They also stage downloaded or
 * imported invoices in holding tables for later processing and show a result that a form plugin
 * left in its page cache. Each staging method builds one row per invoice and saves all rows in a
 * single call.
 */
package kd.imc.rim.common.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 抵扣相关的校验与结果处理
 */
public class DeductionUtils {

    private DeductionUtils() {
    }

    /**
     * 抵扣字段（下划线字段名）之间的一致性：已勾选/已认证（authenticate_flag 1、2、3）须有抵扣用途，
     * 已认证须有抵扣税期，不抵扣（deduction_purpose 2）须有不抵扣原因；通过时返回 null
     */
    public static String checkDeductionFiled(JSONObject invoice) {
        String authenticateFlag = invoice.getString("authenticate_flag");
        String deductionPurpose = invoice.getString("deduction_purpose");
        // The checks run in this order and only the first failure is returned. For example,
        // authenticate_flag 2 with no purpose reports the purpose message, not the tax-period one.
        if (Arrays.asList("1", "2", "3").contains(authenticateFlag) && StringUtils.isEmpty(deductionPurpose)) {
            return ResManager.loadKDString("已勾选的发票抵扣用途不能为空", "DeductionUtils_0", "imc-rim-common");
        }
        if ("2".equals(authenticateFlag) && StringUtils.isBlank(invoice.get("tax_period"))) {
            return ResManager.loadKDString("已认证的发票抵扣税期不能为空", "DeductionUtils_1", "imc-rim-common");
        }
        // This rule does not depend on authenticate_flag: purpose 2 needs a non-deductible reason
        // even on an invoice that is not selected.
        if ("2".equals(deductionPurpose) && StringUtils.isEmpty(invoice.getString("not_deductible_type"))) {
            return ResManager.loadKDString("抵扣用途为不抵扣时，不抵扣原因不能为空", "DeductionUtils_2", "imc-rim-common");
        }
        return null;
    }

    /**
     * 请求的税款所属期 yyyyMM
     */
    public static Date getParamTaxPeriod(String taxPeriod) {
        // Empty input and a wrong format both throw MsgException with the parameter-error code.
        // Only text matching yyyyMM, such as 202401, reaches the parse.
        if (StringUtils.isEmpty(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("税款所属期taxPeriod不能为空", "DeductionUtils_3", "imc-rim-common"));
        }
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s",
                    "DeductionUtils_4", "imc-rim-common"), taxPeriod, "yyyyMM"));
        }
        return DateUtils.stringToDate(taxPeriod, "yyyyMM");
    }

    /**
     * 在结果的 data 中写入异步标识、批次号与任务号
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo, String taskNo) {
        JSONObject data = result.getJSONObject(ResultContant.DATA);
        // A result with no data object gets a new one attached, so the three fields are always
        // written. The same result object is returned for chaining.
        if (data == null) {
            data = new JSONObject();
            result.put(ResultContant.DATA, data);
        }
        data.put("asyncFlag", asyncFlag);
        data.put("batchNo", batchNo);
        data.put("taskNo", taskNo);
        return result;
    }

    /**
     * 税局下载到的进项发票表头记入该批次的表头表（rim_input_table），待处理
     */
    public static void saveInvoiceToInputTable(com.alibaba.fastjson.JSONArray invoiceArray, Long orgId, String taxNo, String batchNo) {
        // Null or empty input returns without saving anything.
        if (invoiceArray == null || invoiceArray.isEmpty()) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject[] rows = new kd.bos.dataentity.entity.DynamicObject[invoiceArray.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("rim_input_table");
            row.set("batch_no", batchNo);
            row.set("org", orgId);
            row.set("tax_no", taxNo);
            for (String field : new String[]{"invoice_type", "invoice_code", "invoice_no", "invoice_date", "saler_name", "invoice_status"}) {
                // Each underscore column is filled from its camel-case key in the message. For
                // example, invoice_code comes from invoiceCode and saler_name from salerName.
                row.set(field, invoice.getString(toCamel(field)));
            }
            // The amount keys do not follow the column names; for example, tax_amount is read from
            // totalTaxAmount.
            row.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
            row.set("tax_amount", invoice.getBigDecimal("totalTaxAmount"));
            row.set("total_amount", invoice.getBigDecimal("totalAmount"));
            // The whole message is kept in json next to the mapped columns. Each row starts with
            // status 0 and the current time.
            row.set("json", invoice.toJSONString());
            row.set("status", "0");
            row.set("createtime", new Date());
            rows[i] = row;
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }

    /**
     * Example: "invoice_date" becomes "invoiceDate". The first part stays as it is, and each later
     * part gets its first letter upper-cased.
     */
    private static String toCamel(String field) {
        StringBuilder s = new StringBuilder();
        for (String part : field.split("_")) {
            s.append(s.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return s.toString();
    }

    /**
     * 显示页面缓存中的操作结果（operation_result，标题 deduct_title）并清除
     */
    public static void showResult(AbstractFormPlugin plugin) {
        String cache = plugin.getPageCache().get("operation_result");
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        // The cached result is removed before it is shown, so a second call shows nothing. A
        // missing title is shown as empty text.
        plugin.getPageCache().remove("operation_result");
        JSONObject result = JSONObject.parseObject(cache);
        String title = plugin.getPageCache().get("deduct_title");
        ViewUtil.showMessage(plugin, title == null ? "" : title, result.getString("message"),
                result.getIntValue("successNum"), result.getIntValue("failNum"));
    }

    /**
     * 导入的发票存入临时表 rim_down_input（待处理），批次号 batchNo；json 记下采集方式
     */
    public static void saveInvoiceToInputTable(JSONArray invoices, Long orgId, String taxNo, String batchNo, String collectName, String collectType, String inout) {
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // collectType is written into the caller's invoice object before it is serialised, so
            // the passed array is changed too. collectName goes into description.
            invoice.put("collectType", collectType);
            DynamicObject input = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
            input.set("batch_no", batchNo);
            input.set("tax_no", taxNo);
            input.set("org", orgId);
            input.set("inout", inout);
            input.set("invoice_code", invoice.getString("invoiceCode"));
            input.set("invoice_no", invoice.getString("invoiceNo"));
            input.set("json", invoice.toJSONString());
            // Rows start with sync_status 2 and a handle count of zero.
            input.set("sync_status", "2");
            input.set("handle_num", 0);
            input.set("description", collectName);
            input.set("createtime", new Date());
            rows.add(input);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
