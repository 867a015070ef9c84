/*
 * Collects invoices by checking them with the tax authority through SimplyCheckService and saving
 * them through the InvoiceSaveService chosen for the invoice type. Saved invoices are read back
 * through FpzsService to build the returned message. checkAndSaveInvoice starts from a full
 * invoice message and records a failed check in rim_invoice_uncheck, while checkInvoice starts
 * from face data only and saves nothing when the check fails. In both, the organisation for the
 * check is org_id from the input or else the current request's organisation, and its tax number
 * comes from TenantUtils. The other methods sign and delete invoices and read a file record or
 * place by invoice data.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票采集：查验后保存
 */
public class InvoiceCollectService {

    /**
     * 需查验的发票先到税局查验：成功时以税局数据存入发票主表；失败时存入发票主表（查验状态 2）与同流水号的未查验发票
     * rim_invoice_uncheck（check_result 为 "[结果码]说明"），重新查验通过时主表随之更新。不需查验的发票直接保存。
     *
     * @param checked 已查验过，不再查验
     * @return {saveFlag, checkStatus（查验通过或无需查验）, data: 发票报文（invoiceType 为收票云类型）}
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoice, boolean checked) {
        JSONObject result = new JSONObject();
        // The incoming type is passed through the type enum and back, and the save service is
        // picked by the result; with no service the reply has saveFlag and checkStatus false and
        // nothing is saved.
        String awsType = InputInvoiceTypeEnum.getAwsType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(awsType);
        result.put("saveFlag", saveService != null);
        result.put("checkStatus", Boolean.FALSE);
        if (saveService == null) {
            return result;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // Checks only when the caller has not already checked and the type requires it; otherwise
        // the invoice is saved as given.
        if (!checked && InputInvoiceTypeEnum.needCheck(invoiceType)) {
            long orgId = BigDecimalUtil.transDecimal(invoice.get("org_id")).longValue();
            orgId = orgId > 0L ? orgId : RequestContext.get().getOrgId();
            String invoiceNo = invoice.getString("invoiceNo");
            String invoiceDate = invoice.getString("invoiceDate");
            // The date loses its dashes, so yyyy-MM-dd becomes yyyyMMdd; a 20-character number is
            // checked against totalAmount, any other length against invoiceAmount.
            CheckParam param = new CheckParam(invoice.getString("invoiceCode"), invoiceNo, invoiceType, invoiceDate == null ? null : invoiceDate.replace("-", ""),
                    invoice.getBigDecimal(invoiceNo != null && invoiceNo.length() == 20 ? "totalAmount" : "invoiceAmount"), invoice.getString("checkCode"), null);
            CheckResult checkResult = SimplyCheckService.checkInvoice(param, orgId, TenantUtils.getTaxNoByOrgId(orgId));
            if (!CheckContant.SUCCESS.equals(checkResult.getErrcode())) {
                // A failed check returns at once with the saveUncheck data and checkStatus false;
                // the invoice is not read back through FpzsService.
                result.put("data", saveUncheck(saveService, invoice, checkResult));
                return result;
            }
            // Authority data overwrites incoming fields with the same keys, then the normalised
            // type and check status 1 are set on top.
            invoice.putAll(checkResult.getData());
            invoice.put("invoiceType", awsType);
            invoice.put("checkStatus", "1");
        }
        String serialNo = saveService.save(invoice).getSerialNo();
        // Uses the first element of the DATA array the query returns for the just-saved serial
        // number.
        JSONObject data = ((JSONArray) new FpzsService().query(Collections.singletonList(serialNo)).get(ResultContant.DATA)).getJSONObject(0);
        // The returned message carries the internal numeric type, not the aws type that was saved.
        data.put("invoiceType", invoiceType);
        result.put("checkStatus", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * Records a failed check against the main invoice and returns a small message with its serial
     * number, main id, type, code, number, check status 2 and the check's error code.
     */
    private static JSONObject saveUncheck(InvoiceSaveService saveService, JSONObject invoice, CheckResult checkResult) {
        Long invoiceType = saveService.getInvoiceType();
        // 已查验通过的发票（主表）不被改为未查验
        DynamicObject main = saveService.getInvoiceDynamicObject(invoice);
        // A main invoice already holding a success status is neither saved nor downgraded; its
        // existing serial number and id are reused.
        if (main == null || !Arrays.asList(CheckContant.getSuccessStatus()).contains(main.getString("check_status"))) {
            invoice.put("checkStatus", "2");
            // The save returns the main id, which is reloaded to read the serial number the save
            // assigned.
            main = BusinessDataServiceHelper.loadSingle(saveService.save(invoice).getMainId(), "rim_invoice", "id,serial_no");
        }
        String serialNo = main.getString("serial_no");
        // One uncheck row per serial number is kept: an existing row is updated with the latest
        // attempt rather than a second one added.
        DynamicObject uncheck = BusinessDataServiceHelper.loadSingle("rim_invoice_uncheck", new QFilter("serial_no", "=", serialNo).toArray());
        if (uncheck == null) {
            uncheck = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
            uncheck.set("serial_no", serialNo);
        }
        uncheck.set("invoice_type", invoiceType);
        uncheck.set("invoice_code", invoice.getString("invoiceCode"));
        uncheck.set("invoice_no", invoice.getString("invoiceNo"));
        uncheck.set("invoice_date", invoice.getString("invoiceDate"));
        uncheck.set("total_amount", invoice.getBigDecimal("totalAmount"));
        uncheck.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
        uncheck.set("check_code", invoice.getString("checkCode"));
        uncheck.set("check_status", "2");
        uncheck.set("check_result", "[" + checkResult.getErrcode() + "]" + checkResult.getDescription());
        uncheck.set("delete", "1");
        SaveServiceHelper.save(new DynamicObject[] {uncheck});
        JSONObject data = new JSONObject();
        data.put("serialNo", serialNo);
        data.put("mainId", main.getPkValue());
        data.put("invoiceType", invoiceType);
        data.put("invoiceCode", invoice.getString("invoiceCode"));
        data.put("invoiceNo", invoice.getString("invoiceNo"));
        data.put("checkStatus", "2");
        data.put(ResultContant.ERRCODE, checkResult.getErrcode());
        return data;
    }

