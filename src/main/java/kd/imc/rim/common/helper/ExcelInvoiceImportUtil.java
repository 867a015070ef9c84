/*
 * Parses invoice sheets exported from the tax bureau into camelCase invoice JSON and checks their
 * required fields. invoiceCell2Name maps a header text to a field name through two lookup tables.
 * getInvoiceObjectArray applies it to every header cell of baseRow and builds one JSON object per
 * non-empty data row. checkInvoice then validates the per-sheet arrays against per-sheet required
 * field sets and flattens them into one array.
 */
package kd.imc.rim.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 税局导出的发票 Excel（抵扣勾选、不抵扣勾选、统计确认）解析为发票 json
 */
public class ExcelInvoiceImportUtil {

    /** 列名与发票字段：海关缴款书（customs）的列在前，其余共用 */
    private static final String[][] CUSTOMS_TITLES = {{"缴款书号码", "invoiceNo"}, {"海关缴款书号码", "invoiceNo"}, {"填发日期", "invoiceDate"}};

    /**
     * Several headers map to one field, e.g. both 发票号码 and 数电票号码 give invoiceNo; the first
     * matching entry is returned.
     */
    private static final String[][] TITLES = {{"勾选状态", "checkFlag"}, {"发票代码", "invoiceCode"}, {"发票号码", "invoiceNo"},
            {"数电票号码", "invoiceNo"}, {"开票日期", "invoiceDate"}, {"销售方纳税人识别号", "salerTaxNo"}, {"销方识别号", "salerTaxNo"},
            {"销售方纳税人名称", "salerName"}, {"销方名称", "salerName"}, {"金额", "invoiceAmount"}, {"税额", "totalTaxAmount"},
            {"税款金额", "totalTaxAmount"}, {"有效抵扣税额", "effectiveTaxAmount"}, {"发票类型", "invoiceType"}, {"票种", "invoiceType"},
            {"不抵扣原因", "notDeductibleType"}, {"购方识别号", "buyerTaxNo"}, {"纳税人识别号", "buyerTaxNo"}, {"纳税人名称", "buyerName"}};

    private ExcelInvoiceImportUtil() {
    }

    /** 列名（或纳税人信息名）对应的发票字段，没有对应时为列名本身 */
    public static String invoiceCell2Name(String title, String importType) {
        String name = title == null ? "" : title.trim();
        // Customs titles are tried first and only for customs imports. For other types, 缴款书号码 and
        // 填发日期 fall through, and since they are not in TITLES they come back unchanged. Example: "
        // 金额 " trims to 金额 and returns invoiceAmount.
        if ("customs".equals(importType)) {
            for (String[] t : CUSTOMS_TITLES) {
                if (t[0].equals(name)) {
                    return t[1];
                }
            }
        }
        for (String[] t : TITLES) {
            if (t[0].equals(name)) {
                return t[1];
            }
        }
        return name;
    }

    /**
     * 第 start 行到 end 行的发票：字段取自 baseRow 的列名，加上公共字段；购方税号默认为所选组织税号；
     * 发票类型的名称换为税局类型；勾选状态为已勾选的记为已勾选（1）；不抵扣勾选时没有不抵扣原因的记为其他（5）
     */
    public static JSONObject[] getInvoiceObjectArray(Sheet sheet, String importType, int start, int end, Row baseRow, JSONObject common,
            boolean checkNotDeductType, String taxNoInput) {
        DataFormatter formatter = new DataFormatter();
        List<JSONObject> invoices = new ArrayList<>(16);
        // start and end are both inclusive row indexes, and missing rows are skipped.
        for (int r = start; r <= end; r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            JSONObject invoice = new JSONObject();
            // The order sets precedence: the selected organisation's tax number is the default,
            // common overrides it, and a non-empty cell overrides both.
            invoice.put("buyerTaxNo", taxNoInput);
            invoice.putAll(common);
            boolean empty = true;
            // Columns run up to baseRow's last cell number, which POI reports as the last index
            // plus one; cells under a missing header cell, or with blank text, are ignored.
            for (int c = 0; c < baseRow.getLastCellNum(); c++) {
                // DataFormatter returns the cell text as displayed, and an empty string for a
                // missing cell.
                String value = formatter.formatCellValue(row.getCell(c)).trim();
                if (baseRow.getCell(c) != null && StringUtils.isNotEmpty(value)) {
                    invoice.put(invoiceCell2Name(formatter.formatCellValue(baseRow.getCell(c)), importType), value);
                    empty = false;
                }
            }
            // A row with no non-blank cell under a header is dropped, so trailing empty rows
            // produce no invoice.
            if (empty) {
                continue;
            }
            if ("customs".equals(importType)) {
                // Customs imports always get the customs type, whatever the sheet holds.
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            }
            // A type given by its display name is replaced by its cloud type code; other values
            // stay as read.
            for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
                if (type.getName().equals(invoice.getString("invoiceType"))) {
                    invoice.put("invoiceType", type.getAwsType());
                }
            }
            // 勾选状态为已勾选的发票在税局已勾选：记为已勾选（统计确认的已带已认证）
            if (ResManager.loadKDString("已勾选", "ExcelInvoiceImportUtil_1", "imc-rim-common").equals(invoice.getString("checkFlag"))) {
                // putIfAbsent keeps an authenticateFlag already supplied by the sheet or by
                // common.
                invoice.putIfAbsent("authenticateFlag", "1");
            }
            if (checkNotDeductType && StringUtils.isEmpty(invoice.getString("notDeductibleType"))) {
                // A blank reason defaults to 5 only when checkNotDeductType is set.
                invoice.put("notDeductibleType", "5");
            }
            invoices.add(invoice);
        }
        return invoices.toArray(new JSONObject[0]);
    }

    /**
     * 按 sheet 校验必填字段：有缺的发票报错（第几个 sheet 第几行缺什么），都齐时返回所有 sheet 的发票
     */
    public static JSONObject[] checkInvoice(Workbook book, JSONObject param, Map<Integer, Set<String>> checkFieldMap, int fieldNameRow,
            Map<Integer, JSONObject[]> checkDataParam) {
        List<JSONObject> invoices = new ArrayList<>(16);
        // Sheets are visited in the map's iteration order, and checkFieldMap must have an entry
        // for every sheet key.
        for (Map.Entry<Integer, JSONObject[]> sheet : checkDataParam.entrySet()) {
            JSONObject[] array = sheet.getValue();
            for (int i = 0; i < array.length; i++) {
                for (String field : checkFieldMap.get(sheet.getKey())) {
                    if (StringUtils.isEmpty(array[i].getString(field))) {
                        // The first missing field stops the whole check. Key and index are
                        // zero-based and shown plus one, so key 0 and index 2 read as sheet 1,
                        // invoice 3.
                        throw new MsgException("0002", String.format(ResManager.loadKDString("第%1$s个sheet第%2$s张发票缺少%3$s", "ExcelInvoiceImportUtil_0",
                                "imc-rim-common"), sheet.getKey() + 1, i + 1, field));
                    }
                }
                invoices.add(array[i]);
            }
        }
        return invoices.toArray(new JSONObject[0]);
    }
}
