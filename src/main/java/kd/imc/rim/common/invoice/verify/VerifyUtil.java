/*
 * Loads invoices and builds their JSON messages for import into bills, optionally running
 * compliance checks through FpzsService, and updates stored rows afterwards. verifyBySerialNos and
 * the verify branch of the four-argument verifyByMainIds go through FpzsService and then
 * addCheckResult, which adds the recorded check result for invoices whose checkStatus is "2". The
 * three-argument verifyByMainIds without verify reads main rows directly. The other methods load
 * main and type-detail rows by serial number, or mark rows as kept by setting delete to "1". All
 * members are static.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票的合规校验
 */
public class VerifyUtil {

    private VerifyUtil() {
    }

    /**
     * 发票主表 main 与类型明细 detail；发票不存在时为空
     */
    public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        // The map is empty when no main row exists, and detail is put even when the type table has
        // no row, so it may map to null.
        Map<String, DynamicObject> map = new HashMap<>(4);
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", filter.toArray());
        if (main != null) {
            map.put("main", main);
            // The detail table is chosen from the main row's invoice type, and the same
            // serial-number filter finds the row there.
            map.put("detail", BusinessDataServiceHelper.loadSingle(InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type")), filter.toArray()));
        }
        return map;
    }

    /**
     * 按发票主表 id 做合规校验（购方为发票组织或 companyInfo 中的公司），结果 {data: 发票报文带 verifyResult、errorLevel}
     *
     * @param uncheckIds 未查验发票的主表 id（不做合规校验）；查验未通过的发票带校验项 check_status（未查验发票的查验结果）
     */
    public static Map<String, Object> noVerify(List<Long> mainIds, List<Long> uncheckIds, JSONArray companyInfo) {
        JSONArray data = new JSONArray();
        // Each found invoice gets its own queryVerify call, and each call carries that invoice's
        // organisation as orgId.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,org", new QFilter("id", "in", mainIds).toArray())) {
            Map<String, Object> param = new HashMap<>(4);
            List<String> serialNos = new ArrayList<>(1);
            serialNos.add(invoice.getString("serial_no"));
            param.put("serialNos", serialNos);
            param.put("orgId", invoice.getLong("org"));
            param.put("companyInfo", companyInfo);
            for (Object verified : (JSONArray) new FpzsService().queryVerify(param).get(ResultContant.DATA)) {
                data.add((JSONObject) verified);
            }
        }
        // 未查验发票（主表 id）不做合规校验
        List<String> serialNos = new ArrayList<>(8);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", uncheckIds).toArray())) {
            serialNos.add(invoice.getString("serial_no"));
        }
        // These messages come straight from query with no compliance step, and they are appended
        // after the verified ones.
        data.addAll((JSONArray) new FpzsService().query(serialNos).get(ResultContant.DATA));
        // addCheckResult runs over both groups, so any invoice with checkStatus "2" gets its check
        // result added.
        addCheckResult(data);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 查验未通过（check_status 2）的发票：其未查验发票的查验结果记为校验项 check_status，errorLevel 1
     */
    private static void addCheckResult(JSONArray data) {
        // Messages are keyed by serial number, so if two share one, only the last receives the
        // item.
        Map<String, JSONObject> unchecked = new HashMap<>(8);
        for (int i = 0; i < data.size(); i++) {
            if ("2".equals(data.getJSONObject(i).getString("checkStatus"))) {
                unchecked.put(data.getJSONObject(i).getString("serialNo"), data.getJSONObject(i));
            }
        }
        for (DynamicObject uncheck : QueryServiceHelper.query("rim_invoice_uncheck", "serial_no,check_result",
                new QFilter("serial_no", "in", unchecked.keySet()).toArray())) {
            JSONObject item = new JSONObject();
            item.put("configType", "check_status");
            item.put("config", "0");
            item.put("msg", uncheck.getString("check_result"));
            JSONObject invoice = unchecked.get(uncheck.getString("serial_no"));
            JSONArray verifyResult = invoice.getJSONArray("verifyResult") == null ? new JSONArray() : invoice.getJSONArray("verifyResult");
            verifyResult.add(item);
            invoice.put("verifyResult", verifyResult);
            // The item carries config "0", and errorLevel is set to "1", overwriting any earlier
            // level.
            invoice.put("errorLevel", "1");
        }
    }

