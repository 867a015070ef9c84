package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.message.error.OpenAPIErrorContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.StringUtils;

public class InvoiceImportService {

    private static Log logger = LogFactory.getLog(InvoiceImportService.class);

    /**
     * These are date fields whose hyphens are stripped in formatFiled.
     */
    private final static List<String> FOMATDATEFIELD = Collections.unmodifiableList(Lists.newArrayList("invoiceDate", "selectTime", "authenticateTime", "taxPeriod"));
    /**
     * These are amount fields that become zero when present but null.
     */
    private final static List<String> FOMATAMOUNTFIELD = Collections.unmodifiableList(Lists.newArrayList("airportConstructionFee", "fuelSurcharge", "insurancePremium"));

    public ApiResult invoiceImport(Object reqObject) {
        JSONArray fail = new JSONArray();
        JSONArray success = new JSONArray();
        int failCount = 0;
        int invoiceTotal = 0;
        JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("param:{}", param);


        if (param == null) {
            logger.info("【发票云API】导入全票池失败，传入参数param为空");
            return getErrorResult(ErrorType.PARAM_NULL);
        }

        JSONArray invoices = param.getJSONArray("invoice");
        if (invoices == null) {
            logger.info("【发票云API】导入全票池失败，传入发票为空");
            return getErrorResult(ErrorType.PARAM_NULL);
        }
        // A single call accepts at most 100 invoices, and a larger batch is rejected as a whole.
        if (invoices.size() > 100) {
            logger.info("【发票云API】导入全票池失败，传入发票数量超过100请分批导入");
            return getErrorResult(OpenAPIErrorContant.INVOICECOUNT_OVER);
        }
        List<JSONObject> noNeedCheckInvoiceToDB = Lists.newArrayListWithExpectedSize(invoices.size());
        invoiceTotal = invoices.size();
        for (int i = 0; i < invoiceTotal; i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // getIntValue yields 0 when invoiceIndex is missing, so such invoices are reported
            // under index 0.
            int invoiceIndex = invoice.getIntValue("invoiceIndex");
            try {
                JSONObject convertInvoice = verifyInvoice(invoice);
                if (StringUtils.isNotBlank(convertInvoice.getString("msg"))) {
                    logger.info("【发票云API】导入全票池失败，invoice：{}，msg:{}", JSONObject.toJSONString(invoice), convertInvoice.getString("msg"));
                    fail.add(getFailInfo(invoiceIndex, convertInvoice.getString("msg"), "1"));
                    failCount++;
                } else {
                    // 数据校验
                    String msg = checkStandardRule(convertInvoice);
                    if (StringUtils.isNotBlank(msg)) {
                        logger.info("【发票云API】导入全票池失败，convertInvoice：{}，msg:{}",
                                JSONObject.toJSONString(convertInvoice), msg);
                        fail.add(getFailInfo(invoiceIndex, msg, "1"));
                        failCount++;
                    } else {
                        // checkDeductionFlag reads the type from "invoiceType", not
                        // "invoice_type", so the value has to be copied before checkDetailRule
                        // runs.
                        Long invoiceType = convertInvoice.getLong("invoice_type");
                        convertInvoice.put("invoiceType", invoiceType);
                        String warmTips = checkDetailRule(convertInvoice);
                        if (StringUtils.isNotBlank(warmTips)) {
                            fail.add(getFailInfo(invoiceIndex, warmTips, "1"));
                            failCount++;
                        } else {
                            // The org id is resolved from the raw request fields, not from the
                            // converted invoice.
                            Long orgId = RimApiHelper.getOrgId(invoice.get("orgId"), invoice.getString("orgNumber"), invoice.getString("taxNo"));
                            convertInvoice.put("org_id", orgId);
                            noNeedCheckInvoiceToDB.add(convertInvoice);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("【发票云API】导入全票池失败，格式转换异常：", e);
                fail.add(getFailInfo(invoiceIndex, String.format(ResManager.loadKDString("格式转换异常：%1$s", "InvoiceImportService_85", "imc-rim-formplugin", new Object[0]), e.getMessage()), "1"));
                failCount++;
            }
        }
        // The second pass saves only invoices that passed every check. initRequestData must come
        // before save, and the serial number from save must be stored before saveExpense and
        // saveVoucher, because both read "serial_no".
        for (JSONObject invoice : noNeedCheckInvoiceToDB) {
            int invoiceIndex = invoice.getIntValue("invoiceIndex");
            try {
                logger.info("【发票云API】转换之后的发票数据：{}", JSONObject.toJSONString(invoice));
                ExcelInvoiceSaveService ex = new ExcelInvoiceSaveService(invoice.getLong("invoice_type"));
                // 数据添加
                initRequestData(invoice);
                JSONObject saveInvoice = ex.save(invoice);
                String serialNo = saveInvoice.getString("serialNo");
                invoice.put("serial_no", serialNo);
                saveExpense(invoice);
                saveVoucher(invoice);
                success.add(getSuccessInfo(invoiceIndex, serialNo));
            } catch (Exception e) {
                logger.error("【发票云API】导入全票池失败，入库失败：", e);
                // Level "2" marks a failure during storage, while level "1" marks a validation
                // failure. If saveExpense or saveVoucher throws, ex.save has already run.
                fail.add(getFailInfo(invoiceIndex, String.format(ResManager.loadKDString("入库失败：%1$s", "InvoiceImportService_86", "imc-rim-formplugin", new Object[0]), e.getMessage()), "2"));
                failCount++;
            }
        }
        // The call itself always reports success once the batch is accepted. Each invoice's
        // outcome is listed under fail or success, and invoiceCount is the number sent.
        ApiResult apiResult = successResult();
        JSONObject resultData = new JSONObject();
        resultData.put("fail", fail);
        resultData.put("success", success);
        resultData.put("failCount", failCount);
        resultData.put("invoiceCount", invoiceTotal);
        apiResult.setData(resultData);
        return apiResult;
    }

    private void initRequestData(JSONObject invoice) {
        invoice.put("resoureseAPI", "1");
        // check_status defaults to "4" only when the caller left it empty.
        if(StringUtils.isEmpty(invoice.getString("check_status"))){
            invoice.put("check_status", "4");
        }
    }

    /**
     * The checks run in order: required fields, field formats, per-field values, normalization,
     * expense and voucher rules, then conversion. A non-blank "msg" in the result means failure.
     * Otherwise the converted invoice is returned, and the caller reads keys such as invoice_type
     * from it.
     */
    private JSONObject verifyInvoice(JSONObject invoice) {
        JSONObject result = new JSONObject();
        ApiResult checkResult = InvoiceCheckUtils.checkMust(invoice, false);
        if (checkResult != null) {
            result.put("msg", checkResult.getMessage());
            return result;
        }
        checkResult = InvoiceCheckUtils.checkFieldFormat(invoice);
        if (checkResult != null) {
            result.put("msg", checkResult.getMessage());
            return result;
        }

        // 基础数据校验
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String checkValueResult = checkField(entry.getKey(), entry.getValue(), invoice);
            if (checkValueResult != null) {
                result.clear();
                result.put("msg", checkValueResult);
                return result;
            }
        }
        formatFiled(invoice);

        // 业务数据校验
        JSONArray expenseArr = invoice.getJSONArray("expenseInfo");
        String statusMax = "";
        if (expenseArr != null) {
            StringBuilder allBillNo = new StringBuilder();
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expense = expenseArr.getJSONObject(i);
                String status = expense.getString("status");
                String billNo = expense.getString("billNo");
                // Statuses "30" and "60" require a bill number, and a bill number requires a
                // status.
                if (StringUtils.isNotBlank(status) && ("30".equals(status) || "60".equals(status)) && StringUtils.isBlank(billNo)) {
                    result.put("msg", ResManager.loadKDString("发票业务状态为'审核中','已报销'状态时业务单据号码不允许为空。", "InvoiceImportService_88", "imc-rim-formplugin", new Object[0]));
                    return result;
                }
                if (StringUtils.isNotBlank(billNo) && StringUtils.isBlank(status)) {
                    result.put("msg", ResManager.loadKDString("业务单据号码不为空时，报销状态不允许为空。", "InvoiceImportService_89", "imc-rim-formplugin", new Object[0]));
                    return result;
                }
                // statusMax keeps the numerically largest status: "30" and "65" give "65". A
                // non-numeric status makes parseInt throw, and the caller reports that as a format
                // conversion error.
                if (StringUtils.isNotBlank(status) && (StringUtils.isBlank(statusMax) || Integer.parseInt(status) > Integer.parseInt(statusMax))) {
                    statusMax = status;
                }
                if (StringUtils.isNotBlank(billNo)) {
                    if (allBillNo.length() > 0) {
                        allBillNo.append(',');
                    }
                    allBillNo.append(billNo);
                }
            }
            if (StringUtils.isNotBlank(statusMax)) {
                // When no entry carries a status, the expense status defaults to "1". Bill numbers
                // are joined with commas, so "B1" and "B2" give "B1,B2".
                invoice.put("expense_status", statusMax);
            } else {
                invoice.put("expense_status", "1");
            }
            if (allBillNo.length() > 0) {
                invoice.put("expense_num", allBillNo.toString());
            }
        }
        JSONArray vouchInfos = invoice.getJSONArray("voucherInfo");
        if (vouchInfos != null) {
            StringBuilder allVouchNo = new StringBuilder();
            String maxDate = "";
            for (int i = 0; i < vouchInfos.size(); i++) {
                JSONObject vouchNum = vouchInfos.getJSONObject(i);
                String vouchNo = vouchNum.getString("vouchNo");
                String accountDate = vouchNum.getString("accountDate");
                // This check depends on statusMax, so the expense block must run before the
                // voucher block. Under status "65", every voucher entry needs both an account date
                // and a voucher number.
                if (StringUtils.isNotEmpty(statusMax) && "65".equals(statusMax)
                        && (ObjectUtils.isEmpty(accountDate) || ObjectUtils.isEmpty(vouchNo))) {
                    result.put("msg", ResManager.loadKDString("发票业务状态为'已入账'状态时会计属期和凭证号均不允许为空。", "InvoiceImportService_90", "imc-rim-formplugin", new Object[0]));
                    return result;
                }
                // An account date and a voucher number must be given together or left out
                // together.
                if ((ObjectUtils.isEmpty(accountDate) && !ObjectUtils.isEmpty(vouchNo))
                        || (!ObjectUtils.isEmpty(accountDate) && ObjectUtils.isEmpty(vouchNo))) {
                    result.put("msg", ResManager.loadKDString("会计属期和凭证号要么都填,要么都不填。", "InvoiceImportService_91", "imc-rim-formplugin", new Object[0]));
                    return result;
                }
                if (allVouchNo.length() > 0) {
                    allVouchNo.append(',');
                }
                allVouchNo.append(vouchNo);
                // && binds tighter than ||, so the first entry always sets maxDate, even when its
                // date is blank. Dates are compared as strings, so the latest one is only correct
                // when all entries use the same format.
                if (StringUtils.isBlank(maxDate) || StringUtils.isNotBlank(accountDate) && accountDate.compareTo(maxDate) > 0) {
                    maxDate = accountDate;
                }
            }
            if (StringUtils.isNotBlank(maxDate)) {
                invoice.put("account_date", maxDate);
            }
            if (StringUtils.isNotBlank(allVouchNo.toString())) {
                invoice.put("vouch_no", allVouchNo.toString());
            }
        }
        return InvoiceCheckUtils.conver(invoice);
    }

    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    private ApiResult getErrorResult(ErrorType error) {
        return ApiResult.fail(error.getName(), error.getCode());
    }

    /**
     * Level "1" is used for validation failures and level "2" for storage failures.
     */
    private JSONObject getFailInfo(int index, String msg, String level) {
        JSONObject result = new JSONObject();
        result.put("invoiceIndex", index);
        result.put("msg", msg);
        result.put("level", level);
        return result;
    }

    private JSONObject getSuccessInfo(int index, String serialNo) {
        JSONObject result = new JSONObject();
        result.put("invoiceIndex", index);
        result.put("serialNo", serialNo);
        return result;
    }

    private ApiResult getErrorResult(OpenAPIErrorContant error) {
        return ApiResult.fail(error.getName(), error.getCode());
    }

    private String checkField(String fieldName, Object value, JSONObject invoiceJson) {
        try {
            if (StringUtils.equals("checkCode", fieldName)) {
                // A non-string value makes the cast throw, and the catch below turns that into a
                // field parse error. A code longer than 6 characters keeps only its last 6, so
                // "ABCDEFGH" becomes "CDEFGH".
                String checkCode = (String) value;
                if (value != null && checkCode.length() > 6) {
                    invoiceJson.put(fieldName, checkCode.substring(checkCode.length() - 6));
                    return null;
                }
            } else if (StringUtils.equals("expenseStatus", fieldName)) {
                String expendStatus = (String) value;
                // A null value makes trim throw, so an explicitly null enumerated field fails with
                // the field parse error instead of passing.
                if (!InvoiceCheckUtils.EXPENSE_STATUS_CHECK.contains(expendStatus.trim())) {
                    return ResManager.loadKDString("报销状态未按指定格式填入", "InvoiceImportService_92", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("authenticateFlag", fieldName)) {
                String authenticateFlag = (String) value;
                if (!InvoiceCheckUtils.ZERO_FOUR_CHECK.contains(authenticateFlag.trim())) {
                    return ResManager.loadKDString("勾选状态未按指定格式填入", "InvoiceImportService_93", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("invoiceStatus", fieldName)) {
                String invoiceStatus = (String) value;
                if (!InvoiceCheckUtils.ZERO_FOUR_CHECK.contains(invoiceStatus.trim())) {
                    return ResManager.loadKDString("发票状态未按指定格式填入", "InvoiceImportService_94", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("deductionPurpose", fieldName)) {
                String deductionPurpose = (String) value;
                if (!InvoiceCheckUtils.ONE_TWO_CHECK.contains(deductionPurpose.trim())) {
                    return ResManager.loadKDString("抵扣用途未按指定格式填入", "InvoiceImportService_95", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("notDeductibleType", fieldName)) {
                String notDeductibleType = (String) value;
                if (!InvoiceCheckUtils.ONE_FIVE_CHECK.contains(notDeductibleType.trim())) {
                    return ResManager.loadKDString("不抵扣原因未按指定格式填入", "InvoiceImportService_96", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("deductionFlag", fieldName)) {
                String deductionFlag = (String) value;
                if (!InvoiceCheckUtils.ZERO_ONE_CHECK.contains(deductionFlag.trim())) {
                    return ResManager.loadKDString("是否可抵扣未按指定格式填入", "InvoiceImportService_97", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("transportDeduction", fieldName)) {
                String transportDeduction = (String) value;
                if (!InvoiceCheckUtils.ZERO_TWO_CHECK.contains(transportDeduction.trim())) {
                    return ResManager.loadKDString("旅客运输抵扣状态未按指定格式填入", "InvoiceImportService_98", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("originalState", fieldName)) {
                String originalState = (String) value;
                if (!InvoiceCheckUtils.ZERO_ONE_CHECK.contains(originalState.trim())) {
                    return ResManager.loadKDString("是否签收未按指定格式填入", "InvoiceImportService_99", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            } else if (StringUtils.equals("tag", fieldName)) {
                String tag = (String) value;
                // The tag may be null or at most 50 characters long.
                if (tag != null && tag.length() > 50) {
                    return ResManager.loadKDString("发票标注字段长度超过50", "InvoiceImportService_100", "imc-rim-formplugin", new Object[0]);
                }
                return null;
            }
        } catch (Exception e) {
            logger.error("参数名为：" + fieldName + "的字段出错{}", e);
            return String.format(ResManager.loadKDString("解析字段%1$s出错，请检查该字段格式是否正确", "InvoiceImportService_87", "imc-rim-formplugin", new Object[0]), fieldName);
        }
        return null;
    }

    /**
     * Normalizes the raw request in place before conversion. Hyphens are stripped from date
     * fields, so yyyy-MM-dd becomes yyyyMMdd. The org and tax org numbers are resolved to ids only
     * when a matching org exists. Amount fields sent as null become zero, while absent amount
     * fields stay absent.
     */
    private void formatFiled(JSONObject invoice) {
        for (String field : FOMATDATEFIELD) {
            if (invoice.containsKey(field)) {
                String date = invoice.getString(field);
                if (StringUtils.isNotBlank(date)) {
                    date = date.replaceAll("-", "");
                    if (!Objects.isNull(date)) {
                        invoice.put(field, date);
                    }
                }
            }
        }

        if (invoice.getString("orgNumber") != null) {
            Object orgId = getOrgId(invoice.getString("orgNumber"));
            if (!Objects.isNull(orgId)) {
                invoice.put("org", orgId);
            }
        }
        if (invoice.getString("taxOrgNumber") != null) {
            Object orgId = getOrgId(invoice.getString("taxOrgNumber"));
            if (!Objects.isNull(orgId)) {
                invoice.put("tax_org", orgId);
            }
        }

        for (String field : FOMATAMOUNTFIELD) {
            if (invoice.containsKey(field)) {
                Object amount = invoice.get(field);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                    invoice.put(field, amount);
                }
            }
        }
    }

    private String checkStandardRule(JSONObject invoice) {

        // 发票状态
        String invoiceStatus = invoice.getString("invoice_status");
        String deductionFlag = invoice.getString("deduction_flag");
        String deductionPurpose = invoice.getString("deduction_purpose");
        String authenticateFlag = invoice.getString("authenticate_flag");

        Object selectTime = invoice.get("select_time");

        Object authenticateTime = invoice.get("authenticate_time");

        Object taxPeriod = invoice.get("tax_period");

        String notDeductibleType = invoice.getString("not_deductible_type");

        // This applies when the status is not "0" and the type allows deduction. In that case none
        // of the deduction, selection, authentication or tax period fields may carry a value.
        if (!"0".equals(invoiceStatus) && InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoice_type"))) {
            if (!StringUtils.isEmpty(deductionFlag)
                    || !StringUtils.isEmpty(deductionPurpose)
                    || !StringUtils.isEmpty(authenticateFlag)
                    || !ObjectUtils.isEmpty(selectTime)
                    || !ObjectUtils.isEmpty(authenticateTime)
                    || !ObjectUtils.isEmpty(taxPeriod)) {
                return ResManager.loadKDString("发票状态为非'正常'状态时，【是否可抵扣】，【抵扣用途】，【不抵扣原因】，【勾选状态】，【勾选时间】，【认证时间】，【抵扣税期】字段不允许填入任何值", "InvoiceImportService_101",
                        "imc-rim-formplugin", new Object[0]);
            }
        }
        if (StringUtils.isNotEmpty(deductionPurpose) && "0".equals(deductionFlag)) {
            return ResManager.loadKDString("抵扣状态为'不可抵扣'状态'时,没有抵扣用途", "InvoiceImportService_102",
                    "imc-rim-formplugin", new Object[0]);
        }
        // 抵扣用途非空校验
        if (StringUtils.isNotEmpty(deductionPurpose)
                && (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag)
                || ResManager.loadKDString("未勾选", "InvoiceImportService_103",
                "imc-rim-formplugin", new Object[0]).equals(authenticateFlag))) {
            return ResManager.loadKDString("抵扣用途不为空时，勾选状态不能为空且不能为‘未勾选’状态", "InvoiceImportService_104",
                    "imc-rim-formplugin", new Object[0]);
        }

        // The purpose is accepted either as the code "1" or as the localized text for deduction.
        if (("1".equals(deductionPurpose) ||
                ResManager.loadKDString("抵扣", "InvoiceImportService_105",
                "imc-rim-formplugin", new Object[0]).equals(deductionPurpose)
        ) && !StringUtils.isEmpty(notDeductibleType)) {
            return ResManager.loadKDString("导入失败:抵扣用途为'抵扣'时，不抵扣原因必须为空", "InvoiceImportService_106",
                    "imc-rim-formplugin", new Object[0]);
        }

        JSONArray items = invoice.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                BigDecimal taxRate = item.getBigDecimal("tax_rate");
                if (taxRate != null) {
                    // The rate is a fraction from 0 to 1 inclusive, such as 0.13; a value such as
                    // 13 is rejected.
                    if (BigDecimal.ONE.compareTo(taxRate) < 0 || BigDecimal.ZERO.compareTo(taxRate) > 0) {
                        return ResManager.loadKDString("税率格式有误,税率的值只能在0%到100%之间", "InvoiceImportService_107",
                                "imc-rim-formplugin", new Object[0]);
                    }
                }
            }
        }
        // 有效税额只能小于等于税额
        BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
        BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
        if (!ObjectUtils.isEmpty(effectiveTaxAmount)
                && !ObjectUtils.isEmpty(totalTaxAmount) && totalTaxAmount.compareTo(effectiveTaxAmount) < 0) {
            return ResManager.loadKDString("有效税额只能小于等于税额", "InvoiceImportService_108",
                    "imc-rim-formplugin", new Object[0]);
        }

        BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
        BigDecimal totalAmount = invoice.getBigDecimal("total_amount");

        Long invoiceType = invoice.getLong("invoice_type");
        // Air invoices skip the sum check. For the others, compareTo ignores scale, so 100.00 +
        // 13.00 matches a total of 113.0.
        if (!InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // 价税合计 = 税额 + 不含税金额
            if (!ObjectUtils.isEmpty(invoiceAmount) && !ObjectUtils.isEmpty(totalTaxAmount)
                    && !ObjectUtils.isEmpty(totalAmount)
                    && totalAmount.compareTo(invoiceAmount.add(totalTaxAmount)) != 0) {
                return ResManager.loadKDString("价税合计 = 税额 + 不含税金额", "InvoiceImportService_109",
                        "imc-rim-formplugin", new Object[0]);
            }
        }

        return DeductionUtils.checkDeductionFiled(invoice);
    }

    /**
     * Looks up an org id by number, and returns null when no org matches.
     */
    private Object getOrgId(String number) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject obj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (obj != null) {
            return obj.get("id");
        }
        return null;
    }

    private String checkDetailRule(JSONObject invoice) {
        // The total amount is mandatory before any item is checked.
        if (ObjectUtils.isEmpty(invoice.get("total_amount"))) {
            return ResManager.loadKDString("价税合计为空", "InvoiceImportService_114", "imc-rim-formplugin", new Object[0]);
        }
        try {
            JSONArray items = invoice.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                BigDecimal num = BigDecimal.ZERO;
                try {
                    num = item.getBigDecimal("num");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【数量】格式不正确，value：", "InvoiceImportService_115", "imc-rim-formplugin", new Object[0]), item.get("num"));
                }
                BigDecimal unitPrice = BigDecimal.ZERO;
                try {
                    unitPrice = item.getBigDecimal("unit_price");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【单价】字段格式不正确，value：", "InvoiceImportService_116", "imc-rim-formplugin", new Object[0]), item.get("unit_price"));
                }
                BigDecimal detailAmount = BigDecimal.ZERO;
                try {
                    detailAmount = item.getBigDecimal("detail_amount");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【金额】字段格式不正确，value：", "InvoiceImportService_117", "imc-rim-formplugin", new Object[0]), item.get("detail_amount"));
                }
                BigDecimal taxAmount = BigDecimal.ZERO;
                try {
                    taxAmount = item.getBigDecimal("tax_amount");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【税额】字段格式不正确，value：", "InvoiceImportService_118", "imc-rim-formplugin", new Object[0]), item.get("tax_amount"));
                }
                BigDecimal taxRate = BigDecimal.ZERO;
                String goodsCode = "";
                try {
                    taxRate = item.getBigDecimal("tax_rate");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【税率】字段格式不正确，value：", "InvoiceImportService_119", "imc-rim-formplugin", new Object[0]), item.get("tax_rate"));
                }
                try {
                    goodsCode = item.getString("goods_code");
                } catch (Exception e) {
                    return StringUtils.append(ResManager.loadKDString("【税收分类编码】字段格式不正确，value：", "InvoiceImportService_120", "imc-rim-formplugin", new Object[0]), item.get("goods_code"));
                }
                // Quantity and unit price must both be present or both absent. When they are
                // present, a missing detail amount throws inside the outer try and produces the
                // generic format message.
                if (num == null && unitPrice != null || num != null && unitPrice == null) {
                    return ResManager.loadKDString("数量和单价需同时必填或者同时不填", "InvoiceImportService_121", "imc-rim-formplugin", new Object[0]);
                }
                if (num != null && unitPrice != null) {
                    // The product is rounded half-up to 2 places before comparing. For example, 3
                    // × 33.333 = 99.999, which rounds to 100.00; a detail amount of 99.95 is off
                    // by 0.05 and passes.
                    BigDecimal offsetDetailAmount = detailAmount.subtract(
                            unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP)
                    );
                    if (BigDecimal.valueOf(0.06).compareTo(offsetDetailAmount.abs()) < 0) {
                        return ResManager.loadKDString("明细行数量*单价和金额的误差超过0.06", "InvoiceImportService_122", "imc-rim-formplugin", new Object[0]);
                    }
                }
                if (num != null && unitPrice != null && taxAmount != null && taxRate != null) {
                    // The expected tax is unit price × quantity × rate, rounded to 2 places. For
                    // example, 100.00 × 0.13 = 13.00, so 13.05 passes and 13.07 fails the 0.06
                    // tolerance.
                    BigDecimal offsetPrice = taxAmount
                            .subtract(unitPrice.multiply(num)
                                    .multiply(taxRate)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP));

                    if (offsetPrice.abs().compareTo(BigDecimal.valueOf(0.06)) > 0) {
                        return ResManager.loadKDString("计算的税额与实际填入的税额的偏差值超过了0.06", "InvoiceImportService_123", "imc-rim-formplugin", new Object[0]);
                    }
                }
                // A goods code, when given, must be exactly 19 characters.
                if (StringUtils.isNotBlank(goodsCode) && goodsCode.length() != 19) {
                    return ResManager.loadKDString("税收分类编码应该为19位长度", "InvoiceImportService_124", "imc-rim-formplugin", new Object[0]);
                }
            }
            // A mismatch between the user's deduction flag and the system's is only logged and
            // never fails the invoice. checkDeductionFlag has already cleared the deduction fields
            // on the object that will be saved.
            String deductionFlagResult = checkDeductionFlag(invoice);
            if (StringUtils.isNotEmpty(deductionFlagResult)) {
                logger.info("【发票云API】{}", deductionFlagResult);
            }
        } catch (Exception e) {
            logger.error("明细转化有误：", e);
            return ResManager.loadKDString("数量，单价，金额，税率，税收分类编码或税额的格式不正确", "InvoiceImportService_125", "imc-rim-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * Runs only for types that allow deduction. When the user says deductible ("1") but the system
     * says not ("0"), every deduction field is cleared and a tip is returned.
     */
    private String checkDeductionFlag(JSONObject invoice) {
        Long invoiceType = invoice.getLong("invoiceType");
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String userDeductionFlag = invoice.getString("deduction_flag");
            JSONObject invoiceParam = new JSONObject();
            invoiceParam.put("invoiceStatus", invoice.getString("invoice_status"));
            if (!ObjectUtils.isEmpty(invoice.getDate("invoice_date"))) {
                invoiceParam.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
            }
            invoiceParam.put("totalTaxAmount", invoice.get("total_tax_amount"));
            invoiceParam.put("taxAmount", invoice.get("tax_amount"));
            invoiceParam.put("invoiceType", invoiceType);
            String sysDeductionFlag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceParam);
            // 用户填写可抵扣但系统判定不可抵扣时，清空抵扣相关字段并返回提示
            if ("1".equals(userDeductionFlag)
                    && "0".equals(sysDeductionFlag)) {
                invoice.put("deduction_purpose", "");
                invoice.put("not_deductible_type", "");
                invoice.put("authenticate_flag", "");
                invoice.put("select_time", null);
                invoice.put("authenticate_time", null);
                invoice.put("tax_period", "");
                return ResManager.loadKDString("系统判断该发票不可抵扣，与填入的值不符，保存该发票时已自动清除标绿字段的内容", "InvoiceImportService_126", "imc-rim-formplugin", new Object[0]);
            }
        }
        return null;
    }

    private void saveExpense(JSONObject invoice) {
        JSONArray expenseArr = invoice.getJSONArray("expenseInfo");
        List<ExpenseDTO> dtoList = Lists.newArrayListWithExpectedSize(0);
        if (expenseArr != null) {
            dtoList = Lists.newArrayListWithExpectedSize(expenseArr.size());
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expenseInfo = expenseArr.getJSONObject(i);
                ExpenseDTO dto = new ExpenseDTO();
                dto.setExpenseNum(expenseInfo.getString("billNo"));
                dto.setStatus(expenseInfo.getString("status"));
                // billId falls back to billNo. The org comes from the expense's own org number
                // first, then from the invoice's org_id.
                if (StringUtils.isNotBlank(expenseInfo.getString("billId"))) {
                    dto.setExpenseId(expenseInfo.getString("billId"));
                } else {
                    dto.setExpenseId(expenseInfo.getString("billNo"));
                }
                dto.setResource("api");
                if (StringUtils.isNotBlank(expenseInfo.getString("billType"))) {
                    dto.setExpenseType(expenseInfo.getString("billType"));
                }
                if (StringUtils.isNotBlank(expenseInfo.getString("orgNumber"))) {
                    dto.setOrgId((Long) getOrgId(expenseInfo.getString("orgNumber")));
                } else if (StringUtils.isNotBlank(invoice.getString("org_id"))) {
                    dto.setOrgId(invoice.getLong("org_id"));
                }
                List<ExpenseInvoiceDTO> list = new ArrayList<>(1);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice.getString("serial_no"));
                list.add(invoiceDto);
                dto.setInvoiceList(list);
                dtoList.add(dto);
            }
        }
        ExpenseService service = new ExpenseService();
        // This is called even with an empty list, so the service always receives the serial
        // number.
        service.saveInvoiceAndExpenseOfAPI(dtoList, invoice.getString("serial_no"));
    }

    private void saveVoucher(JSONObject invoice) {
        String serialNo = invoice.getString("serial_no");
        JSONArray voucherInfo = invoice.getJSONArray("voucherInfo");
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(0);
        if (voucherInfo != null) {
            paramList = Lists.newArrayListWithExpectedSize(voucherInfo.size());
            List<String> list = Lists.newArrayList(serialNo);
            for (int i = 0; i < voucherInfo.size(); i++) {
                JSONObject vouch = voucherInfo.getJSONObject(i);
                String vouchNo = vouch.getString("vouchNo");
                String accountDate = vouch.getString("accountDate");
                // Voucher entries without a number are skipped and saved nowhere.
                if (StringUtils.isBlank(vouchNo)) {
                    continue;
                }
                // 兼容 yyyy-MM 格式，补全为 yyyyMMdd
                accountDate = accountDate.replaceAll("-", "");
                if (accountDate.length() == 6) {
                    accountDate += "01";
                }
                String vouchId;
                if (StringUtils.isNotBlank(vouch.getString("vouchId"))) {
                    vouchId = vouch.getString("vouchId");
                } else {
                    vouchId = vouch.getString("vouchNo");
                }
                String businessDate;
                if (StringUtils.isNotBlank(vouch.getString("businessDate"))) {
                    businessDate = vouch.getString("businessDate");
                } else {
                    // When no business date is given, the raw account date is used, without the
                    // "01" padding.
                    businessDate = vouch.getString("accountDate");
                }
                businessDate = businessDate.replaceAll("-", "");

                Map<String, Object> vouchparam = new HashMap<>(8);
                vouchparam.put("vouchNo", vouchNo);
                vouchparam.put("vouchId", vouchId);
                vouchparam.put("accountDate", accountDate.replaceAll("-", ""));
                vouchparam.put("businessDate", businessDate.replaceAll("-", ""));
                vouchparam.put("resource", "api");

                Map<String, Object> param = new HashMap<>(8);
                param.put("voucherInfo", vouchparam);
                param.put("serialNoArray", list);
                param.put("resoureseAPI", "1");
                paramList.add(param);
            }
        }
        VoucherService service = new VoucherService();
        // 先删除凭证信息
        service.deleteVoucherOfAPI(serialNo);
        for (Map<String, Object> param : paramList) {
            service.saveVoucher(param);
        }
    }
}
