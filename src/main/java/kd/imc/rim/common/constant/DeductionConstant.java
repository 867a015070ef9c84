/*
 * Gathers helpers for tax-bureau deduction. It picks the receiving channel for a tax number from
 * config, resolves and caches the tax period, builds the JSON parameters and per-invoice messages
 * sent for selection, and reads current-period sales estimates. getSkssq reaches the bureau
 * through getDkType and DeductServiceFactory. It shares the cache key with cacheSkssq and
 * updateSkssq, so a period stored by either getSkssq or cacheSkssq also blocks manual edits.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 税局抵扣
 */
public class DeductionConstant {

    /** 收票通道：新版电子税务局客户端 */
    public static final String DK_TYPE_NEW_ETAX = "4";

    /**
     * Cache keys are this prefix plus the tax number. getSkssq, cacheSkssq and updateSkssq must
     * build the same key for the period to be shared.
     */
    private static final String SKSSQ_CACHE = "rim_skssq_";

    private DeductionConstant() {
    }

    /**
     * 税号的收票通道：税局抵扣参数 dktype_税号，未配置时为新版电子税务局客户端
     */
    public static String getDkType(String taxNo) {
        // A null taxNo builds the key dktype_null. Any non-empty configured value is returned as
        // it is; only an empty value falls back to "4".
        String dkType = RimConfigUtils.getConfig("rim_deduction", "dktype_" + taxNo);
        return StringUtils.isEmpty(dkType) ? DK_TYPE_NEW_ETAX : dkType;
    }

    /**
     * 税号当前的税款所属期 yyyyMM：先取缓存，再问税局，都没有时为当月
     */
    public static String getSkssq(String taxNo) {
        // A cached period short-circuits the bureau call. It is refreshed only after the entry
        // written below with timeout 3600 expires.
        String skssq = CacheHelper.get(SKSSQ_CACHE + taxNo);
        if (StringUtils.isNotEmpty(skssq)) {
            return skssq;
        }
        // The service is chosen from the tax number's channel and the current request's org. A
        // null service skips the query and leaves result null.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(getDkType(taxNo), RequestContext.get().getOrgId());
        JSONObject result = deductService == null ? null : deductService.queryTaxperiod(taxNo);
        if (ResultContant.isSuccess(result) && result.getJSONObject(ResultContant.DATA) != null) {
            skssq = result.getJSONObject(ResultContant.DATA).getString("skssq");
        }
        // The current-month fallback is not cached. Each call asks the bureau again until it
        // answers, and updateSkssq keeps allowing manual edits meanwhile.
        if (StringUtils.isEmpty(skssq)) {
            return DateUtils.format(new Date(), "yyyyMM");
        }
        CacheHelper.put(SKSSQ_CACHE + taxNo, skssq, 3600);
        return skssq;
    }

    /**
     * 组织的税款所属期 yyyyMM
     */
    public static String getSkssq(Long orgId) {
        // The org is resolved to its tax number first, so orgs that share a tax number share one
        // cached period.
        return getSkssq(TenantUtils.getTaxNoByOrgId(orgId));
    }

    /**
     * 税局答复的税款所属期记入缓存
     */
    public static void cacheSkssq(String taxNo, String skssq) {
        // Uses the same key and timeout as getSkssq. The stored period is then returned by
        // getSkssq and makes updateSkssq false until it expires.
        CacheHelper.put(SKSSQ_CACHE + taxNo, skssq, 3600);
    }

    /**
     * 勾选请求的公共参数：查询类型定抵扣用途，操作类型 deduction_unselect 为撤销
     */
    public static JSONObject getSelectParamJson(Object queryType, Object operateType, Long invoiceType) {
        JSONObject param = new JSONObject();
        // queryType is turned into text only when it is not null, so a null type maps to purpose
        // "1".
        String purpose = getDeductionPurposeByQueryType(queryType == null ? null : String.valueOf(queryType));
        param.put("deductionPurpose", purpose);
        // An unselect operation passes flag "0", which negates the mode. For example, queryType
        // "undeduction" with deduction_unselect gives purpose "2" and mode "-2".
        param.put("deductibleMode", getDeductibleMode(purpose, "deduction_unselect".equals(operateType) ? "0" : "1"));
        param.put("operateType", operateType);
        param.put("invoiceType", invoiceType);
        return param;
    }

    /**
     * 发票转为勾选报文，带抵扣用途
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String deductionPurpose) {
        // Builds the base message first and overrides its deductionPurpose only when a non-empty
        // purpose is given; otherwise the invoice's own deduction_purpose stays.
        JSONObject json = createSelectJson(invoice);
        if (StringUtils.isNotEmpty(deductionPurpose)) {
            json.put("deductionPurpose", deductionPurpose);
        }
        return json;
    }

    /**
     * 勾选方式：抵扣用途（1 抵扣、2 不抵扣、3 退税），撤销勾选（authenticateFlag 0）时为负数
     */
    public static String getDeductibleMode(String deductionPurpose, String authenticateFlag) {
        // Any flag other than "0", including null, keeps the sign. For example, ("3", "0") gives
        // "-3" and ("1", "1") gives "1".
        return ("0".equals(authenticateFlag) ? "-" : "") + deductionPurpose;
    }

