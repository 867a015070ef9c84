/*
 * Tallies selected invoices per type for the statistic table. initStatisticMap makes a zeroed row
 * for each deduction type, keyed by its aws type. getStatictMapData adds one invoice to its row,
 * and toArray returns the rows that counted anything. The map is changed in place and should come
 * from initStatisticMap, since the add steps read the values already there.
 */
package kd.imc.rim.common.invoice.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 按发票类型统计勾选发票：抵扣（用途 1）与不抵扣（用途 2）的份数、金额、有效税额
 */
public class StatisticService {

    /**
     * Keys ending in Num start at int 0 and the rest at BigDecimal.ZERO.
     */
    private static final String[] KEYS = {"deductibleNum", "deductibleAmount", "deductibleTax", "unDeductibleNum", "unDeductibleAmount", "unDeductibleTax"};

    private StatisticService() {
    }

    /** 可抵扣的各发票类型（发票云类型）一行，全为 0 */
    public static Map<String, JSONObject> initStatisticMap() {
        // LinkedHashMap keeps the order of getDeductionTypes, so tjxx rows come out in that order;
        // codes mapping to the same aws type share one key.
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (Long code : InputInvoiceTypeEnum.getDeductionTypes()) {
            String awsType = InputInvoiceTypeEnum.getAwsType(code);
            JSONObject row = new JSONObject();
            row.put("invoiceType", awsType);
            for (String key : KEYS) {
                row.put(key, key.endsWith("Num") ? 0 : BigDecimal.ZERO);
            }
            map.put(awsType, row);
        }
        return map;
    }

    /** 一张发票计入其类型的行 */
    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject invoice, String invoiceType) {
        JSONObject row = statisticMap.get(invoiceType);
        // A type without a row is ignored rather than added.
        if (row == null) {
            return;
        }
        // Only purpose 2 counts as not deductible; 1, null or anything else counts as deductible.
        // E.g. invoiceAmount 100 and effectiveTaxAmount 13 with purpose 2 add 1, 100 and 13 to
        // unDeductibleNum, unDeductibleAmount and unDeductibleTax.
        String prefix = "2".equals(invoice.getString("deductionPurpose")) ? "unDeductible" : "deductible";
        row.put(prefix + "Num", row.getIntValue(prefix + "Num") + 1);
        row.put(prefix + "Amount", row.getBigDecimal(prefix + "Amount").add(BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))));
        row.put(prefix + "Tax", row.getBigDecimal(prefix + "Tax").add(BigDecimalUtil.transDecimal(invoice.get("effectiveTaxAmount"))));
    }

    /** 有发票的行 */
    public static JSONArray toArray(Map<String, JSONObject> statisticMap) {
        JSONArray rows = new JSONArray(new ArrayList<>());
        for (JSONObject row : statisticMap.values()) {
            // Rows with no invoices are left out, so an untouched map gives an empty array.
            if (row.getIntValue("deductibleNum") + row.getIntValue("unDeductibleNum") > 0) {
                rows.add(row);
            }
        }
        return rows;
    }
}
