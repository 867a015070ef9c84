/*
 * Keeps stored invoices in step with the tax statistics table and with the Lq gateway, and builds
 * that table's data and its Excel export. updateDeduction moves a tax number's invoices between
 * selected and confirmed in bulk. The log methods create a rim_select_log row through
 * SelectAccountService, then reload it to add fields the log parameters do not carry.
 * updateLqSelected chains lqQueryParam, sendLq, updateLqInvoice and updateInvoiceStatus for each
 * unconfirmed invoice of an org. createStatistics sums local invoices by type, and exportData
 * writes such rows plus an invoice list into a two-sheet workbook in the temp file cache.
 */
package kd.imc.rim.common.invoice.deduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣统计表：统计表确认与作废后的发票状态，统计表操作日志（rim_select_log）
 */
public class DeductStatisticsService {

    private DeductStatisticsService() {
    }

    /**
     * 确认统计表（authenticateFlag 2）：税号已勾选的发票记为已认证；作废（1）：当期已认证的抵扣、不抵扣发票恢复为已勾选（待抵扣），退税的不变
     */
    public static int updateDeduction(String taxNo, String authenticateFlag) {
        // Confirm takes every invoice of the tax number at flag 1, whatever its period. Void
        // narrows to flag 2, the period DeductionConstant.getSkssq gives, and purposes 1 and 2, so
        // other purposes keep their state.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo);
        if ("2".equals(authenticateFlag)) {
            filter.and("authenticate_flag", "=", "1");
        } else {
            filter.and("authenticate_flag", "=", "2").and("tax_period", "=", DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"))
                    .and("deduction_purpose", "in", new String[]{"1", "2"});
        }
        // Only these fields are loaded, so saveDeduction receives partial objects carrying just
        // the flag, time and amount fields.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,invoice_type,authenticate_flag,authenticate_time,effective_tax_amount", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", authenticateFlag);
            // Confirm stamps the current time. Void clears it, so a restored invoice carries no
            // authentication time.
            invoice.set("authenticate_time", "2".equals(authenticateFlag) ? new Date() : null);
        }
        InvoiceSaveService.saveDeduction(invoices);
        // The result is the number of matched invoices. With no match this is 0, and saveDeduction
        // is still called with an empty array.
        return invoices.length;
    }