    /** 勾选请求由税局异步处理的通道 */
    public static boolean isAsyncGxRequest(String dkType) {
        // Channels "3" and "5" are asynchronous; the default channel "4" is not.
        return "3".equals(dkType) || "5".equals(dkType);
    }

    /**
     * 系统判断增值税发票是否可抵扣：可抵扣类型、正常状态、有税额，返回 "1" 可抵扣，"0" 不可抵扣
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoice) {
        String status = invoice.getString("invoiceStatus");
        // totalTaxAmount is preferred, and taxAmount is read only when totalTaxAmount is blank.
        BigDecimal tax = BigDecimalUtil.transDecimal(StringUtils.isNotBlank(invoice.get("totalTaxAmount")) ? invoice.get("totalTaxAmount") : invoice.get("taxAmount"));
        // An empty status counts as normal, the same as "0".
        boolean normal = StringUtils.isEmpty(status) || "0".equals(status);
        // Tax must be strictly positive, so zero or negative tax gives "0". invoiceType is
        // compared as a type id: a SPECIAL_PAPER id with status "0" and tax 13 gives "1", while
        // its aws code "4" would give "0".
        return InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoiceType")) && normal && tax.signum() > 0 ? "1" : "0";
    }

    /**
     * 发票（rim_invoice 的查询行）转为税局勾选报文
     */
    public static JSONObject createSelectJson(DynamicObject invoice) {
        JSONObject json = new JSONObject();
        json.put("serialNo", invoice.getString("serial_no"));
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
        // The stored type id is converted to its aws code, e.g. a SPECIAL_PAPER id becomes "4"; an
        // unknown id gives null.
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"))));
        json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        BigDecimal effective = invoice.getBigDecimal("effective_tax_amount");
        // Effective tax falls back to total tax when it is missing or zero, so the message carries
        // the full tax unless a non-zero effective amount is stored.
        json.put("effectiveTaxAmount", effective == null || effective.signum() == 0 ? invoice.getBigDecimal("total_tax_amount") : effective);
        json.put("deductionPurpose", invoice.getString("deduction_purpose"));
        json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        return json;
    }

    /**
     * 当前组织的收票通道
     */
    public static String getDkType() {
        // Resolves the current request's org to its tax number, then applies that tax number's
        // channel config.
        return getDkType(TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId()));
    }

    /**
     * 查询类型的抵扣用途：undeduction 不抵扣 2，drawback 退税 3，其余抵扣 1
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Any query type ending with undeduction is treated as no deduction. Only the exact string
        // drawback gives refund, and everything else, including null, gives "1".
        if (queryType != null && queryType.endsWith("undeduction")) {
            return "2";
        }
        return "drawback".equals(queryType) ? "3" : "1";
    }

    /**
     * 税款所属期能否手工修改：税局未答复税款所属期时可改
     */
    public static boolean updateSkssq(String taxNo) {
        // Returns true while no period is cached. Once getSkssq or cacheSkssq stores one, edits
        // are blocked until the entry expires.
        return StringUtils.isEmpty(CacheHelper.get(SKSSQ_CACHE + taxNo));
    }

    /**
     * 组织在所属期录入的本期销项预估（rim_current_tax_add）：sale_tax_amount、surplus_tax_amount、sale_amount，没有时为空
     */
    public static Map<String, BigDecimal> getCurrentTaxAmount(Long orgId, Date taxPeriod) {
        // A missing row gives an empty map rather than null, so callers find the three keys
        // absent.
        Map<String, BigDecimal> map = new HashMap<>(4);
        // The period is matched by its yyyyMM text, so any date within a month selects the same
        // row.
        DynamicObject row = QueryServiceHelper.queryOne("rim_current_tax_add", "sale_tax_amount,surplus_tax_amount,sale_amount",
                new QFilter("org", "=", orgId).and("tax_period", "=", DateUtils.format(taxPeriod, "yyyyMM")).toArray());
        if (row != null) {
            map.put("sale_tax_amount", row.getBigDecimal("sale_tax_amount"));
            map.put("surplus_tax_amount", row.getBigDecimal("surplus_tax_amount"));
            map.put("sale_amount", row.getBigDecimal("sale_amount"));
        }
        return map;
    }

    /**
     * 清除逐个税号登录勾选的页面缓存，下次确认重新开始
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        // Clears the current tax number, the login tax number, the title and the accumulated
        // result together, so a restarted run does not pick up mid-loop state.
        pageCache.remove("deduct_tax_no");
        pageCache.remove("loginTaxNo");
        pageCache.remove("deduct_title");
        pageCache.remove("operation_result");
    }
}
