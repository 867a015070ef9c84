/*
 * Reads the first sheet of an uploaded .xlsx and sends each data row's code, number, date, amount
 * and check code to InvoiceCollectService.checkInvoice. It writes a message for each checked row
 * into a new column just after the header's last cell. The annotated workbook is saved as a
 * temporary file, and its URL is returned with every invoice that came back with a data object. An
 * import record under a random id is cached, and that id is appended to the user's list under
 * "excel_file_id" plus the user id. Any IOException or RuntimeException inside the try returns
 * error 0001 naming the file, and then nothing is cached.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Excel 查验导入（发票查验模板：发票代码、发票号码、开票日期、金额、校验码后6位）：逐行到税局查验并保存，
 * 结果写回表格（末列）存为临时文件；导入结果记入当前用户的导入结果缓存（excel_file_id&lt;用户&gt;）
 */
public class ExcelInvoiceUploadService {

    /**
     * Eager singleton; the private constructor below leaves getInstance as the only way to obtain
     * it.
     */
    private static final ExcelInvoiceUploadService INSTANCE = new ExcelInvoiceUploadService();

    private ExcelInvoiceUploadService() {
    }

    public static ExcelInvoiceUploadService getInstance() {
        return INSTANCE;
    }

    /**
     * @return {errcode, description, data: 查验通过的发票, exportUrl: 结果表格}
     */
    public JSONObject uploadExcelInvoice(String url, String fileName, Map<String, Object> customParam, JSONObject businessParam) {
        JSONArray data = new JSONArray();
        String exportUrl;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            InvoiceCollectService collectService = new InvoiceCollectService();
            // getLastCellNum is one past the last used index, so a header filling columns A–E
            // gives 5, which is column F. A missing header row throws a NullPointerException,
            // which is caught and reported as an invalid template.
            int resultCol = sheet.getRow(0).getLastCellNum();
            sheet.getRow(0).createCell(resultCol).setCellValue(ResManager.loadKDString("查验结果", "ExcelInvoiceUploadService_0", "imc-rim-common"));
            // Starts at 1 to skip the header; getLastRowNum is the last index itself, so the bound
            // is inclusive.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // A missing row yields an empty number and is skipped by the check below before
                // row.getCell is reached on null.
                String code = row == null ? "" : formatter.formatCellValue(row.getCell(0)).trim();
                String no = row == null ? "" : formatter.formatCellValue(row.getCell(1)).trim();
                if (StringUtils.isEmpty(no)) {
                    continue;
                }
                Cell dateCell = row.getCell(2);
                // Date-formatted numeric cells are rewritten as yyyy-MM-dd through
                // DateUtils.format, because DataFormatter would render them in the cell's own
                // display format. Text cells pass through as typed.
                String date = dateCell != null && dateCell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC && DateUtil.isCellDateFormatted(dateCell)
                        ? DateUtils.format(dateCell.getDateCellValue()) : formatter.formatCellValue(dateCell).trim();
                // Thousands separators are stripped so "1,234.50" becomes "1234.50" before
                // BigDecimal parses it.
                String amount = formatter.formatCellValue(row.getCell(3)).trim().replace(",", "");
                BigDecimal amountValue;
                try {
                    // A blank amount is passed to the check as null rather than rejected.
                    amountValue = StringUtils.isEmpty(amount) ? null : new BigDecimal(amount);
                } catch (NumberFormatException e) {
                    row.createCell(resultCol).setCellValue(ResManager.loadKDString("金额格式不正确", "ExcelInvoiceUploadService_3", "imc-rim-common"));
                    continue;
                }
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(code, no));
                JSONObject result = collectService.checkInvoice(code, no, invoiceType, date, amountValue,
                        formatter.formatCellValue(row.getCell(4)).trim(), businessParam);
                String errcode = result.getString(ResultContant.ERRCODE);
                // On failure the cell reads "[errcode]" followed by the description returned by
                // the check.
                row.createCell(resultCol).setCellValue(CheckContant.SUCCESS.equals(errcode) ? ResManager.loadKDString("查验成功", "ExcelInvoiceUploadService_1", "imc-rim-common")
                        : "[" + errcode + "]" + result.getString(ResultContant.DESCRIPTION));
                // Only results carrying a data object are returned; each gets the result's mainId
                // and checkStatus "1".
                if (result.getJSONObject("data") != null) {
                    JSONObject invoice = result.getJSONObject("data");
                    invoice.put("mainId", result.get("mainId"));
                    invoice.put("checkStatus", "1");
                    data.add(invoice);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            // "a.xlsx" becomes "a_result.xlsx". A name with no dot makes lastIndexOf return -1,
            // and substring then throws, which ends in the 0001 error.
            String resultName = fileName.substring(0, fileName.lastIndexOf('.')) + "_result.xlsx";
            exportUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(resultName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException | RuntimeException e) {
            return ResultContant.createJSONObject("0001", String.format(ResManager.loadKDString("%s不是有效的查验模板", "ExcelInvoiceUploadService_2", "imc-rim-common"), fileName));
        }
        String userId = RequestContext.get().getUserId();
        String fileId = UUID.randomUUID();
        JSONObject importResult = new JSONObject();
        importResult.put("excel_name", fileName);
        importResult.put("upload_time", new Date());
        importResult.put("resolve_status", "2");
        importResult.put("operate_user", userId);
        importResult.put("url", exportUrl);
        importResult.put("file_num", fileId);
        importResult.put("export_file_name", exportUrl);
        // The record and the user's id list below are stored with the same timeout value.
        CacheHelper.put(fileId, importResult.toJSONString(), 864000);
        String ids = CacheHelper.get("excel_file_id" + userId);
        // The list is read, extended and written back, so earlier uploads by the same user stay in
        // it.
        JSONArray idArray = StringUtils.isEmpty(ids) ? new JSONArray() : JSON.parseArray(ids);
        idArray.add(fileId);
        CacheHelper.put("excel_file_id" + userId, idArray.toJSONString(), 864000);
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        result.put("exportUrl", exportUrl);
        return result;
    }
}
