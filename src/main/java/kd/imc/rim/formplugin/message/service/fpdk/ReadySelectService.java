/*
 * Handles a request to pre-select invoices for deduction (authenticateFlag "1") or to cancel that
 * pre-selection ("0"). getResult runs checkParam over the whole request first, then for each
 * invoice calls queryInvoice, which finds the stored record and hands it to checkDeduct. Both
 * methods report by writing selectResult and description into the request's own invoice object,
 * where "1" means every check passed. Passed invoices are split into a tax-deduction batch, sent
 * to readyDeductSelect, and a list of transport serial numbers, sent to readyDeductTransport; both
 * use one batch number. The response returns the invoices grouped into success and fail.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 发票预勾选接口
 */
public class ReadySelectService extends AbstractFpdkService {

    public ReadySelectService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        // checkParam must run before anything else: it throws on the first invalid field, and for
        // a pre-select it parses taxPeriod and stores it under taxPeriodDate, which is read below.
        // For a cancel it stores nothing there.
        checkParam(reqJson);
        String taxNo = reqJson.getString("taxNo");
        // These org ids become the org_id "in" filter on every lookup in queryInvoice.
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        // "0"--取消，"1"--预勾
        String authenticateFlag = reqJson.getString("authenticateFlag");
        JSONArray invoiceArray = reqJson.getJSONArray("invoices");
        Date taxPeriod = reqJson.getDate("taxPeriodDate");

