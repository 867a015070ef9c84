package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 发票引入：首个工作表自第 2 行起每行为 发票代码、发票号码
 */
public class ExcelInvoiceUploadHelper {

    private ExcelInvoiceUploadHelper() {
    }

    /**
     * 解析引入文件：每行发票在票池（rim_invoice，未删除）中存在的为成功，其余写明原因；
     * 结果 {fileName, total, success, rows: [{invoice_code, invoice_no, result, reason}]} 放入 paramResult 的 result
     */
    public static JSONObject getResolveResult(InputStream in, JSONObject fileParam, Object user, JSONObject paramResult) throws IOException {
        JSONArray rows = new JSONArray();
        int success = 0;
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                String code = getStringValueFromCell(row.getCell(0));
                String no = getStringValueFromCell(row.getCell(1));
                if (StringUtils.isEmpty(code) && StringUtils.isEmpty(no)) {
                    continue;
                }
                JSONObject line = new JSONObject();
                line.put("invoice_code", code);
                line.put("invoice_no", no);
                QFilter filter = new QFilter("invoice_no", "=", no).and("delete", "=", "1");
                if (StringUtils.isNotEmpty(code)) {
                    filter.and("invoice_code", "=", code);
                }
                DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id", filter.toArray());
                line.put("result", invoice != null ? "1" : "0");
                if (invoice != null) {
                    success++;
                } else {
                    line.put("reason", ResManager.loadKDString("票池中没有该发票", "ExcelInvoiceUploadHelper_0", "imc-rim-common"));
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
