/*
 * Turns an invoice row map with snake_case column names into an ordered JSON message with
 * camelCase keys. It adds alias keys from INVOICE_KEYS, the main id and the cloud invoice type.
 * Instances are created through newInstance with the internal type, and the static helpers merge
 * maps, copy file addresses and mask values.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票数据（表字段 a_b）转为发票报文（驼峰 aB，invoiceType 为发票云类型，主表 id 为 mainId）
 */
public class InvoiceConvertService {

    /** 报文名不是字段名驼峰的字段（同编辑界面 InvoiceCollectEditPlugin.getConvertKey）：{报文名, 字段} */
    public static final String[][] INVOICE_KEYS = {{"electronicTicketNum", "eticket_no"}, {"otherTotalTaxAmount", "other_amount"},
            {"customerIdentityNum", "customer_id_no"}, {"buyerIdNo", "buyer_cardno"}, {"certificateNo", "certificate_num"},
            {"commodityInspectionNo", "commodity_inspection_num"}, {"engineNo", "engine_num"}, {"amount", "invoice_amount"},
            {"limitedCount", "limite_people"}, {"ftime", "time"}, {"produceArea", "producing_area"},
            {"vehicleIdentificationNo", "vehicle_identification_code"}, {"seat", "seat_grade"}, {"printingSequenceNo", "sequence_no"},
            {"seatNo", "seat_grade"}};

    private final Long invoiceType;
    /**
     * A null field list, which both shown newInstance methods pass, keeps every key of the input
     * map.
     */
    private final String[] fields;

    private InvoiceConvertService(Long invoiceType, String[] fields) {
        this.invoiceType = invoiceType;
        this.fields = fields;
    }

    /**
     * @param resource 调用来源；各来源的报文相同，转全部表字段
     */
    public static InvoiceConvertService newInstance(Long invoiceType, String resource) {
        // resource is not used, so every source gets the same converter.
        return new InvoiceConvertService(invoiceType, null);
    }

    /**
     * 把 source 中 target 没有（或为空）的值并入 target
     */
    public static void putAll(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            // Only missing or blank targets are filled, so existing target values win; blankness
            // follows StringUtils.isBlank on the value.
            if (StringUtils.isBlank(target.get(entry.getKey()))) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 发票文件记录（rim_invoice_file 的字段）写入发票报文的文件地址
     */
    public void setFileField(JSONObject invoice, Map<String, Object> fileMap) {
        String[][] keys = {{"snapshot_url", "snapshotUrl"}, {"pdf_url", "pdfUrl"}, {"ofd_url", "ofdUrl"}, {"image_url", "imageUrl"}, {"file_hash", "fileHash"}};
        for (String[] key : keys) {
            Object value = fileMap.get(key[0]);
            // Null and empty-string values are skipped, so they never overwrite an address already
            // in the message.
            if (value != null && !"".equals(value)) {
                invoice.put(key[1], value);
            }
        }
    }

    public JSONObject convert(Map<String, Object> invoice) {
        // The ordered JSONObject keeps keys in insertion order.
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // Collection values, such as detail lines, are dropped from the message.
            if (value instanceof Collection || fields != null && !java.util.Arrays.asList(fields).contains(name)) {
                continue;
            }
            if (value instanceof Date) {
                // Columns whose names end in _date are formatted as date only, and all other Date
                // values are formatted with time.
                value = DateUtils.format((Date) value, name.endsWith("_date") ? DateUtils.YYYY_MM_DD : DateUtils.YYYY_MM_DD_HH_MM_SS);
            }
            StringBuilder key = new StringBuilder();
            // For example, invoice_date becomes invoiceDate and total_tax_amount becomes
            // totalTaxAmount; the first part keeps its case.
            for (String part : name.split("_")) {
                key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            json.put(key.toString(), value);
            // The alias is added next to the camel key. seat_grade appears twice in the table, so
            // its value goes to seatGrade, seat and seatNo.
            for (String[] invoiceKey : INVOICE_KEYS) {
                if (invoiceKey[1].equals(name)) {
                    json.put(invoiceKey[0], value);
                }
            }
        }
        // These are written last, so they overwrite any camel key of the same name; for example,
        // the invoiceType built from invoice_type is replaced by the cloud type.
        json.put("mainId", invoice.get("id"));
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        return json;
    }

    /**
     * 敏感值脱敏显示
     */
    public static Object encrypt(Object value) {
        // A null value masks to the empty string; any other value is masked through its toString
        // form.
        return value == null ? "" : CommonUtils.encrypt(value.toString());
    }

    public static String encrypt(String value) {
        return (String) encrypt((Object) value);
    }

    public static InvoiceConvertService newInstance(Long invoiceType) {
        return newInstance(invoiceType, null);
    }
}