    /**
     * 按发票主表 id 查询发票报文，verify 时做合规校验（购方为 customParam 的 buyer_tax_no、buyer_name 所列公司）
     *
     * @param uncheckIds 未查验发票的 id（不做合规校验）
     */
    public static JSONArray verifyByMainIds(Map<String, Object> customParams, List<Long> mainIds, List<Long> uncheckIds, boolean verify) {
        JSONObject customParam = new JSONObject(customParams);
        // Without verify, the messages are returned as query gives them, and uncheckIds and buyer
        // data are not read.
        if (!verify) {
            List<String> serialNos = new ArrayList<>(mainIds.size());
            for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", mainIds).toArray())) {
                serialNos.add(invoice.getString("serial_no"));
            }
            return (JSONArray) new FpzsService().query(serialNos).get(ResultContant.DATA);
        }
        JSONArray companyInfo = new JSONArray();
        JSONArray taxNos = customParam.getJSONArray("buyer_tax_no");
        JSONArray names = customParam.getJSONArray("buyer_name");
        // Tax numbers and names are parallel arrays matched by index: null tax numbers are skipped
        // and missing names become null. Example: taxNos ["T1", null, "T3"] with names ["N1"] give
        // [{T1, N1}, {T3, null}].
        for (int i = 0; taxNos != null && i < taxNos.size(); i++) {
            if (taxNos.getString(i) != null) {
                JSONObject company = new JSONObject();
                company.put("taxNo", taxNos.getString(i));
                company.put("name", names == null || names.size() <= i ? null : names.getString(i));
                companyInfo.add(company);
            }
        }
        return (JSONArray) noVerify(mainIds, uncheckIds, companyInfo).get(ResultContant.DATA);
    }

    /** 校验结果：无问题 */
    private static final String LEVEL_PASS = "3";

    /**
     * 按流水号查询发票报文（驼峰字段，带全票面快照 snapshotUrl、有原文件时其路径 localUrl），verify 时做合规校验：
     * 购方税号须为 customParam 的 buyer_tax_no 之一（未传时不校验），不一致为 errorLevel 1
     */
    public static JSONArray verifyBySerialNos(Map<String, Object> customParam, List<String> serialNos, boolean verify) {
        JSONArray data = (JSONArray) new FpzsService().query(serialNos).get(ResultContant.DATA);
        Map<String, String> snapshots = new HashMap<>(8);
        Map<String, String> localUrls = new HashMap<>(8);
        // If several file rows share a serial number, the last one read supplies both paths.
        for (DynamicObject file : QueryServiceHelper.query("rim_invoice_file", "serial_no,snapshot_url,file_url", new QFilter("serial_no", "in", serialNos).toArray())) {
            snapshots.put(file.getString("serial_no"), file.getString("snapshot_url"));
            localUrls.put(file.getString("serial_no"), file.getString("file_url"));
        }
        // buyer_tax_no must be a List here, and the check is skipped when it is absent or empty.
        List<?> taxNos = customParam == null ? null : (List<?>) customParam.get("buyer_tax_no");
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            String snapshotUrl = snapshots.get(invoice.getString("serialNo"));
            // snapshotUrl is always present, "" when there is no file row, while localUrl is only
            // added when non-empty.
            invoice.put("snapshotUrl", snapshotUrl == null ? "" : snapshotUrl);
            if (StringUtils.isNotEmpty(localUrls.get(invoice.getString("serialNo")))) {
                invoice.put("localUrl", localUrls.get(invoice.getString("serialNo")));
            }
            JSONArray verifyResult = new JSONArray();
            String buyerTaxNo = invoice.getString("buyerTaxNo");
            // contains compares with equals, so list elements must be strings. Example:
            // buyer_tax_no ["X"] and buyerTaxNo "Y" add one config "1" item and errorLevel "1".
            if (verify && taxNos != null && !taxNos.isEmpty() && !taxNos.contains(buyerTaxNo)) {
                JSONObject item = new JSONObject();
                item.put("config", "1");
                item.put("msg", String.format(kd.bos.dataentity.resource.ResManager.loadKDString("购方税号%1$s与公司不一致", "VerifyUtil_0", "imc-rim-common"), buyerTaxNo));
                verifyResult.add(item);
            }
            // verifyResult is replaced with a fresh array, so any items from FpzsService are
            // dropped before addCheckResult appends its own.
            invoice.put("verifyResult", verifyResult);
            invoice.put("errorLevel", verifyResult.isEmpty() ? LEVEL_PASS : "1");
        }
        addCheckResult(data);
        return data;
    }

    /**
     * 按发票主表 id 查询发票主表数据（表字段），不做合规校验时均为通过（errorLevel 3）；verify 时见四个参数的 verifyByMainIds
     */
    public static JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> mainIds, boolean verify) {
        if (verify) {
            // 合规校验时为发票报文（驼峰字段），同 verifyByMainIds(customParam, mainIds, null, true)
            return verifyByMainIds(customParam, mainIds, null, true);
        }
        JSONArray data = new JSONArray();
        // Reads whole main rows with table field names, unlike the camel-case messages of the
        // verify branch.
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", null, new QFilter("id", "in", mainIds).toArray())) {
            JSONObject json = new JSONObject(DynamicObjectUtil.dynamicObjectToMap(invoice));
            // invoice_type is set explicitly to the type's long value after the map conversion.
            json.put("invoice_type", invoice.getLong("invoice_type"));
            // Every row counts as passed with empty results, since nothing is checked.
            json.put("errorLevel", LEVEL_PASS);
            json.put("verifyResult", new JSONArray());
            json.put("validateMessage", "");
            data.add(json);
        }
        return data;
    }

    /**
     * 发票导入单据后更新状态：keep 时发票转为正式（delete 1）并记入收票用户 rimUser
     *
     * @param level 校验结果级别
     */
    public static void updateDataStatus(String level, String serialNo, Long invoiceType, Boolean keep, Long rimUser) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", new QFilter("serial_no", "=", serialNo).toArray());
        // Nothing is saved unless the row exists and keep is exactly TRUE, so a null keep counts
        // as false.
        if (invoice == null || !Boolean.TRUE.equals(keep)) {
            return;
        }
        invoice.set("delete", "1");
        invoice.set("modifytime", new java.util.Date());
        // A collector entry is added only for a positive rimUser not already listed, which keeps
        // one entry per user across repeated calls. collect_user is the current request's user.
        if (rimUser != null && rimUser > 0L && invoice.getDynamicObjectCollection("collect_user_entry").stream().noneMatch(r -> rimUser.equals(r.getLong("rim_user")))) {
            DynamicObject row = invoice.getDynamicObjectCollection("collect_user_entry").addNew();
            row.set("rim_user", rimUser);
            row.set("collect_user", BusinessDataServiceHelper.loadSingle(kd.bos.context.RequestContext.get().getCurrUserId(), "bos_user"));
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }

    /**
     * 未查验发票（rim_invoice_uncheck 的一行）main 与其文件 file（rim_invoice_file，无时不放）
     */
    public static Map<String, DynamicObject> getUncheckDetail(DynamicObject uncheck) {
        Map<String, DynamicObject> map = new HashMap<>(2);
        map.put("main", uncheck);
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "serial_no,ofd_url,pdf_url,image_url,snapshot_url,xml_url,file_url",
                new QFilter("serial_no", "=", uncheck.getString("serial_no")).toArray());
        if (file != null) {
            map.put("file", file);
        }
        return map;
    }

    /**
     * 发票在该表（如 rim_invoice_uncheck）的数据记为保留（delete 1）
     */
    public static void updateInvoiceDelStatus(String serialNo, String entity) {
        // Every row of the given entity with that serial number is marked, and all are saved in
        // one call, so the entity needs id, delete and serial_no fields.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,delete", new QFilter("serial_no", "=", serialNo).toArray());
        for (DynamicObject row : rows) {
            row.set("delete", "1");
        }
        SaveServiceHelper.save(rows);
    }

    public static void updateDataStatus(String level, String serialNo, Long invoiceType, Boolean keep) {
        // Passing null for rimUser skips the collector entry.
        updateDataStatus(level, serialNo, invoiceType, keep, null);
    }

    public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> serialNos) {
        List<Map<String, DynamicObject>> list = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            Map<String, DynamicObject> data = queryInvoiceDynamicObjectBySerialNo(serialNo);
            // Serial numbers with no main row are dropped, so the list can be shorter than the
            // input while keeping the input order.
            if (data != null && !data.isEmpty()) {
                list.add(data);
            }
        }
        return list;
    }

    public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> mainIds) {
        List<String> serialNos = new ArrayList<>(mainIds.size());
        // Results follow the order the query returns, not necessarily the order of mainIds, and
        // unknown ids are dropped.
        for (DynamicObject main : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", mainIds).toArray())) {
            serialNos.add(main.getString("serial_no"));
        }
        return queryInvoiceDynamicObjectBySerialNos(serialNos);
    }
}