    /**
     * 统计表操作日志：operateType 7 生成、-7 作废、8 确认；handleStatus 1 完成、2 失败、3 处理中（异步）
     */
    public static long inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
                                          String handleStatus, String asyncFlag, JSONObject result, String selectType, String tjbbStatus) {
        JSONObject logParam = new JSONObject();
        logParam.put("taskNo", taskNo);
        logParam.put("batchNo", batchNo);
        logParam.put("taxNo", taxNo);
        logParam.put("orgId", orgId);
        logParam.put("operateType", operateType);
        logParam.put("taxPeriod", skssq);
        logParam.put("handleStatus", handleStatus);
        logParam.put("asyncFlag", asyncFlag);
        logParam.put("selectType", selectType);
        logParam.put("description", result == null ? null : result.getString(ResultContant.DESCRIPTION));
        // The log and account rows are created first from logParam. The returned id is then
        // reloaded to set statistics_status and the whole result JSON, so one log costs two saves.
        long id = SelectAccountService.saveSelectLogAndAccount(logParam, null);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "rim_select_log");
        log.set("statistics_status", tjbbStatus);
        log.set("result_json_tag", result == null ? null : result.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return id;
    }

    public static long inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq, String handleStatus,
                                      String asyncFlag, String description, String selectType, JSONObject result, String tjbbStatus) {
        // Without a result object the plain description is wrapped as a one-key JSON, so
        // result_json_tag is still filled.
        JSONObject logResult = result != null ? result : new JSONObject().fluentPut(ResultContant.DESCRIPTION, description);
        return inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, logResult, selectType, tjbbStatus);
    }

    /** 退税统计表确认等一次完成的操作 */
    public static long inserSelectLog(String batchNo, String taxNo, Long orgId, String operateType, String skssq) {
        // The fixed arguments are handleStatus 1 (done), asyncFlag 0, no result and selectType 1.
        // They suit operations that finish in a single step.
        return inserSelectLogSync(null, batchNo, taxNo, orgId, operateType, skssq, "1", "0", null, "1", null);
    }

    /** 组织（或税务组织）的公司名称与税号：{name, taxNo} */
    public static Map<String, String> getCompanyNameAndTaxNo(Long orgId, Long taxOrgId) {
        // The tax org is asked only when orgId is null or its lookup returns an empty map. With
        // both ids null the result is an empty map.
        Map<String, String> map = orgId != null ? TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId) : new HashMap<>(2);
        return map.isEmpty() && taxOrgId != null ? TenantUtils.getCompanyNameAndTaxNoByOrgId(taxOrgId) : map;
    }

    /** 本地勾选发票（当期已勾选、已确认）按类型统计 */
    public static JSONArray createStatistics(String taxPeriod, String taxNo) {
        // initStatisticMap seeds the per-type buckets. Each invoice at flag 1 or 2 in the period
        // is reduced to its amounts and purpose, then added to the bucket of its aws type code by
        // getStatictMapData.
        Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("tax_period", "=", DateUtils.stringToDate(taxPeriod, "yyyyMM")).and("authenticate_flag", "in", new String[]{"1", "2"});
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "invoice_type,invoice_amount,effective_tax_amount,deduction_purpose", filter.toArray())) {
            JSONObject json = new JSONObject();
            json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
            json.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
            json.put("deductionPurpose", invoice.getString("deduction_purpose"));
            String type = InputInvoiceTypeEnum.getAwsType(invoice.get("invoice_type"));
            StatisticService.getStatictMapData(statisticMap, json, type);
        }
        return StatisticService.toArray(statisticMap);
    }

    /** 乐企：组织未确认的发票逐张经乐企平台（同用途确认同步）查询状态与用途，写回发票的勾选状态，返回更新张数 */
    public static int updateLqSelected(long orgId, String taxNo) {
        // Flags 0, 1 and 3 are taken, so confirmed invoices (2) are never re-queried. delete 1 and
        // the VAT deduction types further limit the rows.
        QFilter filter = new QFilter("org", "=", orgId).and("delete", "=", "1").and("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes())
                .and("authenticate_flag", "in", new String[]{"0", "1", "3"});
        int count = 0;
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,invoice_type,invoice_code,invoice_no,electronic_no,invoice_date", filter.toArray())) {
            JSONObject param = lqQueryParam(invoice);
            // Rows whose type has no Lq mapping or that lack an invoice date are skipped and not
            // counted. kprq takes the yyyyMMdd form, such as 20240301.
            if (StringUtils.isEmpty(param.getString("fplx")) || invoice.getDate("invoice_date") == null) {
                continue;
            }
            param.put("kprq", DateUtils.format(invoice.getDate("invoice_date"), "yyyyMMdd"));
            param.put("nsrsbh", taxNo);
            JSONObject result = sendLq(param);
            // Only successful replies update the invoice and the count. A failed reply leaves that
            // invoice unchanged, and the loop goes on.
            if (ResultContant.isSuccess(result)) {
                updateLqInvoice(result.getJSONObject(ResultContant.DATA), orgId, invoice.get("id"));
                count++;
            }
        }
        return count;
    }

    /**
     * 乐企发票状态查询（FPZTXXCX）的参数：发票代码、号码与乐企的发票类型 fplx，乐企不支持的类型时 fplx 为空
     */
    public static JSONObject lqQueryParam(DynamicObject object) {
        // invoice_type may hold a reference or a raw id, and this reduces it to a long before the
        // enum lookups.
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
        JSONObject param = new JSONObject();
        String invoiceCode = object.getString("invoice_code");
        if (StringUtils.isNotEmpty(invoiceCode)) {
            param.put("fpdm", invoiceCode);
        }
        param.put("fphm", object.get("invoice_no"));
        String electronicNo = object.getString("electronic_no");
        // 乐企的发票类型特殊处理
        String lqInvoiceType = InputInvoiceTypeEnum.getLqInvoiceType(invoiceType);
        // Only the three paper and motor types swap in the electronic number and drop fpdm. Every
        // other type keeps its code and number and the type from getLqInvoiceType, even when an
        // electronic number exists.
        if (StringUtils.isNotEmpty(electronicNo)) {
            // 有票据号码的取票据号码
            if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
                // 类型是 85
                lqInvoiceType = "85";
                param.put("fphm", electronicNo);
                param.remove("fpdm");
            } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
                // 类型是 86
                lqInvoiceType = "86";
                param.put("fphm", electronicNo);
                param.remove("fpdm");
            } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                // 类型是 87
                lqInvoiceType = "87";
                param.put("fphm", electronicNo);
                param.remove("fpdm");
            }
        }
        // fplx may be empty here for unsupported types. updateLqSelected checks for that before
        // sending.
        param.put("fplx", lqInvoiceType);
        param.put("api_type", "FPZTXXCX");
        return param;
    }

    /** 经乐企平台发送请求 */
    public static JSONObject sendLq(JSONObject paramJson) {
        // 有测试用的返回数据时直接使用
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", paramJson.getString("api_type"));
        // A stored test reply keyed by "Lq-" plus api_type short-circuits the platform call.
        // Callers then get the parsed reply exactly as if the gateway had answered.
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }
        // The request is dispatched to the bdm InvoiceCollectionService send method as its single
        // argument, and the reply is cast to a JSONObject.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "InvoiceCollectionService", "send",
                new Object[]{paramJson});
    }

    /** 乐企返回的发票状态（fpzt、hzsdbs）、风险（ycpzzt）、用途（fpyt）换算后写回发票 */
    public static void updateLqInvoice(JSONObject invoiceJson, Long orgId, Object id) {
        // 要更新的发票状态
        String invoiceStatus = LqConvertUtil.getInvoiceStatus(invoiceJson.getString("fpzt"), invoiceJson.getString("hzsdbs"));
        // 要更新的发票风险等级
        String riskLevel = LqConvertUtil.getRiskLevel(invoiceJson.getString("ycpzzt"));
        // The converted values are written back into the same reply object, which then carries
        // them to updateInvoiceStatus.
        invoiceJson.put("invoiceStatus", invoiceStatus);
        invoiceJson.put("invoiceRiskLevel", riskLevel);
        String fpyt = invoiceJson.getString("fpyt");
        // 发票统计要更新的状态
        String deductionPurpose = LqConvertUtil.getDeductionPurpose(fpyt);
        // fpyt 4 gives flag 2 (not deducted, confirmed). Any other fpyt that maps to a non-empty
        // purpose gives 1, and an unmapped fpyt leaves 0. For example, a reply with fpyt 4 stores
        // authenticate_flag 2.
        String authenticateFlag = "0";
        if ("4".equals(fpyt)) {
            // 不抵扣
            authenticateFlag = "2";
        } else if (StringUtils.isNotEmpty(deductionPurpose)) {
            // 抵扣
            authenticateFlag = "1";
        }
        invoiceJson.put("deductionPurpose", deductionPurpose);
        invoiceJson.put("authenticateFlag", authenticateFlag);
        updateInvoiceStatus(invoiceJson, orgId, id);
    }

    /** 乐企返回的发票状态、风险等级、抵扣用途、勾选状态写回发票 */
    public static void updateInvoiceStatus(JSONObject invoiceJson, Long orgId, Object id) {
        // An id that no longer loads is skipped without error.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(id, "rim_invoice");
        if (invoice == null) {
            return;
        }
        invoice.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        invoice.set("risk_level", invoiceJson.getString("invoiceRiskLevel"));
        invoice.set("deduction_purpose", invoiceJson.getString("deductionPurpose"));
        invoice.set("authenticate_flag", invoiceJson.getString("authenticateFlag"));
        // modifytime is stamped on every write, even when the returned values equal the stored
        // ones.
        invoice.set("modifytime", new Date());
        InvoiceSaveService.saveDeduction(new DynamicObject[]{invoice});
    }

    /** 统计表一页：表头（名称、税号、属期、更新时间）与按发票类型的行 */
    public static void createStatisticsSheet(XSSFWorkbook wb, String sheetName, Date updateTime, String orgName, String taxNo, String taxPeriod, JSONArray tjxx) {
        Sheet sheet = wb.createSheet(sheetName);
        // Row 0 holds the header values and row 1 the column titles, and data rows start at row 2.
        // Null header values become "" and null counts or amounts become "0".
        Row head = sheet.createRow(0);
        head.createCell(0).setCellValue(orgName == null ? "" : orgName);
        head.createCell(1).setCellValue(taxNo == null ? "" : taxNo);
        head.createCell(2).setCellValue(taxPeriod == null ? "" : taxPeriod);
        head.createCell(3).setCellValue(updateTime == null ? "" : DateUtils.format(updateTime, DateUtils.YYYY_MM_DD_HH_MM_SS));
        String[] titles = {ResManager.loadKDString("发票类型", "DeductStatisticsService_0", "imc-rim-common"),
                ResManager.loadKDString("抵扣份数", "DeductStatisticsService_1", "imc-rim-common"),
                ResManager.loadKDString("抵扣金额", "DeductStatisticsService_2", "imc-rim-common"),
                ResManager.loadKDString("抵扣有效税额", "DeductStatisticsService_3", "imc-rim-common"),
                ResManager.loadKDString("不抵扣份数", "DeductStatisticsService_4", "imc-rim-common"),
                ResManager.loadKDString("不抵扣金额", "DeductStatisticsService_5", "imc-rim-common"),
                ResManager.loadKDString("不抵扣有效税额", "DeductStatisticsService_6", "imc-rim-common")};
        String[] keys = {"invoiceType", "deductibleNum", "deductibleAmount", "deductibleTax", "unDeductibleNum", "unDeductibleAmount", "unDeductibleTax"};
        Row title = sheet.createRow(1);
        for (int i = 0; i < titles.length; i++) {
            title.createCell(i).setCellValue(titles[i]);
        }
        for (int r = 0; r < tjxx.size(); r++) {
            JSONObject item = tjxx.getJSONObject(r);
            Row row = sheet.createRow(r + 2);
            // The aws code is mapped back to an invoice type for its display name. A code the enum
            // does not know is printed as it stands.
            InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(item.getString("invoiceType")));
            row.createCell(0).setCellValue(type == null ? item.getString("invoiceType") : type.getName());
            for (int i = 1; i < keys.length; i++) {
                row.createCell(i).setCellValue(item.getString(keys[i]) == null ? "0" : item.getString(keys[i]));
            }
        }
    }

    /** 统计表与发票清单导出为 Excel，data 为下载地址 */
    public static JSONObject exportData(DynamicObjectCollection entryEntity, JSONObject queryJson, Long orgId, String taxNo, String companyName,
                                        Date updateTime, String title, String taxPeriod) {
        // A tjxx array in the query result wins. Otherwise the rows are rebuilt from the form's
        // entry rows under the same seven keys that createStatisticsSheet reads.
        JSONArray tjxx = queryJson.getJSONArray("tjxx");
        if (tjxx == null) {
            tjxx = new JSONArray();
            for (DynamicObject row : entryEntity) {
                tjxx.add(new JSONObject().fluentPut("invoiceType", row.getString("c_deduct_invoice_type")).fluentPut("deductibleNum", row.get("c_deduct_num"))
                        .fluentPut("deductibleAmount", row.get("c_deduct_invoice_amount")).fluentPut("deductibleTax", row.get("c_deducteffectiveamount"))
                        .fluentPut("unDeductibleNum", row.get("c_undeduct_num")).fluentPut("unDeductibleAmount", row.get("c_undeduct_invoice_amount"))
                        .fluentPut("unDeductibleTax", row.get("c_undeducteffectiveamount")));
            }
        }
        // try-with-resources closes the workbook and the buffer whether writing succeeds or
        // throws.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            createStatisticsSheet(wb, title, updateTime, companyName, taxNo, taxPeriod, tjxx);
            Sheet sheet = wb.createSheet(ResManager.loadKDString("发票明细", "DeductStatisticsService_7", "imc-rim-common"));
            // The detail sheet uses the raw JSON key names as its column titles.
            String[] keys = {"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "salerName", "invoiceAmount", "totalTaxAmount", "effectiveTaxAmount", "deductionPurpose"};
            Row head = sheet.createRow(0);
            for (int i = 0; i < keys.length; i++) {
                head.createCell(i).setCellValue(keys[i]);
            }
            // When data is missing or not an array, the detail sheet gets only its title row.
            JSONArray invoices = queryJson.get(ResultContant.DATA) instanceof JSONArray ? queryJson.getJSONArray(ResultContant.DATA) : new JSONArray();
            for (int r = 0; r < invoices.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < keys.length; i++) {
                    String value = invoices.getJSONObject(r).getString(keys[i]);
                    row.createCell(i).setCellValue(value == null ? "" : value);
                }
            }
            wb.write(out);
            // The file is named from title plus period, so a title "统计表" and period 202403 give
            // "统计表202403.xlsx".
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(title + taxPeriod + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
            return new JSONObject().fluentPut(ResultContant.ERRCODE, ErrorType.SUCCESS.getCode()).fluentPut(ResultContant.DESCRIPTION, "").fluentPut(ResultContant.DATA, url);
        } catch (IOException e) {
            // On an IOException the reply carries errcode 9999 and the exception message instead
            // of a URL.
            return new JSONObject().fluentPut(ResultContant.ERRCODE, "9999").fluentPut(ResultContant.DESCRIPTION, e.getMessage());
        }
    }
}
