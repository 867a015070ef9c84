package kd.imc.rim.common.invoice.download.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 导入税局导出的发票 Excel（或其 zip 包）：首行为标题（发票代码、发票号码、开票日期、销方识别号、销方名称、金额、税额、价税合计、购方识别号），
 * 购方识别号须为配置中的纳税人；每个文件一个批次，发票写入下载明细（rim_down_account）与待处理发票（rim_down_input）
 */
public class UnzipAndAnalysisExcelService {

    /**
     * Maps a header title to its JSON key. A header matches only on the exact title after
     * trimming.
     */
    private static final String[][] TITLES = {{"发票代码", "invoiceCode"}, {"发票号码", "invoiceNo"}, {"开票日期", "invoiceDate"},
            {"销方识别号", "salerTaxNo"}, {"销方名称", "salerName"}, {"金额", "invoiceAmount"}, {"税额", "totalTaxAmount"},
            {"价税合计", "totalAmount"}, {"购方识别号", "buyerTaxNo"}};

    private UnzipAndAnalysisExcelService() {
    }

    /**
     * @return {total 文件数, success 成功文件数, successNum 发票数, message, batchNos}
     */
    public static JSONObject analysisExcel(Object[] urls, DynamicObjectCollection userorgs) {
        // Maps tax number to organization id. With a repeated tax number, the last configured
        // organization wins.
        Map<String, Object> taxNoOrgs = new HashMap<>(8);
        for (DynamicObject userorg : userorgs) {
            taxNoOrgs.put(userorg.getString("taxpayer_tax_no"), DynamicObjectUtil.getDynamicObjectLongValue(userorg.get("taxpayer_org")));
        }
        Map<String, byte[]> files = new HashMap<>(8);
        StringBuilder message = new StringBuilder();
        for (Object url : urls) {
            // Each URL is read fully into memory. An IO failure is added to the message and the
            // other URLs still run.
            try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url.toString()))) {
                byte[] bytes = IOUtils.toByteArray(in);
                // The zip check uses only the URL's extension, ignoring case.
                if (url.toString().toLowerCase().endsWith(".zip")) {
                    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                            // Takes .xls and .xlsx entries at any folder depth, ignoring case. The
                            // key keeps the entry's path.
                            if (!entry.isDirectory() && entry.getName().toLowerCase().matches(".*\\.xlsx?$")) {
                                // Reads the current entry up to its end, not the whole archive.
                                putFile(files, entry.getName(), IOUtils.toByteArray(zip));
                            }
                        }
                    }
                } else {
                    // A plain file is keyed by the text after the last '/'.
                    putFile(files, url.toString().substring(url.toString().lastIndexOf('/') + 1), bytes);
                }
            } catch (IOException e) {
                append(message, url + ":" + e.getMessage());
            }
        }
        int success = 0;
        int successNum = 0;
        List<String> batchNos = new ArrayList<>(files.size());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each file gets its own batch. An unreadable file, or one without the required
            // titles, only adds a message and does not stop the others.
            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file.getValue()))) {
                String batchNo = UUID.getBatchNo("IMP");
                // Only the first sheet is imported.
                int num = save(workbook.getSheetAt(0), taxNoOrgs, batchNo);
                if (num > 0) {
                    success++;
                    successNum += num;
                    batchNos.add(batchNo);
                } else {
                    append(message, String.format(ResManager.loadKDString("文件[%1$s]没有配置中纳税人的发票", "UnzipAndAnalysisExcelService_0",
                            "imc-rim-common"), file.getKey()));
                }
            } catch (IOException | RuntimeException e) {
                append(message, String.format(ResManager.loadKDString("文件[%1$s]不是有效的税局发票Excel", "UnzipAndAnalysisExcelService_1",
                        "imc-rim-common"), file.getKey()));
            }
        }
        // Covers both an empty URL list and archives holding no Excel entries.
        if (files.isEmpty()) {
            append(message, ResManager.loadKDString("没有可导入的Excel文件", "UnzipAndAnalysisExcelService_2", "imc-rim-common"));
        }
        JSONObject result = new JSONObject();
        result.put("total", files.size());
        result.put("success", success);
        result.put("successNum", successNum);
        result.put("message", message.toString());
        result.put("batchNos", String.join(",", batchNos));
        return result;
    }

    private static int save(Sheet sheet, Map<String, Object> taxNoOrgs, String batchNo) {
        DataFormatter formatter = new DataFormatter();
        Map<Integer, String> columns = new HashMap<>(16);
        Row head = sheet.getRow(0);
        for (int c = 0; head != null && c < head.getLastCellNum(); c++) {
            for (String[] title : TITLES) {
                if (title[0].equals(formatter.formatCellValue(head.getCell(c)).trim())) {
                    columns.put(c, title[1]);
                }
            }
        }
        // The invoice-number and buyer tax number titles are required. This exception turns into
        // the "not a valid Excel" message.
        if (!columns.containsValue("invoiceNo") || !columns.containsValue("buyerTaxNo")) {
            throw new IllegalArgumentException("no title");
        }
        List<DynamicObject> rows = new ArrayList<>(16);
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            JSONObject invoice = new JSONObject();
            for (Map.Entry<Integer, String> column : columns.entrySet()) {
                // A missing row gives blank values for every mapped column.
                invoice.put(column.getValue(), row == null ? "" : formatter.formatCellValue(row.getCell(column.getKey())).trim());
            }
            Object orgId = taxNoOrgs.get(invoice.getString("buyerTaxNo"));
            // Skips rows whose buyer is not a configured taxpayer and rows without a number.
            if (orgId == null || StringUtils.isEmpty(invoice.getString("invoiceNo"))) {
                continue;
            }
            // A 20-character number gets type code "27", every other number "4".
            invoice.put("invoiceType", invoice.getString("invoiceNo").length() == 20 ? "27" : "4");
            Date now = new Date();
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
            account.set("batch_no", batchNo);
            account.set("tax_no", invoice.getString("buyerTaxNo"));
            account.set("org", orgId);
            account.set("data_type_tb", "1");
            // A fresh serial number is shared with the rim_down_input record below, which links
            // the two.
            account.set("serial_no", UUID.randomUUID());
            account.set("invoice_code", invoice.getString("invoiceCode"));
            account.set("invoice_no", invoice.getString("invoiceNo"));
            // The date is converted by fastjson from the formatted cell text.
            account.set("invoice_date", invoice.getDate("invoiceDate"));
            account.set("saler_tax_no", invoice.getString("salerTaxNo"));
            account.set("saler_name", invoice.getString("salerName"));
            account.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
            account.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
            account.set("status", "0");
            account.set("createtime", now);
            DynamicObject input = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
            input.set("batch_no", batchNo);
            input.set("tax_no", invoice.getString("buyerTaxNo"));
            input.set("org", orgId);
            input.set("inout", "1");
            input.set("invoice_code", invoice.getString("invoiceCode"));
            input.set("invoice_no", invoice.getString("invoiceNo"));
            input.set("serial_no", account.getString("serial_no"));
            input.set("json", invoice.toJSONString());
            input.set("sync_status", "2");
            input.set("handle_num", 0);
            input.set("createtime", now);
            rows.add(account);
            rows.add(input);
        }
        // All rows of the sheet are saved in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Each invoice adds exactly two objects, so 6 objects mean 3 invoices.
        return rows.size() / 2;
    }

    private static void putFile(Map<String, byte[]> files, String name, byte[] bytes) {
        String key = name;
        // Repeated names get a suffix: a.xlsx, a.xlsx(1), a.xlsx(2).
        for (int i = 1; files.containsKey(key); i++) {
            key = name + "(" + i + ")";
        }
        files.put(key, bytes);
    }

    private static void append(StringBuilder message, String line) {
        // The separator goes only between lines, never before the first.
        if (message.length() > 0) {
            message.append(ViewUtil.LINE_SEPARATOR);
        }
        message.append(line);
    }
}
