/*
 * Dispatches API requests by message type. newInstance maps a type string to a subclass.
 * doBusiness then serializes the request, checks taxNo, resolves an org id and calls the
 * subclass's getResult. Before logging and returning, it removes bookkeeping fields from the
 * returned data. The protected helpers let subclasses pick a DeductService by tax number and org,
 * and read taskNo, batchNo or tjbbStatus from a result's data object with fallbacks. They also
 * validate enumerated values and choose the async query implementation. The type field set in each
 * subclass constructor drives both the response stripping and the async query choice.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.AsyncInvoiceDownQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public abstract class AbstractFpdkService {

    private static Log LOGGER = LogFactory.getLog(AbstractFpdkService.class);
    /**
     * Matches a "password" key, optional whitespace around the colon, and its quoted string value,
     * including escaped characters inside it. Group 1 keeps the key and colon so only the value is
     * replaced.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("(\"password\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"");
    /**
     * Set by every subclass constructor to the message type it was created for. doBusiness reads
     * it to decide which fields to strip, and FpdkAsyncDeductQueryService reads it to pick its
     * query implementation.
     */
    protected String type;

    public static final String MSG_TAX_LOGIN = "taxLogin";//登录信息
    public static final String MSG_TAXPERIOD_QUERY = "taxperiodQuery";//当前可查询的属期信息
    public static final String MSG_TAXPERIOD_CHANGE = "taxperiodChange";//变更默认属期

    public static final String MSG_STATISTIC_QUERY = "statisticQuery";//抵扣统计表查询
    public static final String MSG_STATISTIC_CREATE = "statisticCreate";//生成抵扣统计报表｜作废统计日志
    public static final String MSG_STATISTIC_CREATE_QUERY = "statisticCreateQuery";//生成抵扣统计报表结果查询

    public static final String MSG_STATISTIC_CONFIRM = "statisticConfirm";//确认统计表
    private static final String MSG_STATISTIC_CONFIRM_QUERY = "statisticConfirmQuery";// 确认结果查询

    public static final String MSG_INVOICE_SELECT = "invoiceSelect";//勾选（取消签收）
    public static final String MSG_SELECT_QUERY = "invoiceSelectQuery";//勾选（取消签收）异步结果查询

    public static final String MSG_INVOICE_DOWN = "invoiceDown";//下载发票数据
    public static final String MSG_INVOICE_DOWN_QUERY = "invoiceDownQuery";//下载结果查询

    public static final String MSG_INVOICE_READY_SELECT = "readySelect";//查询待申报抵扣清单
    public static final String MSG_INVOICE_READY_SELECT_CONFIRM = "readySelectConfirm";//待申报抵扣清单处理（勾选、退回平台、退回认证确认）
    public static final String MSG_INVOICE_READY_SELECT_CONFIRM_QUERY = "readySelectConfirmQuery";//待确认清单查询

    /**
     * Returns null for any type not listed, so callers must check the result. A null type throws
     * NullPointerException because the switch is on a String. The five result-query types all
     * share FpdkAsyncDeductQueryService, which picks the concrete query by type.
     */
    public static AbstractFpdkService newInstance(String type) {
        AbstractFpdkService ac = null;
        switch (type) {
            case MSG_TAX_LOGIN:
                ac = new TaxLoginService(type);
                break;
            case MSG_TAXPERIOD_QUERY:
                ac = new DqtjcxService(type);
                break;
            case MSG_TAXPERIOD_CHANGE:
                ac = new ChangeTaxperiodService(type);
                break;
            case MSG_STATISTIC_QUERY:
                ac = new StatisticQueryService(type);
                break;
            case MSG_STATISTIC_CREATE:
                ac = new DktjbbService(type);
                break;
            case MSG_STATISTIC_CONFIRM:
                ac = new GxConfirmService(type);
                break;
            case MSG_INVOICE_SELECT:
                ac = new GxInvoiceService(type);
                break;
            case MSG_INVOICE_DOWN:
                ac = new InvoiceTableDownService(type);
                break;
            case MSG_STATISTIC_CREATE_QUERY:
            case MSG_SELECT_QUERY:
            case MSG_STATISTIC_CONFIRM_QUERY:
            case MSG_INVOICE_DOWN_QUERY:
            case MSG_INVOICE_READY_SELECT_CONFIRM_QUERY:
                ac = new FpdkAsyncDeductQueryService(type);
                break;
            case MSG_INVOICE_READY_SELECT:
                ac = new ReadySelectService(type);
                break;
            case MSG_INVOICE_READY_SELECT_CONFIRM:
                ac = new ReadySelectConfirmService(type);
                break;
            default:
                break;
        }
        return ac;
    }

    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = null;
        String json = SerializationUtils.toJsonString(reqObject);
        // Logged before the emptiness check, with any password value masked.
        LOGGER.info("抵扣请求参数：" + maskPassword(json));
        if (StringUtils.isEmpty(json)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        JSONObject param = JSONObject.parseObject(json);
        if (ObjectUtils.isEmpty(param)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail(ResManager.loadKDString("税号不能为空", "AbstractFpdkService_7", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        // Tax numbers longer than 20 characters are rejected before any org lookup is made.
        if (taxNo.length() > 20) {
            return ApiResult.fail(ResManager.loadKDString("税号不合规,请检查", "AbstractFpdkService_8", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"), taxNo);
        // A non-positive id from the lookup by orgNumber or taxNo falls back to the current
        // request's org.
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        // Subclasses read this back with getLong("orgId") to choose their DeductService.
        param.put("orgId", orgId);
        // Any MsgException thrown by the subclass's validation is not caught here and propagates
        // to the caller.
        result = getResult(param);

        if (result != null && result.getData() != null) {
            // The round trip through a JSON string turns data of any type into an editable
            // fastjson JSONObject. DisableCircularReferenceDetect writes repeated objects in full
            // instead of reference markers. Data that parses to anything other than an object,
            // such as an array, is left unchanged.
            String dataStr = JSON.toJSONString(result.getData(), SerializerFeature.DisableCircularReferenceDetect);
            Object object = JSON.parse(dataStr);
            if (object instanceof JSONObject) {
                JSONObject data = (JSONObject) object;
                data.remove("batchNo"); // 都不必要返回这个字段
                // For the async result-query types, taskNo and asyncFlag are always dropped. For
                // every other type, taskNo survives only when asyncFlag is "1". For example, an
                // invoiceSelect with asyncFlag "1" keeps taskNo, while the same call with "0" or
                // no flag loses it.
                if (MSG_SELECT_QUERY.equals(type) || MSG_STATISTIC_CREATE_QUERY.equals(type) || MSG_STATISTIC_CONFIRM_QUERY.equals(type)
                        || MSG_INVOICE_READY_SELECT_CONFIRM_QUERY.equals(type) || MSG_INVOICE_DOWN_QUERY.equals(type)) {
                    data.remove("taskNo"); // 异步查询取的不需要返回这个字段
                    data.remove("asyncFlag");
                } else {
                    if (!"1".equals(data.getString("asyncFlag"))) {
                        data.remove("taskNo"); // 非异步取的不需要返回这个字段
                    }
                }
                result.setData(data);
            }
        }
        // result can still be null here if getResult returned null, and it is logged as such.
        LOGGER.info("抵扣请求结果：{}", JSONObject.toJSONString(result));
        return result;
    }

    // 日志中隐藏密码
    private static String maskPassword(String json) {
        if (json == null) {
            return null;
        }
        // "$1" reinserts the key and colon, so {"password": "x"} becomes {"password": "******"}.
        return PASSWORD_PATTERN.matcher(json).replaceAll("$1\"******\"");
    }

    /**
     * The deduction type comes from the tax number. A null org id or one below 1 falls back to the
     * org of the current request context.
     */
    protected DeductService getDeductService(String taxNo, Long orgId) {
        String dkType = DeductionConstant.getDkType(taxNo);
        if (orgId == null || orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        return DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
    }

    /**
     * Receives the parsed request with orgId already added by doBusiness.
     */
    public abstract ApiResult getResult(JSONObject req);

    //--------------------------------以下工具方法------------------------------

    /**
     * 从接口获取的存储的信息中获取taskNo，如果为空，则生成一个新的taskNo
     */
    protected String getTaskNo(JSONObject result) {
        // Any of a null result, a missing or empty data object, or an empty taskNo yields a fresh
        // random UUID instead.
        return Optional.ofNullable(result).map(s -> s.getJSONObject("data"))
                .filter(j -> !ObjectUtils.isEmpty(j)).map(i -> i.getString("taskNo"))
                .filter(StringUtils::isNotEmpty)
                .orElseGet(UUID::randomUUID);
    }

    /**
     * 从接口获取的存储的信息中获取batchNo，如果为空，则生成一个新的batchNo
     */
    protected String getBatchNo(JSONObject result, String taxNo) {
        // Same lookup as getTaskNo, but the fallback batch number is generated from the tax
        // number.
        return Optional.ofNullable(result).map(s -> s.getJSONObject("data"))
                .filter(j -> !ObjectUtils.isEmpty(j)).map(i -> i.getString("batchNo"))
                .filter(StringUtils::isNotEmpty)
                .orElseGet(() -> UUID.getBatchNoByTaxNo(taxNo));
    }

    /**
     * 从接口获取的存储的信息中获取tjbbStatus，如果为空，则返回空字符串
     */
    protected String getTjbbStatus(JSONObject result) {
        return Optional.ofNullable(result).map(s -> s.getJSONObject("data"))
                .filter(j -> !ObjectUtils.isEmpty(j)).map(i -> i.getString("tjbbStatus"))
                .filter(StringUtils::isNotEmpty)
                .orElse("");
    }

    /**
     * 根据异步查询类型，返回对应的结果查询接口
     *
     * @param type 操作类型
     * @return 操作接口
     */
    protected AsyncDeductQueryService getAsyncDeductQueryService(String type) {
        // Returns null for every non-query type, and FpdkAsyncDeductQueryService turns that null
        // into a failure result.
        switch (type) {
            case MSG_SELECT_QUERY:
            case MSG_INVOICE_READY_SELECT_CONFIRM_QUERY: // 异步的查选功能和待申报抵扣清单处理，用的是同一个查询接口
                return new AsyncSelectQueryServiceImpl();
            case MSG_STATISTIC_CREATE_QUERY:
                return new AsyncStatisticCreateQueryServiceImpl();
            case MSG_STATISTIC_CONFIRM_QUERY:
                return new AsyncStatisticConfirmQueryServiceImpl();
            case MSG_INVOICE_DOWN_QUERY:
                return new AsyncInvoiceDownQueryServiceImpl();
            default:
                return null;
        }
    }

    /**
     * 校验传入的异步标识,0否，1是
     *
     * @param asyncFlag 异步标识
     */
    protected void checkValue(String asyncFlag, String params) {
        // Validates against {"0", "1"}. params is only the name shown in the error message.
        checkValue(asyncFlag, params, new String[]{"0", "1"});
    }

    /**
     * 校验传入的的值
     *
     * @param param      传入的值
     * @param params     参数名称
     * @param valueRange 值范围
     */
    protected void checkValue(String param, String params, String[] valueRange) {
        // An empty value or an empty range skips validation, so optional parameters are checked
        // only when present. For example, status "3" against {"1", "2"} throws a PARAM_ERROR
        // message listing "1,2".
        if (StringUtils.isNotEmpty(param) && !ObjectUtils.isEmpty(valueRange)) {
            if (!Arrays.asList(valueRange).contains(param)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager
                        .loadKDString("参数有误，%1$s的可选值为[%2$s]", "AbstractFpdkService_6", "imc-rim-formplugin"), params, StringUtils.join(valueRange, ",")));
            }
        }
    }

    /**
     * 根据异步标识获取处理状态
     *
     * @param asyncFlag 异步标识
     * @return 处理状态值
     */
    protected String getHandleStatus(String asyncFlag) {
        // asyncFlag "1" maps to handle status "3". Anything else, including null, maps to "1".
        return "1".equals(asyncFlag) ? "3" : "1";
    }

    /**
     * 通过传递的税号，去获取对应的组织id
     */
    protected List<Long> getAllOrgIdByTaxNo(String taxNo) {
        List<Map<String, String>> orgList = TenantUtils.queryChildOrgList(taxNo);
        if (ObjectUtils.isEmpty(orgList)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("税号[%s]和组织关系不存在，请在发票云-基础资料-企业管理-企业信息中维护税号与组织的关系", "AbstractFpdkService_5", "imc-rim-formplugin"), taxNo));
        }
        // Rows with an empty orgId are dropped. A non-numeric orgId would throw
        // NumberFormatException from Long.parseLong.
        return orgList.stream().map(s -> s.get("orgId")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
    }

}
