/*
 * Selects invoices for local pre-selection and marks them. VAT invoices that allow deduction get
 * authenticate_flag 4, transport invoices get transport_deduction 2, and 0 undoes either.
 * queryInvoice lists the candidates grouped by cloud type code, and readyDeductSelect and
 * readyDeductTransport write the flags. readySelectByTypeAndSerialNo chooses between those two
 * writers for a single invoice after checking its current state. recognitionExcel and
 * recognitionReadySelect feed it invoices from an uploaded sheet or a scanned file, and leave a
 * per-row result in a temp-file URL or in the recognition cache.
 */
package kd.imc.rim.common.invoice.deduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 预勾选（本地）：增值税发票的勾选状态记为预勾选（authenticate_flag 4），旅客运输发票记为预抵扣（transport_deduction 2）
 */
public class ReadyDeductSelectSerive {

    /**
     * 预勾选页面的发票：收票日期在 createStart~createEnd、入账日期在 accountStart~accountEnd（为空时不限）、开票日期不晚于 endDate，
     * 未勾选或预勾选（旅客运输：未抵扣或预抵扣）的，按发票云类型编码分组
     */
    public Map<String, List<Map<String, Object>>> queryInvoice(Date endDate, Date createStart, Date createEnd, Date accountStart, Date accountEnd,
                                                              Long orgId, String taxNo, Long taxOrgId, String fields) {
        // Builds one invoice type per DeductEntityEnum value, converted from its cloud code to the
        // local type id, so only the types listed in that enum are queried.
        List<Long> types = new ArrayList<>();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            types.add(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(entityEnum.getCode()));
        }
        QFilter filter = new QFilter("invoice_type", "in", types).and("invoice_date", "<=", endDate);
        // A set orgId wins; the tax organisation is used only when orgId is null.
        filter.and(orgId != null ? new QFilter("org_id", "=", orgId) : new QFilter("tax_org", "=", taxOrgId));
        if (StringUtils.isNotEmpty(taxNo)) {
            filter.and("buyer_tax_no", "=", taxNo);
        }
        // 同待抵扣发票：不显示未查验发票时只列查验通过的
        String showUncheck = RimConfigUtils.getConfig("show_uncheck");
        // A missing setting counts as "0", so unchecked invoices are hidden unless the config
        // holds some other value.
        if (StringUtils.isEmpty(showUncheck) || "0".equals(showUncheck)) {
            filter.and("check_status", "in", CheckContant.getSuccessStatus());
        }
        if (createStart != null) {
            filter.and("createtime", ">=", createStart);
        }
        if (createEnd != null) {
            // The end day is widened by one day with a strict "<", so records created at any time
            // on the end day still match; comparing "<=" with the bare date would drop them.
            filter.and("createtime", "<", DateUtils.addDay(createEnd, 1));
        }
        // The account date range applies only when both ends are given; a single end is ignored.
        if (accountStart != null && accountEnd != null) {
            filter.and("account_date", ">=", accountStart).and("account_date", "<", DateUtils.addDay(accountEnd, 1));
        }
        // The map keeps insertion order, so groups appear in the order their first invoice turns
        // up in the invoice_date sort.
        Map<String, List<Map<String, Object>>> typeInvoiceMap = new LinkedHashMap<>(16);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", fields, filter.toArray(), "invoice_date")) {
            Long invoiceType = invoice.getLong("invoice_type");
            // Deductible types are judged by authenticate_flag, all others by transport_deduction.
            String flag = InputInvoiceTypeEnum.canDeduction(invoiceType) ? invoice.getString("authenticate_flag") : invoice.getString("transport_deduction");
            // Keeps only an empty flag, "0", or the type's own pre-state ("4" for deductible, "2"
            // for transport). For example, a deductible invoice with flag "1" is skipped, while
            // one with "4" stays so it can be undone.
            if (StringUtils.isNotEmpty(flag) && !"0".equals(flag) && !(InputInvoiceTypeEnum.canDeduction(invoiceType) ? "4" : "2").equals(flag)) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(64);
            // Copies every field returned by the query (the caller's fields list) into a plain map
            // keyed by field name.
            for (IDataEntityProperty property : invoice.getDataEntityType().getProperties()) {
                row.put(property.getName(), invoice.get(property.getName()));
            }
            typeInvoiceMap.computeIfAbsent(InputInvoiceTypeEnum.getAwsType(invoiceType), k -> new ArrayList<>()).add(row);
        }
        return typeInvoiceMap;
    }

    /**
     * @param invoices 行 {serial_no, deduction_purpose, not_deductible_type, effective_tax_amount, tax_period, authenticate_flag}
     * @param flag     4 预勾选，0 撤销预勾选
     * @return 更新的张数
     */
    public int readyDeductSelect(JSONArray invoices, String flag, Date taxPeriod, String batchNo) {
        // Counts only rows whose serial number was found and saved.
        int count = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject row = invoices.getJSONObject(i);
            // Each row is loaded and saved on its own, so a failure part way leaves the earlier
            // rows already saved.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "serial_no,invoice_type,authenticate_flag,effective_tax_amount,deduction_purpose,not_deductible_type,tax_period,select_batch_no",
                    new QFilter("serial_no", "=", row.getString("serial_no")).toArray());
            if (invoice == null) {
                continue;
            }
            // Any flag other than "4" is treated as an undo, which clears the purpose, the
            // non-deductible type and the tax period.
            boolean ready = "4".equals(flag);
            invoice.set("authenticate_flag", flag);
            invoice.set("deduction_purpose", ready ? row.getString("deduction_purpose") : "");
            invoice.set("not_deductible_type", ready ? row.getString("not_deductible_type") : "");
            // The row's tax_period is a six-digit year-month string, and it is parsed to a date
            // only when pre-selecting.
            invoice.set("tax_period", ready ? DateUtils.stringToDate(row.getString("tax_period"), "yyyyMM") : null);
            // The effective tax amount is replaced only when pre-selecting with a value given; an
            // undo keeps the stored amount.
            if (ready && row.getBigDecimal("effective_tax_amount") != null) {
                invoice.set("effective_tax_amount", row.getBigDecimal("effective_tax_amount"));
            }
            // The batch number is written on both pre-select and undo, so the last action's batch
            // is what remains.
            invoice.set("select_batch_no", batchNo);
            InvoiceSaveService.saveDeduction(new DynamicObject[]{invoice});
            count++;
        }
        return count;
    }

    /**
     * @param flag 2 预抵扣，0 撤销
     */
    public int readyDeductTransport(List<String> serialNos, String flag, Date taxPeriod, String batchNo) {
        // Returns 0 before any query when there is nothing to update.
        if (serialNos == null || serialNos.isEmpty()) {
            return 0;
        }
        // Loads all serial numbers in one query; numbers with no invoice are absent, so the
        // returned count can be smaller than the list.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "transport_deduction,tax_period,select_batch_no", new QFilter("serial_no", "in", serialNos).toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("transport_deduction", flag);
            // The period is normalised to the first day of its month, and cleared on undo or when
            // no period is given.
            invoice.set("tax_period", "2".equals(flag) && taxPeriod != null ? DateUtils.getFirstDateOfMonth(taxPeriod) : null);
            invoice.set("select_batch_no", batchNo);
        }
        SaveServiceHelper.save(invoices);
        return invoices.length;
    }

    /**
     * 识别结果的发票代码与号码：数电票（20 位号码）没有代码
     */
    public JSONObject getConvertInfo(Long invoiceType, JSONObject invoiceInfo) {
        JSONObject info = new JSONObject();
        String invoiceNo = invoiceInfo.getString("invoiceNo");
        // A 20-character number marks a fully digital invoice, which has no code. A 20-character
        // number yields invoice_code "", while an 8-character or null number keeps invoiceCode.
        boolean electric = invoiceNo != null && invoiceNo.length() == 20;
        info.put("invoice_code", electric ? "" : invoiceInfo.getString("invoiceCode"));
        info.put("invoice_no", invoiceNo);
        return info;
    }

    /**
     * 按序列号预勾选一张发票到 endDate 所在的税款所属期：可勾选抵扣的按抵扣用途预勾选（4），旅客运输的预抵扣（2）
     *
     * @return {desc}，序列号为空或发票不存在时为 null
     */
    public JSONObject readySelectByTypeAndSerialNo(Long invoiceType, String serialNo, Long orgId, Long taxOrgId, Date endDate) {
        if (serialNo == null || serialNo.isEmpty()) {
            return null;
        }
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "serial_no,authenticate_flag,effective_tax_amount",
                new QFilter("serial_no", "=", serialNo).toArray());
        if (invoice == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        // Formatted as yyyyMM because readyDeductSelect parses the row's tax_period with that
        // pattern.
        String period = DateUtils.format(endDate, "yyyyMM");
        // A fresh batch number is made per call, so each invoice selected through here carries its
        // own batch.
        String batchNo = kd.imc.rim.common.utils.UUID.getBatchNo("READY");
        // An empty flag counts as "0", so only a deductible invoice that is not yet selected is
        // pre-selected; one in any other state falls through to the later branches.
        if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "0".equals(StringUtils.isEmpty(invoice.getString("authenticate_flag")) ? "0" : invoice.getString("authenticate_flag"))) {
            JSONObject row = new JSONObject();
            row.put("serial_no", serialNo);
            // Deduction purpose is fixed to "1" on this one-invoice path.
            row.put("deduction_purpose", "1");
            row.put("effective_tax_amount", invoice.getBigDecimal("effective_tax_amount"));
            row.put("tax_period", period);
            JSONArray rows = new JSONArray();
            rows.add(row);
            readyDeductSelect(rows, "4", DateUtils.getFirstDateOfMonth(endDate), batchNo);
            result.put("desc", ResManager.loadKDString("预勾选成功", "ReadyDeductSelectSerive_0", "imc-rim-common"));
        } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            // This branch does not check the current transport_deduction value, so repeating it
            // rewrites flag 2 with a new batch.
            readyDeductTransport(java.util.Collections.singletonList(serialNo), "2", DateUtils.getFirstDateOfMonth(endDate), batchNo);
            result.put("desc", ResManager.loadKDString("预抵扣成功", "ReadyDeductSelectSerive_1", "imc-rim-common"));
        } else {
            result.put("desc", ResManager.loadKDString("发票不可预勾选", "ReadyDeductSelectSerive_2", "imc-rim-common"));
        }
        return result;
    }

    /**
     * Excel 预勾选：模板第一行为表头，之后每行为发票代码、发票号码；找到的发票预勾选到 period 所在的所属期，
     * 结果写在最后一列，结果文件存入临时文件缓存
     *
     * @return {downloadPath}，文件不是模板格式时为空
     */
    public JSONObject recognitionExcel(String url, String fileName, Long org, Long taxOrg, Date period) {
        JSONObject result = new JSONObject();
        // try-with-resources closes the decoded stream, the workbook and the buffer on every exit,
        // including the early return.
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url));
             Workbook workbook = WorkbookFactory.create(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            Row head = sheet.getRow(0);
            // The sheet counts as the template only when the header has at least two cells and the
            // second one contains the localised invoice-number label. Otherwise the result stays
            // empty, with no downloadPath.
            if (head == null || head.getLastCellNum() < 2 || !String.valueOf(head.getCell(1)).contains(ResManager.loadKDString("发票号码", "ReadyDeductSelectSerive_3", "imc-rim-common"))) {
                return result;
            }
            // getLastCellNum is one past the last cell index, so the result column is appended
            // right after the existing ones.
            short last = head.getLastCellNum();
            head.createCell(last).setCellValue(ResManager.loadKDString("预勾选结果", "ReadyDeductSelectSerive_4", "imc-rim-common"));
            // Starts after the header row; getLastRowNum is inclusive, hence "<=".
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                // Rows without a number cell are skipped and get no result cell.
                if (row == null || row.getCell(1) == null) {
                    continue;
                }
                String code = row.getCell(0) == null ? "" : row.getCell(0).toString().trim();
                QFilter filter = new QFilter("invoice_no", "=", row.getCell(1).toString().trim());
                filter.and(orgId(org, taxOrg));
                // A blank code means the number alone, within the organisation, identifies the
                // invoice.
                if (StringUtils.isNotEmpty(code)) {
                    filter.and("invoice_code", "=", code);
                }
                DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "serial_no,invoice_type", filter.toArray());
                // A missing invoice and a null from readySelectByTypeAndSerialNo both end up as
                // "invoice not found" in the sheet.
                JSONObject select = invoice == null ? null : readySelectByTypeAndSerialNo(invoice.getLong("invoice_type"), invoice.getString("serial_no"), org, taxOrg, period);
                row.createCell(last).setCellValue(select == null ? ResManager.loadKDString("发票不存在", "ReadyDeductSelectSerive_5", "imc-rim-common") : select.getString("desc"));
            }
            // The whole workbook, now carrying the result column, is buffered in memory before
            // being stored in the temp-file cache.
            workbook.write(out);
            result.put("downloadPath", CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000));
        } catch (IOException e) {
            // I/O errors are rethrown as a business exception that carries only the message.
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
        return result;
    }

    /**
     * Follows the same rule as queryInvoice: org wins, and taxOrg is used only when org is null.
     */
    private static QFilter orgId(Long org, Long taxOrg) {
        return org != null ? new QFilter("org_id", "=", org) : new QFilter("tax_org", "=", taxOrg);
    }

    /**
     * 扫描仪预勾选：识别扫描的文件，发票查验保存后预勾选到 period 所在的所属期；结果按文件缓存（同发票采集），
     * 页面的文件状态记为 success / fail，供预勾选结果页面读取
     */
    public void recognitionReadySelect(RequestContext ctx, String url, String name, String pageId, Long org, Long taxOrg, Date period) {
        JSONArray fileResult = new JSONArray();
        try {
            // Binds the caller's request context first, so the recognition, check and save
            // services run under it.
            RequestContext.set(ctx);
            RecognitionCheckHelper helper = new RecognitionCheckHelper();
            JSONObject param = new JSONObject();
            param.put("orgId", org);
            InvoiceCollectService collectService = new InvoiceCollectService();
            for (JSONObject invoice : helper.recognitionInvoiceFile(helper.getFormFileEntity(url, name), param)) {
                invoice.put("org_id", org);
                // Checks and saves the recognised invoice; when the save returns data, that data
                // supplies the serial number and type used next.
                JSONObject saved = collectService.checkAndSaveInvoice(invoice, false);
                JSONObject info = saved.getJSONObject("data") == null ? invoice : saved.getJSONObject("data");
                JSONObject one = new JSONObject();
                one.put("invoice_info", info);
                one.put("org_id", org);
                one.put("taxorg_id", taxOrg);
                one.put("tax_period", DateUtils.format(period, "yyyy-MM"));
                // Only an invoice whose checkStatus is exactly Boolean TRUE is pre-selected; any
                // other value, including a missing one, skips the selection.
                JSONObject select = Boolean.TRUE.equals(saved.get("checkStatus"))
                        ? readySelectByTypeAndSerialNo(info.getLong("invoiceType"), info.getString("serialNo"), org, taxOrg, period) : null;
                // A null from the selection, for example no serial number, is also reported as
                // "check failed".
                one.put("errcode", select == null ? "1" : "0000");
                one.put("desc", select == null ? ResManager.loadKDString("发票查验未通过", "ReadyDeductSelectSerive_6", "imc-rim-common") : select.getString("desc"));
                fileResult.add(one);
            }
            RecognitionCheckTask.saveCacheFileResult(url, fileResult);
            // The page status is success when at least one invoice was recognised, whatever each
            // one's result; no invoices gives fail.
            RecognitionCheckTask.saveCacheFile(pageId, url, fileResult.isEmpty() ? "fail" : "success");
        } catch (RuntimeException e) {
            // A runtime error from any step marks the file as failed, and the exception is not
            // rethrown.
            RecognitionCheckTask.saveCacheFile(pageId, url, "fail");
        }
    }
}
