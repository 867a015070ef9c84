package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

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
     * 组织当前的税款所属期（yyyyMM）
     */
    default String getTaxPeriod() {
        return null;
    }
}
