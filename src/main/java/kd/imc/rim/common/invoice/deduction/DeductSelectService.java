/*
 * Records the outcome of selecting, or cancelling the selection of, invoices with the tax bureau.
 * batchSelectInvoices sends the request through a DeductService. When the reply lists per-invoice
 * success and fail arrays, it calls updateInvoiceStatus; when it does not, it calls
 * insertSelectAccount. finishAsyncSelect applies the same kind of update later for an asynchronous
 * request, working from the stored log. All paths use updateInvoices for rim_invoice changes,
 * toAccounts for detail rows and logParam for the log header, which SelectAccountService persists.
 */
package kd.imc.rim.common.invoice.deduction;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 勾选结果落地：按税局的勾选结果更新发票（rim_invoice）的勾选状态，并记勾选日志与明细
 */
public class DeductSelectService {

    /**
     * 税局返回了逐张结果 {success, fail}：成功的发票更新勾选状态，日志记为处理完成，失败原因记入 message 与日志
     */
    public void updateInvoiceStatus(JSONObject reqObject, JSONObject resultData, String batchNo, StringBuilder message, String selectType) {
        // Both arrays must be present; batchSelectInvoices checks both keys before calling this
        // method.
        JSONArray success = resultData.getJSONArray("success");
        JSONArray fail = resultData.getJSONArray("fail");
        String mode = reqObject.getString("deductibleMode");
        // Only successful invoices change rim_invoice; failed ones appear only in the detail rows
        // and in the message.
        updateInvoices(reqObject.getString("taxNo"), mode, success);
        for (int i = 0; i < fail.size(); i++) {
            // Each failure appends the number, a full-width colon, the description and a
            // full-width semicolon. Two failures therefore give two such segments one after the
            // other.
            message.append(fail.getJSONObject(i).getString("invoiceNo")).append('：').append(fail.getJSONObject(i).getString("description")).append('；');
        }
        JSONArray accounts = toAccounts(success, mode, null, null);
        accounts.addAll(toAccounts(fail, mode, null, null));
        // handleStatus 1 marks the log as finished. The description stays null unless failure text
        // was gathered, either here or in the message the caller passed in.
        JSONObject logParam = logParam(reqObject, batchNo, selectType, "1", message.length() == 0 ? null : message.toString());
        // The log period is taken from the first successful invoice only; with no successes it
        // stays null.
        logParam.put("taxPeriod", success.isEmpty() ? null : success.getJSONObject(0).getString("taxPeriod"));
        logParam.put("successNum", success.size());
        logParam.put("failNum", fail.size());
        SelectAccountService.saveSelectLogAndAccount(logParam, accounts);
    }

    /**
     * 税局没有逐张结果（失败或异步处理中）：请求的发票都记为同一结果；updateInvoice 时视同全部勾选成功
     */
    public void insertSelectAccount(JSONObject reqObject, String selectResult, String description, String batchNo, String selectType,
                                    String handleStatus, boolean updateInvoice) {
        // No per-invoice result exists here, so toAccounts stamps the same selectResult and
        // description on every requested invoice.
        JSONArray invoices = reqObject.getJSONArray("invoices");
        String mode = reqObject.getString("deductibleMode");
        if (updateInvoice) {
            // When updateInvoice is true, the request's own invoices are treated as successes,
            // using their taxPeriod and effectiveTaxAmount fields.
            updateInvoices(reqObject.getString("taxNo"), mode, invoices);
        }
        SelectAccountService.saveSelectLogAndAccount(logParam(reqObject, batchNo, selectType, handleStatus, description),
                toAccounts(invoices, mode, selectResult, description));
    }

