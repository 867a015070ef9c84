/*
 * Contract for one tax-bureau channel; its bureau calls return JSON with errcode, description and
 * data, checked with ResultContant.isSuccess. The default methods build on those calls. Page login
 * falls back to plain login. The page form of history statistics regroups the invoices from
 * queryHistoryStatistics by type through StatisticService. Both post-async table queries reuse
 * getStatisticTable, and getTaxPeriod(taxNo) reads skssq from queryTaxperiod and caches it.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 税局抵扣服务（按收票通道实现），结果为 {errcode, description, data}
 */
public interface DeductService {

    /**
     * 登录税局
     */
    JSONObject login(String taxNo);

    /**
     * 当前税款所属期 data {skssq, taxPeriod, tjbbStatus}
     */
    JSONObject queryTaxperiod(String taxNo);

    /**
     * 变更税款所属期 {taxNo, taxPeriod, status}
     */
    JSONObject changeTaxperiod(JSONObject param);

    /**
     * 抵扣统计表 data {taxPeriod, skssq, createTjbbStatus, updateTime, isAllowQxTj, isAllowQrtj, isAllowGxInvoice, tjxx}
     */
    JSONObject getStatisticTable(JSONObject param);

    JSONObject createStatisticTable(JSONObject param);

    JSONObject cancelStatisticTable(JSONObject param);

    JSONObject confirmStatisticTable(JSONObject param);

    /**
     * 勾选（撤销勾选）发票 data {success, fail}
     */
    JSONObject gxInvoices(JSONObject param);

    /**
     * 下载发票：按日期区间（synctype 04）或按所属期（synctype 03），data 为发票数组（异步时为 {taskNo}）
     */
    JSONObject queryInvoices(JSONObject param);

    /**
     * 历史所属期（yyyy-MM）的抵扣统计 data {tjxx, invoices}
     */
    JSONObject queryHistoryStatistics(String taxNo, String period);

    /**
     * 页面操作前登录税局：客户端要登录时打开登录页，关闭后回到 operationKey 的操作，结果为 NEED_LOGIN
     */
    default JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        // The default ignores operationKey and plugin and just logs in by tax number, so it never
        // opens a login page.
        return login(taxNo);
    }

    /**
     * 历史所属期统计，页面用的形式：data 为发票数组，tjxx 为按发票类型的抵扣与不抵扣合计
     */
    default JSONObject queryHistoryStatistics(String taxNo, String period, boolean pageForm) {
        JSONObject result = queryHistoryStatistics(taxNo, period);
        // A null result, a failure or a missing data object is returned unchanged.
        JSONObject data = result == null ? null : result.getJSONObject(ResultContant.DATA);
        if (!ResultContant.isSuccess(result) || data == null) {
            return result;
        }
        // Missing invoices count as an empty array, which yields an empty tjxx.
        JSONArray invoices = data.getJSONArray("invoices") == null ? new JSONArray() : data.getJSONArray("invoices");
        Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();
        for (int i = 0; i < invoices.size(); i++) {
            // Each invoice is counted under its own invoiceType; types without a row in the map
            // are skipped.
            StatisticService.getStatictMapData(statisticMap, invoices.getJSONObject(i), invoices.getJSONObject(i).getString("invoiceType"));
        }
        result.put("taxPeriod", data.getString("taxPeriod"));
        result.put("tjxx", StatisticService.toArray(statisticMap));
        // The result is changed in place: taxPeriod and tjxx move to the top level and data
        // becomes the flat invoice array. E.g. two invoices of one type with purposes 1 and 2 give
        // one tjxx row with deductibleNum 1 and unDeductibleNum 1.
        result.put(ResultContant.DATA, invoices);
        return result;
    }

    /** 异步生成（作废）后查询统计表 */
    default JSONObject queryStatisticTable(JSONObject param) {
        return getStatisticTable(param);
    }

    /** 异步确认后查询统计表 */
    default JSONObject queryConfirmStatisticTable(JSONObject param) {
        return getStatisticTable(param);
    }

    /** 出口退税统计表 data {taxPeriod, skssq, tjInfoArr} */
    JSONObject getDrawbackStatisticTable(JSONObject param);

    /** 确认出口退税统计表 */
    JSONObject drawbackStatisticConfirm(JSONObject param);

    /**
     * 组织当前的税款所属期（yyyyMM）
     */
    default String getTaxPeriod() {
        // The base form has no tax number to ask the bureau with and returns null.
        return null;
    }

    /**
     * 向税局查询税号当前的税款所属期（yyyyMM）并记入缓存
     */
    default String getTaxPeriod(String taxNo) {
        JSONObject result = queryTaxperiod(taxNo);
        // A failure or a missing data object gives null.
        if (ResultContant.isSuccess(result) && result.getJSONObject(ResultContant.DATA) != null) {
            String skssq = result.getJSONObject(ResultContant.DATA).getString("skssq");
            if (StringUtils.isNotEmpty(skssq)) {
                // Only a non-empty skssq is cached, but an empty one is still returned.
                DeductionConstant.cacheSkssq(taxNo, skssq);
            }
            return skssq;
        }
        return null;
    }
}
