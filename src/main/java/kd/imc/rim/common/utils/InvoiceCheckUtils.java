/*
 * Validates invoices that come in through the API and maps them to the invoice table's field form.
 * checkMust and checkFieldFormat each stop at the first problem and return a failed ApiResult, or
 * null when the invoice passes. conver then renames fields and converts the type and date.
 * checkFieldFormat reads invoiceDate without a null check, so it belongs after checkMust.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 接口传入发票的校验：返回 null 为通过，否则为失败结果
 */
public class InvoiceCheckUtils {

    /** 报销状态：1 未报销，30 报销中，60 已报销，65 已入账 */
    public static final List<String> EXPENSE_STATUS_CHECK = values("1", "30", "60", "65");
    /** 勾选状态、发票状态 */
    public static final List<String> ZERO_FOUR_CHECK = values("0", "1", "2", "3", "4");
    /** 抵扣用途 */
    public static final List<String> ONE_TWO_CHECK = values("1", "2");
    /** 不抵扣原因 */
    public static final List<String> ONE_FIVE_CHECK = values("1", "2", "3", "4", "5");
    /** 是否可抵扣、是否签收 */
    public static final List<String> ZERO_ONE_CHECK = values("0", "1");
    /** 旅客运输抵扣状态 */
    public static final List<String> ZERO_TWO_CHECK = values("0", "1", "2");
    /** 转换时保持原名的报文字段 */
    private static final List<String> KEEP = values("invoiceIndex", "expenseInfo", "voucherInfo");

    private InvoiceCheckUtils() {
    }

    /**
     * 必填：发票类型、号码、开票日期、价税合计；需查验的发票（数电票除外）还要发票代码；编辑时还要流水号
     */
    /**
     * 未脱敏的身份证号（18 位）的中间 length 位（4 位时为第 11-14 位，8 位时为第 7-14 位）记入 idNumMiddle，供保存时还原
     */
    public static void encodeIDNumber(JSONObject invoice, String key, int length) {
        String idNo = invoice.getString(key);
        // Only an 18-character value with no asterisk is recorded. Masked values or values of
        // another length leave idNumMiddle untouched.
        if (idNo != null && idNo.length() == 18 && !idNo.contains("*")) {
            invoice.put("idNumMiddle", idNo.substring(14 - length, 14));
        }
    }

    public static ApiResult checkMust(JSONObject invoice, boolean edit) {
        // Edit mode also requires serialNo, and it is checked first.
        String[] must = edit ? new String[] {"serialNo", "invoiceType", "invoiceNo", "invoiceDate", "totalAmount"}
                : new String[] {"invoiceType", "invoiceNo", "invoiceDate", "totalAmount"};
        for (String field : must) {
            if (StringUtils.isBlank(invoice.get(field))) {
                return fail("3001", field, ResManager.loadKDString("%1$s不能为空", "InvoiceCheckUtils_0", "imc-rim-common"));
            }
        }
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // A 20-character invoice number skips the code requirement. Any other number on a type
        // that needs verification must have invoiceCode. An unknown type code gives null, which is
        // passed to needCheck as it is.
        if (InputInvoiceTypeEnum.needCheck(type) && invoice.getString("invoiceNo").length() != 20 && StringUtils.isBlank(invoice.get("invoiceCode"))) {
            return fail("3001", "invoiceCode", ResManager.loadKDString("%1$s不能为空", "InvoiceCheckUtils_0", "imc-rim-common"));
        }
        return null;
    }

    /**
     * 格式：发票类型为发票云类型，开票日期为日期，金额为数字
     */
    public static ApiResult checkFieldFormat(JSONObject invoice) {
        if (InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")) == null) {
            return fail("3002", "invoiceType", ResManager.loadKDString("%1$s格式错误", "InvoiceCheckUtils_1", "imc-rim-common"));
        }
        // Dashes are removed, so both yyyy-MM-dd and yyyyMMdd text are accepted.
        if (DateUtils.stringToDate(invoice.getString("invoiceDate").replace("-", ""), "yyyyMMdd") == null) {
            return fail("3002", "invoiceDate", ResManager.loadKDString("%1$s格式错误", "InvoiceCheckUtils_1", "imc-rim-common"));
        }
        for (String field : new String[] {"totalAmount", "invoiceAmount", "totalTaxAmount"}) {
            // Amounts are optional here, and only one that is present and not numeric fails.
            // checkMust already requires totalAmount.
            if (StringUtils.isNotBlank(invoice.get(field)) && !BigDecimalUtil.isNumber(invoice.getString(field))) {
                return fail("3002", field, ResManager.loadKDString("%1$s格式错误", "InvoiceCheckUtils_1", "imc-rim-common"));
            }
        }
        return null;
    }

    /**
     * 接口发票（已校验格式）转为发票表字段：驼峰字段 aB 改为 a_b（明细 items 同样），发票类型转为收票云类型，开票日期转为日期
     */
    public static JSONObject conver(JSONObject invoice) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            Object value = entry.getValue();
            // Only an items array is converted recursively. Other nested arrays or objects are
            // copied unchanged.
            if (value instanceof JSONArray && "items".equals(entry.getKey())) {
                JSONArray items = new JSONArray();
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    items.add(conver(((JSONArray) value).getJSONObject(i)));
                }
                value = items;
            }
            // The regex puts an underscore before each capital and then lower-cases, so
            // totalTaxAmount becomes total_tax_amount. KEEP keys keep their names.
            result.put(KEEP.contains(entry.getKey()) ? entry.getKey() : entry.getKey().replaceAll("([A-Z])", "_$1").toLowerCase(), value);
        }
        // Set after the loop, these replace the renamed raw values: invoice_type becomes the
        // system type code and invoice_date a Date.
        if (invoice.containsKey("invoiceType")) {
            result.put("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        }
        if (StringUtils.isNotBlank(invoice.get("invoiceDate"))) {
            result.put("invoice_date", DateUtils.stringToDate(invoice.getString("invoiceDate").replace("-", ""), "yyyyMMdd"));
        }
        return result;
    }

    private static List<String> values(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    private static ApiResult fail(String code, String field, String message) {
        // The field name fills %1$s in the message, and code becomes the error code.
        return ApiResult.fail(String.format(message, field), code);
    }
}