    /**
     * 签收发票：发票主表的原件状态改为 originalState（1 已签收）
     */
    public boolean signInvoice(List<String> serialNos, String originalState) {
        // Null or empty input returns false without touching the database.
        if (serialNos == null || serialNos.isEmpty()) {
            return false;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,original_state,modifytime", new QFilter("serial_no", "in", serialNos).toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("original_state", originalState);
            invoice.set("modifytime", new java.util.Date());
        }
        SaveServiceHelper.save(invoices);
        // True when at least one invoice matched; unknown serial numbers are ignored without
        // error.
        return invoices.length > 0;
    }

    /**
     * 按票面要素到税局查验，成功时以税局数据保存发票（带上业务参数 businessParam）
     *
     * @param invoiceDate yyyyMMdd 或 yyyy-MM-dd
     * @return {errcode, description, mainId, data: 发票报文（invoiceType 为收票云类型）}
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, java.math.BigDecimal amount,
            String checkCode, JSONObject businessParam) {
        // businessParam may be null, in which case the request's organisation is used.
        long orgId = BigDecimalUtil.transDecimal(businessParam == null ? null : businessParam.get("org_id")).longValue();
        orgId = orgId > 0L ? orgId : RequestContext.get().getOrgId();
        // 未给类型（全电发票）时按代码、号码判断
        invoiceType = invoiceType != null ? invoiceType : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo));
        CheckParam param = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate == null ? null : invoiceDate.replace("-", ""), amount,
                checkCode, null);
        CheckResult checkResult = SimplyCheckService.checkInvoice(param, orgId, TenantUtils.getTaxNoByOrgId(orgId));
        JSONObject result = new JSONObject();
        result.put(ResultContant.ERRCODE, checkResult.getErrcode());
        result.put(ResultContant.DESCRIPTION, checkResult.getDescription());
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(awsType);
        // The check has already run; an unsupported type still turns the result into a failure so
        // that nothing is saved.
        if (saveService == null) {
            result.put(ResultContant.ERRCODE, kd.imc.rim.common.constant.ErrorType.FAIL.getCode());
            result.put(ResultContant.DESCRIPTION, kd.bos.dataentity.resource.ResManager.loadKDString("不支持的发票类型", "InvoiceCollectService_0", "imc-rim-common"));
        }
        if (!CheckContant.SUCCESS.equals(result.getString(ResultContant.ERRCODE))) {
            return result;
        }
        JSONObject invoice = new JSONObject();
        invoice.putAll(checkResult.getData());
        if (businessParam != null) {
            // Business parameters are merged after the authority data, so their keys win over
            // same-named check fields; invoiceType and checkStatus are set last and cannot be
            // overridden by them.
            invoice.putAll(businessParam);
        }
        invoice.put("invoiceType", awsType);
        invoice.put("checkStatus", "1");
        kd.imc.rim.common.invoice.save.InvoiceSaveResult saved = saveService.save(invoice);
        JSONObject data = ((JSONArray) new FpzsService().query(Collections.singletonList(saved.getSerialNo())).get(ResultContant.DATA)).getJSONObject(0);
        data.put("invoiceType", invoiceType);
        // The saved main id is returned next to the read-back message.
        result.put("mainId", saved.getMainId());
        result.put("data", data);
        return result;
    }

    /**
     * 页面传入的自定义字段（参数 customFields），无时为 null
     */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> addCustomField(kd.bos.form.plugin.AbstractFormPlugin plugin) {
        Object fields = plugin.getView().getFormShowParameter().getCustomParams().get("customFields");
        // A missing key or any value that is not a Map gives null.
        return fields instanceof java.util.Map ? (java.util.Map<String, Object>) fields : null;
    }

