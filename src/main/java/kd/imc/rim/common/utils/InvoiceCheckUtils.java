package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 接口传入发票的校验：返回 null 为通过，否则为失败结果
 */
public class InvoiceCheckUtils {

    private InvoiceCheckUtils() {
    }

    /**
     * 必填：发票类型、号码、开票日期、价税合计；需查验的发票（数电票除外）还要发票代码；编辑时还要流水号
     */
    public static ApiResult checkMust(JSONObject invoice, boolean edit) {
        String[] must = edit ? new String[] {"serialNo", "invoiceType", "invoiceNo", "invoiceDate", "totalAmount"}
                : new String[] {"invoiceType", "invoiceNo", "invoiceDate", "totalAmount"};
        for (String field : must) {
            if (StringUtils.isBlank(invoice.get(field))) {
                return fail("3001", field, ResManager.loadKDString("%1$s不能为空", "InvoiceCheckUtils_0", "imc-rim-common"));
            }
        }
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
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
        if (DateUtils.stringToDate(invoice.getString("invoiceDate").replace("-", ""), "yyyyMMdd") == null) {
            return fail("3002", "invoiceDate", ResManager.loadKDString("%1$s格式错误", "InvoiceCheckUtils_1", "imc-rim-common"));
        }
        for (String field : new String[] {"totalAmount", "invoiceAmount", "totalTaxAmount"}) {
            if (StringUtils.isNotBlank(invoice.get(field)) && !BigDecimalUtil.isNumber(invoice.getString(field))) {
                return fail("3002", field, ResManager.loadKDString("%1$s格式错误", "InvoiceCheckUtils_1", "imc-rim-common"));
            }
        }
        return null;
    }

    private static ApiResult fail(String code, String field, String message) {
        return ApiResult.fail(String.format(message, field), code);
    }
}