    /**
     * 异步勾选的结果到达：更新发票、明细与日志
     */
    public void finishAsyncSelect(DynamicObject log, JSONObject resultData) {
        JSONArray success = resultData.getJSONArray("success");
        JSONArray fail = resultData.getJSONArray("fail");
        // The mode and tax number are read from the saved log, since this method receives only the
        // log and the reply.
        String mode = log.getString("deductible_mode");
        updateInvoices(log.getString("tax_no"), mode, success);
        JSONArray accounts = toAccounts(success, mode, null, null);
        accounts.addAll(toAccounts(fail, mode, null, null));
        for (int i = 0; i < accounts.size(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            // Detail rows are matched by the log's batch number and the invoice number. An invoice
            // with no stored row is skipped, not created.
            DynamicObject row = BusinessDataServiceHelper.loadSingle("rim_select_account", "select_result,description,tax_period",
                    new QFilter("batch_no", "=", log.getString("batch_no")).and("invoice_no", "=", account.getString("invoice_no")).toArray());
            if (row != null) {
                row.set("select_result", account.getString("select_result"));
                row.set("description", account.getString("description"));
                row.set("tax_period", account.getString("tax_period"));
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        // The log is closed as finished, with both counts set and the raw reply kept in
        // result_json_tag.
        log.set("handle_status", "1");
        log.set("success_num", success.size());
        log.set("fail_num", fail.size());
        log.set("result_json_tag", resultData.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 勾选成功的发票：勾选（deductibleMode 为抵扣用途）记为已勾选，撤销勾选（负数）记为未勾选；返回更新张数
     */
    private int updateInvoices(String taxNo, String deductibleMode, JSONArray invoices) {
        // A null list or an empty mode updates nothing and returns 0.
        if (invoices == null || StringUtils.isEmpty(deductibleMode)) {
            return 0;
        }
        // A mode starting with a minus sign means cancellation. For example, -1 resets the flag to
        // 0 and clears the purpose, the non-deductible type, the period and the select time.
        boolean cancel = deductibleMode.startsWith("-");
        int count = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            QFilter filter = new QFilter("invoice_no", "=", item.getString("invoiceNo")).and("buyer_tax_no", "=", taxNo);
            // The code is added to the filter only when present, so items without a code match on
            // number and buyer tax number alone.
            if (StringUtils.isNotEmpty(item.getString("invoiceCode"))) {
                filter.and("invoice_code", "=", item.getString("invoiceCode"));
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "serial_no,invoice_type,authenticate_flag,effective_tax_amount,deduction_purpose,not_deductible_type,tax_period,select_time", filter.toArray());
            // Invoices not found locally are skipped and not counted.
            if (invoice == null) {
                continue;
            }
            invoice.set("authenticate_flag", cancel ? "0" : "1");
            // 税局的不抵扣勾选方式 4 即不抵扣用途 2
            invoice.set("deduction_purpose", cancel ? "" : "4".equals(deductibleMode) ? "2" : deductibleMode);
            invoice.set("not_deductible_type", cancel ? "" : item.getString("notDeductibleType"));
            invoice.set("tax_period", cancel ? null : DateUtils.stringToDate(item.getString("taxPeriod"), "yyyyMM"));
            invoice.set("select_time", cancel ? null : new Date());
            // The effective tax amount is overwritten only on selection and only when one is
            // supplied; cancellation keeps the stored amount.
            BigDecimal effective = item.getBigDecimal("effectiveTaxAmount");
            if (!cancel && effective != null) {
                invoice.set("effective_tax_amount", effective);
            }
            // Each invoice is saved before the next one is loaded, and is counted after its save.
            InvoiceSaveService.saveDeduction(new DynamicObject[]{invoice});
            count++;
        }
        return count;
    }

    private static JSONObject logParam(JSONObject reqObject, String batchNo, String selectType, String handleStatus, String description) {
        JSONObject logParam = new JSONObject();
        // The log header copies every request field except the invoice list, then sets batch
        // number, select type, handle status and description over any copied values.
        logParam.putAll(reqObject);
        logParam.remove("invoices");
        logParam.put("batchNo", batchNo);
        logParam.put("selectType", selectType);
        logParam.put("handleStatus", handleStatus);
        logParam.put("description", description);
        // A request may carry the operation as selectOperationType; that value fills
        // selectOperaType only when selectOperaType is empty.
        if (StringUtils.isEmpty(logParam.getString("selectOperaType"))) {
            logParam.put("selectOperaType", reqObject.getString("selectOperationType"));
        }
        return logParam;
    }

    /**
     * Maps camelCase result fields to the detail columns. A non-null selectResult or description
     * overrides each item's own value, which is how insertSelectAccount gives every row one
     * result. A null list yields an empty array.
     */
    private static JSONArray toAccounts(JSONArray invoices, String mode, String selectResult, String description) {
        JSONArray accounts = new JSONArray();
        if (invoices == null) {
            return accounts;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            JSONObject account = new JSONObject();
            account.put("serial_no", item.getString("serialNo"));
            account.put("invoice_code", item.getString("invoiceCode"));
            account.put("invoice_no", item.getString("invoiceNo"));
            account.put("invoice_type", item.getString("invoiceType"));
            account.put("invoice_date", item.getString("invoiceDate"));
            account.put("deductible_mode", mode);
            account.put("effective_tax_amount", item.getBigDecimal("effectiveTaxAmount"));
            account.put("tax_period", item.getString("taxPeriod"));
            account.put("select_result", selectResult != null ? selectResult : item.getString("selectResult"));
            account.put("description", description != null ? description : item.getString("description"));
            accounts.add(account);
        }
        return accounts;
    }

    /**
     * 向税局勾选（撤销勾选）config 的发票 {taxNo, orgId, deductibleMode, invoices}，按逐张结果更新发票与日志；
     * config 已带失败 errcode（如登录失败）时不请求，全部记为失败
     *
     * @return {errcode, description, successNum, failNum, message}
     */
    public JSONObject batchSelectInvoices(JSONObject config) {
        JSONArray invoices = config.getJSONArray("invoices");
        // total is the number of requested invoices, with a null list counting as 0. It sets
        // failNum in every outcome.
        int total = invoices == null ? 0 : invoices.size();
        JSONObject result = new JSONObject();
        String errcode = config.getString("errcode");
        // A non-success errcode supplied by the caller stops the request early: nothing is sent or
        // logged, and all total invoices are reported as failed.
        if (errcode != null && !ErrorType.SUCCESS.getCode().equals(errcode)) {
            result.put("errcode", errcode);
            result.put("description", config.getString("description"));
            result.put("successNum", 0);
            result.put("failNum", total);
            result.put("message", config.getString("description"));
            return result;
        }
        String taxNo = config.getString("taxNo");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        // The request is built as a new map holding config's top-level entries plus a batch number
        // and a request id, so these keys are not added to config.
        JSONObject req = new JSONObject(new java.util.HashMap<>(config));
        req.put("batchNo", batchNo);
        req.put("requestId", UUID.randomUUID());
        // The service is chosen by the deduction type for the tax number. A null service or a null
        // reply takes the failure branch with a default description.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), config.getLong("orgId"));
        JSONObject answer = deductService == null ? null : deductService.gxInvoices(req);
        JSONObject data = answer == null ? null : answer.getJSONObject("data");
        StringBuilder message = new StringBuilder();
        int successNum = 0;
        // Only a data object holding both success and fail counts as a per-invoice reply.
        if (data != null && data.get("success") != null && data.get("fail") != null) {
            updateInvoiceStatus(req, data, batchNo, message, "1");
            successNum = data.getJSONArray("success").size();
            result.put("errcode", ErrorType.SUCCESS.getCode());
        } else {
            String description = answer == null ? ResManager.loadKDString("勾选发票失败", "DeductSelectService_0", "imc-rim-common")
                    : answer.getString("description");
            // Without per-invoice results, every invoice is logged with result 0 and handle status
            // 2. Invoices are left unchanged because updateInvoice is false.
            insertSelectAccount(req, "0", description, batchNo, "1", "2", false);
            message.append(description);
            result.put("errcode", answer == null ? ErrorType.FAIL.getCode() : answer.getString("errcode"));
            result.put("description", description);
        }
        result.put("successNum", successNum);
        // failNum is total minus successes whatever the size of the fail array; for example, 5
        // requested with 3 successes gives 2.
        result.put("failNum", total - successNum);
        result.put("message", message.toString());
        return result;
    }
}
