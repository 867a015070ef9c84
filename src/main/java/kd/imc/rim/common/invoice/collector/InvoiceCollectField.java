/*
 * Builds, for each invoice type, the mapping from invoice message keys to collect-page field keys,
 * plus lookups for icons, amount keys and masking. VAT types use the longer VAT_FIELDS list and
 * all other types use OTHER_FIELDS. Each entry is a message key and a page field separated by a
 * colon, and the page field gets an underscore and the type's cloud code appended.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * 采集页面按发票类型展示的发票字段：发票报文的键（多个键以逗号分隔，取有值的一个） → 页面字段 &lt;字段&gt;_&lt;发票云类型&gt;
 */
public class InvoiceCollectField {

    private static final List<String> VAT_FIELDS = Arrays.asList("invoiceCode:invoicecode", "invoiceNo:invoiceno", "invoiceDate:invoicedate",
            "invoiceAmount:invoiceamount", "totalTaxAmount:taxamount", "totalAmount:totalamount", "checkCode:checkcode", "salerName:salername",
            "salerTaxNo:salertaxno", "buyerName:buyername", "buyerTaxNo:buyertaxno");
    /**
     * The key part may itself hold comma-separated keys; splitting on the colon keeps
     * totalAmount,amount as one map key.
     */
    private static final List<String> OTHER_FIELDS = Arrays.asList("invoiceCode:invoicecode", "invoiceNo:invoiceno", "invoiceDate:invoicedate",
            "totalAmount,amount:totalamount", "salerName:salername", "remark:remark");
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("invoiceAmount", "totalTaxAmount", "totalAmount", "amount");
    /** 脱敏展示的页面字段（字段名，不含类型后缀） */
    private static final List<String> ENCRYPT_FIELDS = Arrays.asList("buyertaxno", "checkcode");

    private InvoiceCollectField() {
    }

    /**
     * @param invoiceType 收票云发票类型（基础资料 id）；不支持的类型为 null
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {
        // Types without a cloud code yield null rather than an empty map.
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        if (awsType == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>(16);
        for (String field : InvoiceConvertUtils.isVatInvoiceType(invoiceType) ? VAT_FIELDS : OTHER_FIELDS) {
            String[] keys = field.split(":");
            // Example: for cloud code T, invoiceNo:invoiceno maps invoiceNo to invoiceno_T.
            fields.put(keys[0], keys[1] + "_" + awsType);
        }
        return fields;
    }

    /**
     * 所有发票类型的页面字段
     */
    public static java.util.Set<String> getAllInvoiceField() {
        // The set removes duplicates and keeps enum order; types without fields are skipped.
        java.util.Set<String> fields = new java.util.LinkedHashSet<>(64);
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            Map<String, String> map = getInvoiceField(type.getCode());
            if (map != null) {
                fields.addAll(map.values());
            }
        }
        return fields;
    }

    /**
     * 卡片的发票类型图标
     */
    public static String getIconUrl(Long invoiceType) {
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        // Types without a cloud code share the other icon.
        return "/icons/pc/invoice/fpy_type_" + (awsType == null ? "other" : awsType) + ".png";
    }

    public static List<String> getAmountField() {
        return AMOUNT_FIELDS;
    }

    /**
     * 页面字段是否脱敏展示：可编辑时不脱敏
     */
    public static Boolean encryptField(String fieldKey, Boolean editAllow) {
        // The part after the last underscore is removed before the lookup, so buyertaxno_T
        // matches, and a key without an underscore is used whole. A null editAllow counts as not
        // editable.
        return !Boolean.TRUE.equals(editAllow) && fieldKey != null && ENCRYPT_FIELDS.contains(fieldKey.substring(0, fieldKey.lastIndexOf('_') < 0 ? fieldKey.length() : fieldKey.lastIndexOf('_')));
    }
}