    /**
     * 删除发票（主表与类型明细，或未查验发票）；已被单据使用时不删，返回 false
     */
    /**
     * 发票（流水号）的文件记录 rim_invoice_file，无时为 null
     */
    public DynamicObject getFileBySerial(String serialNo) {
        // Only the serial number, the URL fields and the file hash are loaded, so other fields of
        // the row are unavailable on the returned object.
        return BusinessDataServiceHelper.loadSingle("rim_invoice_file", "serial_no,snapshot_url,pdf_url,ofd_url,image_url,file_hash",
                new QFilter("serial_no", "=", serialNo).toArray());
    }

    public boolean delInvoice(String serialNo) {
        // A blank serial number is refused without calling the deletion service.
        if (StringUtils.isBlank(serialNo)) {
            return false;
        }
        java.util.Map<String, Object> result = new FpzsService().deleteInvoice(Collections.singletonList(serialNo));
        // Success means the service's errcode equals the success code; only then is the matching
        // uncheck row removed, so a refused deletion leaves both records in place.
        boolean deleted = kd.imc.rim.common.constant.ErrorType.SUCCESS.getCode().equals(result.get(ResultContant.ERRCODE));
        if (deleted) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("rim_invoice_uncheck", new QFilter("serial_no", "=", serialNo).toArray());
        }
        return deleted;
    }

    /**
     * 开票地：纸质发票代码第 2 至 5 位为行政区划，写入 place
     */
    public void convertPlace(JSONObject invoice) {
        String code = invoice.getString("invoiceCode");
        // Only 10- or 12-character codes are used; "044001900111" gives "4400", and any other
        // length leaves place unchanged.
        if (code != null && (code.length() == 10 || code.length() == 12)) {
            invoice.put("place", code.substring(1, 5));
        }
    }
}
