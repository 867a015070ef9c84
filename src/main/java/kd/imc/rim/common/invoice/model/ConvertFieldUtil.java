/*
 * Static helpers that prepare an invoice message for checking. Both fill in a missing invoice type
 * from the code and number. One writes the type back into the message; the other builds check
 * parameters without changing the message.
 */
package kd.imc.rim.common.invoice.model;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票报文（发票云字段，invoiceType 为发票云类型）的字段转换
 */
public class ConvertFieldUtil {

    private ConvertFieldUtil() {
    }

    /**
     * 查验结果转为标准报文：无发票类型时按代码、号码补上发票云类型
     */
    public static JSONObject getStandardInvoice(JSONObject invoice) {
        // Only a missing or empty invoiceType is filled in. The object passed in is changed and
        // returned.
        if (StringUtils.isEmpty(invoice.getString("invoiceType"))) {
            invoice.put("invoiceType", InvoiceConvertUtils.checkInvoiceType(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")));
        }
        return invoice;
    }

    /**
     * 报文中的查验要素；无发票号码时为 null。无类型时按代码、号码判断；全电发票（20位号码）按价税合计查验
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoice) {
        String invoiceNo = invoice.getString("invoiceNo");
        if (StringUtils.isEmpty(invoiceNo)) {
            return null;
        }
        String invoiceCode = invoice.getString("invoiceCode");
        String awsType = invoice.getString("invoiceType");
        if (StringUtils.isEmpty(awsType)) {
            awsType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        }
        Object date = invoice.get("invoiceDate");
        // A Date becomes yyyyMMdd. Any other value is taken as text with its hyphens removed, so
        // yyyy-MM-dd text also becomes yyyyMMdd.
        String invoiceDate = date instanceof Date ? DateUtils.format((Date) date, "yyyyMMdd") : date == null ? null : date.toString().replace("-", "");
        // A 20-character number with totalAmount present is checked against totalAmount. Any other
        // number, or a missing totalAmount, uses invoiceAmount.
        BigDecimal amount = invoice.getBigDecimal(invoiceNo.length() == 20 && invoice.get("totalAmount") != null ? "totalAmount" : "invoiceAmount");
        return new CheckParam(invoiceCode, invoiceNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType), invoiceDate, amount,
                invoice.getString("checkCode"), null);
    }
}
