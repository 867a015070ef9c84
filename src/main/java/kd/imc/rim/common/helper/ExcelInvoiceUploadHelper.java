/*
 * Imports invoices from the first sheet of an uploaded workbook. Each row with an invoice number
 * is either marked as already present when rim_invoice holds a row with that number and code and
 * delete 1, or checked with the tax authority through InvoiceCollectService.checkInvoice, which
 * also saves passing invoices. A per-row summary is returned and also stored in paramResult. A
 * workbook that cannot be read propagates as IOException, while a bad amount fails only its own
 * row.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 发票引入：首个工作表自第 2 行起每行为 发票代码、发票号码、开票日期、金额（不含税，专票与机动车票）、校验码后 6 位
 */
public class ExcelInvoiceUploadHelper {

    /**
     * Holds only static methods.
     */
    private ExcelInvoiceUploadHelper() {
    }

    /**
     * 解析引入文件：票池（rim_invoice，未删除）中已有的发票不再引入，其余按票面到税局查验，通过的存入票池；
     * 结果 {fileName, total, success, rows: [{invoice_code, invoice_no, result 1 成功 0 失败, reason}]} 也放入 paramResult 的 result
     */
    public static JSONObject getResolveResult(InputStream in, JSONObject fileParam, Object user, JSONObject paramResult) throws IOException {
        JSONArray rows = new JSONArray();
        int success = 0;
        InvoiceCollectService collectService = new InvoiceCollectService();
        // WorkbookFactory detects the workbook format from the stream; try-with-resources closes
        // the workbook.
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Index 1 skips the header row, and getLastRowNum is inclusive. Missing rows come back
            // null, get an empty number and are skipped.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                String code = row == null ? "" : getStringValueFromCell(row.getCell(0));
                String no = row == null ? "" : getStringValueFromCell(row.getCell(1));
                // Rows without a number are dropped silently and do not count toward total.
                if (StringUtils.isEmpty(no)) {
                    continue;
                }
                JSONObject line = new JSONObject();
                line.put("invoice_code", code);
                line.put("invoice_no", no);
                QFilter filter = new QFilter("invoice_no", "=", no).and("invoice_code", "=", code).and("delete", "=", "1");
                if (QueryServiceHelper.exists("rim_invoice", filter.toArray())) {
                    line.put("result", "0");
                    line.put("reason", ResManager.loadKDString("发票已在票池中", "ExcelInvoiceUploadHelper_0", "imc-rim-common"));
                } else {
                    // row is non-null here because a null row never gets past the number check.
                    // Thousands separators are stripped, so "1,234.50" becomes 1234.50; an empty
                    // cell passes a null amount to the check.
                    String amount = getStringValueFromCell(row.getCell(3)).replace(",", "");
                    BigDecimal amountValue;
                    try {
                        amountValue = StringUtils.isEmpty(amount) ? null : new BigDecimal(amount);
                    } catch (NumberFormatException e) {
                        line.put("result", "0");
                        line.put("reason", ResManager.loadKDString("金额格式不正确", "ExcelInvoiceUploadHelper_1", "imc-rim-common"));
                        rows.add(line);
                        continue;
                    }
                    JSONObject businessParam = new JSONObject();
                    // The import source from paramResult becomes the resource saved with the
                    // invoice.
                    businessParam.put("resource", paramResult.getString("source"));
                    // The invoice type comes from the code and number, not from the sheet; the
                    // date and check code are passed as cell text.
                    JSONObject checked = collectService.checkInvoice(code, no,
                            InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(code, no)),
                            getStringValueFromCell(row.getCell(2)), amountValue,
                            getStringValueFromCell(row.getCell(4)), businessParam);
                    boolean ok = ResultContant.isSuccess(checked);
                    line.put("result", ok ? "1" : "0");
                    line.put("reason", ok ? "" : checked.getString(ResultContant.DESCRIPTION));
                    // Only invoices that passed the check count as success; duplicates and bad
                    // amounts still count toward total.
                    success += ok ? 1 : 0;
                }
                rows.add(line);
            }
        }
        JSONObject result = new JSONObject();
        result.put("fileName", fileParam.getString("fileName"));
        result.put("total", rows.size());
        result.put("success", success);
        result.put("rows", rows);
        paramResult.put("result", result);
        return result;
    }

    /**
     * Numeric cells go through DataFormatter so a code such as 3100153130 keeps its displayed form
     * instead of 3.10015313E9; other cells use their toString text. Every value is trimmed, and a
     * null cell gives an empty string.
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            return new DataFormatter().formatCellValue(cell).trim();
        }
        return cell.toString().trim();
    }
}