        JSONArray taxDeductInvoiceArray = new JSONArray();
        List<String> transportDeductSerialNos = Lists.newArrayList();

        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // A new object is built for each tax-deductible invoice; the variable only holds the
        // latest one.
        JSONObject example = null;
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            // Each invoice starts as a success; queryInvoice or checkDeduct overwrite selectResult
            // with a code from "2" to "9" when a check fails.
            invoice.put("selectResult", "1");
            invoice.put("description", ResManager.loadKDString("成功", "ReadySelectService_0", "imc-rim-formplugin"));
            queryInvoice(invoice, authenticateFlag, orgIds, taxPeriod);
            // 存在校验不通过的
            if (!"1".equals(invoice.getString("selectResult"))) {
                // invoiceTypeLong is an internal key set by checkParam or queryInvoice; it is
                // removed on both paths so it never appears in the response.
                invoice.remove("invoiceTypeLong");
                fail.add(invoice);
                continue;
            }
            Long invoiceTypeLong = invoice.getLong("invoiceTypeLong");
            invoice.remove("invoiceTypeLong");
            // Invoices that reach here passed canDeduction or canTransportDeduction earlier, so
            // those failing canDeduction are treated as transport invoices and only their serial
            // numbers are sent.
            if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                example = new JSONObject();
                example.put("serial_no", invoice.getString("serialNo"));
                example.put("invoice_type", invoiceTypeLong);
                example.put("deduction_purpose", invoice.getString("deductionPurpose"));
                example.put("not_deductible_type", invoice.getString("notDeductibleType"));
                example.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
                // A six-digit year-month string; null when cancelling, because no tax period is
                // parsed then.
                example.put("tax_period", taxPeriod != null ? DateUtils.format(taxPeriod, "yyyyMM") : null);
                // 认证类型：“1”--预勾，转换为“4”--预勾；其余默认为“0”--取消勾选
                example.put("authenticate_flag", "1".equals(authenticateFlag) ? "4" : "0");
                taxDeductInvoiceArray.add(example);
            } else {
                transportDeductSerialNos.add(invoice.getString("serialNo"));
            }
            success.add(invoice);
        }
        // 调用预勾选接口
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // Both downstream calls share this one batch number.
        String batchNo = UUID.getBatchNo("READY");
        // The two calls use different target states: tax invoices go to "4" and transport invoices
        // to "2", the same values checkDeduct treats as already pre-selected; "0" is used for
        // cancelling. Both calls are made even when their list is empty.
        selectSerive.readyDeductSelect(taxDeductInvoiceArray, "1".equals(authenticateFlag) ? "4" : "0",
            taxPeriod, batchNo);
        selectSerive.readyDeductTransport(transportDeductSerialNos, "1".equals(authenticateFlag) ? "2" : "0",
            taxPeriod, batchNo);
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        // The envelope is a success even if every invoice failed; the outcome of each invoice is
        // in its selectResult.
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * Finds the stored invoice in one of two ways. With a serial number it searches rim_invoice
     * for any type and takes the type from the stored record. Without one it uses the type
     * checkParam placed in invoiceTypeLong and matches the type-specific key fields in that type's
     * entity. It returns nothing; results go into the invoice object.
     */
    private void queryInvoice(JSONObject invoice, String authenticateFlag, List<Long> orgIds, Date taxPeriod) {
        String serialNo = invoice.getString("serialNo");
        Long invoiceTypeLong = invoice.getLong("invoiceTypeLong");
        QFilter qFilter = new QFilter("org_id", "in", orgIds);
        if (StringUtils.isNotEmpty(serialNo)) {
            qFilter.and("serial_no", "=", serialNo);
            DynamicObject main = QueryServiceHelper.queryOne("rim_invoice",
                "serial_no,invoice_code,invoice_no,authenticate_flag,deduction_flag,invoice_type,"
                    + "transport_deduction,effective_tax_amount,total_tax_amount,invoice_date", qFilter.toArray());
            if (ObjectUtils.isEmpty(main)) {
                invoice.put("selectResult", "2");
                invoice.put("description", ResManager.loadKDString("无此票", "ReadySelectService_1", "imc-rim-formplugin"));
                return;
            }
            // The stored type replaces whatever type the request carried.
            invoiceTypeLong = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            if (!InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)
                && !InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong)) {
                invoice.put("selectResult", "3");
                invoice.put("description", ResManager.loadKDString("发票类型错误，不属于可抵扣的发票类",
                    "ReadySelectService_2", "imc-rim-formplugin"));
                return;
            }

            if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                // checkParam skips invoices that carry a serial number, so the deduction purpose
                // is checked here instead.
                String msg = checkTaxInvoiceParam(authenticateFlag, invoice);
                if (StringUtils.isNotEmpty(msg)) {
                    invoice.put("selectResult", "4");
                    invoice.put("description", msg);
                    return;
                }
            }

            // Stored for checkDeduct and for getResult, which uses it to route the invoice.
            invoice.put("invoiceTypeLong", invoiceTypeLong);
            checkDeduct(main, invoice, authenticateFlag, taxPeriod);
            return;
        }

        // On this path invoiceTypeLong was set by checkParam and already passed the deductibility
        // check there.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeLong);
        String selectFiled = "serial_no,deduction_flag,transport_deduction,total_tax_amount,"
            + "effective_tax_amount,invoice_date";
        // Tax-deductible entities read authenticate_flag, and the others read transport_deduction;
        // checkDeduct reads whichever field matches the type.
        if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
            selectFiled = "serial_no,deduction_flag,authenticate_flag,effective_tax_amount,"
                + "total_tax_amount,invoice_date";
        }
        // Lookup keys per type: train tickets use the date, the train number passed in invoiceCode
        // and the sequence number in invoiceNo. Air tickets use the e-ticket number and print
        // number. Customs declarations use only the declaration number. Electronic special and
        // ordinary invoices use only the number. Every other type uses code plus number.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeLong)) {
            qFilter.and("invoice_date", "=", invoice.getDate("invoiceDate"))
                .and("train_num", "=", invoice.getString("invoiceCode"))
                .and("sequence_no", "=", invoice.getString("invoiceNo"));
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeLong)) {
            qFilter.and("eticket_no", "=", invoice.getString("invoiceCode"))
                .and("print_num", "=", invoice.getString("invoiceNo"));
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)) {
            qFilter.and("custom_declaration_no", "=", invoice.getString("invoiceNo"));
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeLong) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceTypeLong)) {
            qFilter.and("invoice_no", "=", invoice.getString("invoiceNo"));
        } else {
            qFilter.and("invoice_code", "=", invoice.getString("invoiceCode"))
                .and("invoice_no", "=", invoice.getString("invoiceNo"));
        }
        DynamicObject invoiceObj =
            QueryServiceHelper.queryOne(entity, selectFiled, qFilter.toArray());
        if (ObjectUtils.isEmpty(invoiceObj)) {
            invoice.put("selectResult", "2");
            invoice.put("description", ResManager.loadKDString("无此票", "ReadySelectService_1", "imc-rim-formplugin"));
            return;
        }
        // The stored serial number is copied back so getResult can send it downstream.
        invoice.put("serialNo", invoiceObj.getString("serial_no"));
        checkDeduct(invoiceObj, invoice, authenticateFlag, taxPeriod);
    }

    /**
     * Checks run in a fixed order, and the first failure returns early. The state checks are the
     * exception: they set a failure code without returning. effectiveTaxAmount is written whenever
     * the invoice gets past the negative-amount check.
     */
    private void checkDeduct(DynamicObject localInvoice, JSONObject reqInvoice, String authenticateFlag, Date taxPeriod) {
        // 无票就直接返回
        if (ObjectUtils.isEmpty(localInvoice)) {
            return;
        }
        // 不可抵扣的发票无法预勾选
        if (!"1".equals(localInvoice.getString("deduction_flag"))) {
            reqInvoice.put("selectResult", "5");
            reqInvoice.put("description", ResManager.loadKDString("不可抵扣的发票不允许预勾选",
                "ReadySelectService_3", "imc-rim-formplugin"));
            return;
        }
        // 预勾选时，发票日期必须<=对应税期月份的最后一天
        if ("1".equals(authenticateFlag)) {
            // taxPeriod is non-null here because checkParam parsed it for flag "1". An invoice
            // dated in the month after the tax period falls past the period's last date and gets
            // code "9"; a missing invoice date also fails.
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(taxPeriod);
            Date invoiceDate = localInvoice.getDate("invoice_date");
            if (invoiceDate == null || invoiceDate.compareTo(lastDateOfMonth) > 0) {
                reqInvoice.put("selectResult", "9");
                reqInvoice.put("description",
                    ResManager.loadKDString("该票超出可操作开票日期范围上限", "ReadySelectService_20", "imc-rim-formplugin"));
                return;
            }
        }
        BigDecimal totalTaxAmount = localInvoice.getBigDecimal("total_tax_amount");
        // 负数发票不允许预勾选
        if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
            reqInvoice.put("selectResult", "8");
            reqInvoice.put("description", ResManager.loadKDString("税额为负数的发票不允许预勾选", "ReadySelectService_4", "imc-rim-formplugin"));
            return;
        }
        Long invoiceTypeLong = reqInvoice.getLong("invoiceTypeLong");
        // 根据发票当前勾选状态校验预勾选与撤销预勾选
        if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
            // Pre-selecting requires the stored state "0" (unselected), and cancelling requires
            // "4" (pre-selected). The two conditions never both apply, because the flag is either
            // "1" or "0".
            if (!"0".equals(localInvoice.getString("authenticate_flag")) && "1".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "6");
                reqInvoice.put("description",
                    ResManager.loadKDString("该发票非未勾选状态，不允许预勾选", "ReadySelectService_5", "imc-rim-formplugin"));
            }
            if (!"4".equals(localInvoice.getString("authenticate_flag")) && "0".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "7");
                reqInvoice.put("description",
                    ResManager.loadKDString("该发票非预勾选状态，不允许撤销预勾选", "ReadySelectService_6", "imc-rim-formplugin"));
            }
        } else {
            // Transport invoices follow the same rule using transport_deduction, where "2" means
            // pre-selected.
            if (!"0".equals(localInvoice.getString("transport_deduction")) && "1".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "6");
                reqInvoice.put("description",
                    ResManager.loadKDString("该发票非未勾选状态，不允许预勾选", "ReadySelectService_5", "imc-rim-formplugin"));
            }
            if (!"2".equals(localInvoice.getString("transport_deduction")) && "0".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "7");
                reqInvoice.put("description",
                    ResManager.loadKDString("该发票非预勾选状态，不允许撤销预勾选", "ReadySelectService_6", "imc-rim-formplugin"));
            }
        }
        BigDecimal effectiveTaxAmount = localInvoice.getBigDecimal("effective_tax_amount");
        // 可抵扣税额为0默认为全额抵扣
        if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            reqInvoice.put("effectiveTaxAmount", totalTaxAmount);
        } else {
            reqInvoice.put("effectiveTaxAmount", effectiveTaxAmount);
        }
    }

    /**
     * Rejects the whole request with a MsgException on the first problem found, so one bad invoice
     * fails every invoice. Invoices that carry a serial number skip the per-invoice checks here
     * and are validated against the stored record in queryInvoice.
     */
    private void checkParam(JSONObject reqJson) {
        // "0"--取消，"1"--预勾
        String authenticateFlag = reqJson.getString("authenticateFlag");
        JSONArray invoiceArray = reqJson.getJSONArray("invoices");
        if (StringUtils.isEmpty(authenticateFlag)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("预勾选标志不允许为空", "ReadySelectService_7", "imc-rim-formplugin"));
        }
        checkValue(authenticateFlag, "authenticateFlag");
        if ("1".equals(authenticateFlag)) {
            // The tax period is required and parsed only when pre-selecting.
            Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqJson.getString("taxPeriod"));
            reqJson.put("taxPeriodDate", taxPeriod);
        }
        // A missing or empty invoices array rejects the request; null entries inside it are
        // skipped here and in getResult.
        if (CollectionUtils.isEmpty(invoiceArray)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("发票数据不能为空", "ReadySelectService_8", "imc-rim-formplugin"));
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            String serialNo = invoice.getString("serialNo");
            if (StringUtils.isNotEmpty(serialNo)) {
                continue;
            }
            String invoiceNo = invoice.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票号码不能为空", "ReadySelectService_9", "imc-rim-formplugin"));
            }
            String invoiceType = invoice.getString("invoiceType");
            if (StringUtils.isEmpty(invoiceType)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("发票：%s，发票类型不能为空",
                        "ReadySelectService_10", "imc-rim-formplugin"), invoiceNo));
            }
            // Converts the external type code into the internal numeric type; it is stored at the
            // invoiceTypeLong key for queryInvoice.
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (!InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)
                && !InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(
                        ResManager.loadKDString("发票：%s，发票类型错误，不属于可抵扣的发票类型",
                            "ReadySelectService_11", "imc-rim-formplugin"), invoiceNo));
            }
            invoice.put("invoiceTypeLong", invoiceTypeLong);
            String invoiceCode = invoice.getString("invoiceCode");
            // An invoice code is required except for electronic special, electronic ordinary and
            // customs declaration types, whose lookups in queryInvoice match without invoiceCode.
            if (StringUtils.isEmpty(invoiceCode) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType) && !InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String
                    .format(ResManager.loadKDString("发票：%s，发票代码不能为空",
                        "ReadySelectService_12", "imc-rim-formplugin"), invoiceNo));
            }
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType().equals(invoiceType)) {
                String invoiceDate = invoice.getString("invoiceDate");
                if (StringUtils.isEmpty(invoiceDate)) {
                    throw new MsgException(
                        ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票：%s，火车票日期不能为空",
                                "ReadySelectService_13", "imc-rim-formplugin"),
                            invoiceNo));
                }
                // A parse check only: the value is discarded here, and a parse exception is turned
                // into a parameter error.
                try {
                    invoice.getDate("invoiceDate");
                } catch (Exception e) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%1$s,%2$s",
                                "ReadySelectService_14", "imc-rim-formplugin"),
                            invoiceNo,
                            ResManager.loadKDString("发票日期不合规,请检查",
                                "ReadySelectService_15", "imc-rim-formplugin")));
                }
            }
            if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                String msg = checkTaxInvoiceParam(authenticateFlag, invoice);
                if (StringUtils.isNotEmpty(msg)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票：%1$s，,%2$s",
                            "ReadySelectService_16", "imc-rim-formplugin"), invoiceNo, msg));
                }
            }
        }
    }

    /**
     * Returns an empty string when the invoice is valid, or a localized message otherwise; a null
     * invoice counts as valid. deductionPurpose must be "1" or "2". A non-deduction reason from
     * "1" to "5" is required only when the purpose is "2" and the flag is "1", so cancelling never
     * checks the reason.
     */
    private String checkTaxInvoiceParam(String authenticateFlag, JSONObject invoice) {
        if (invoice == null) {
            return "";
        }
        String deductionPurpose = invoice.getString("deductionPurpose");
        if (!Arrays.asList("1", "2").contains(deductionPurpose)) {
            return ResManager.loadKDString("抵扣用途不合规,请检查", "ReadySelectService_17", "imc-rim-formplugin");
        }
        if ("2".equals(deductionPurpose) && "1".equals(authenticateFlag)) {
            String notDeductibleType = invoice.getString("notDeductibleType");
            if (StringUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("抵扣用途为不抵扣时，必须填不抵扣原因",
                    "ReadySelectService_18", "imc-rim-formplugin");
            }
            if (!Arrays.asList("1", "2", "3", "4", "5").contains(notDeductibleType)) {
                return ResManager.loadKDString("不抵扣原因不合规,请检查",
                    "ReadySelectService_19", "imc-rim-formplugin");
            }
        }
        return "";
    }
}
