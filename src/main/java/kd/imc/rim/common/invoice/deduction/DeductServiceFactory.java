/*
 * Picks the tax-bureau deduction service by receiving-channel code and builds the services that
 * hang off it. Only the new e-tax channel code yields a service, so any other code makes the
 * deduction and header-download factories return null, and callers must check for that. The
 * header-download service is a lambda that turns a request into the bureau's query JSON and hands
 * it to the deduction service. The select-result service is built the same way for every channel.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 按收票通道取税局抵扣服务，没有实现的通道为 null
 */
public class DeductServiceFactory {

    private DeductServiceFactory() {
    }

    /**
     * 页面上使用的抵扣服务：所属期取组织税号的
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId, kd.bos.form.plugin.AbstractFormPlugin plugin) {
        DeductService service = newInstanceForDeduct(dkType, orgId);
        return service;
    }

    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        // The constant is compared against dkType, so a null dkType does not throw and simply
        // falls through to null.
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        }
        return null;
    }

    /**
     * 发票表头下载：按开票日期（或属期）向税局查询进项发票，一次取全
     */
    public static kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService newInstanceForInvoiceMainInfoDown(String dkType, Long orgId,
            kd.bos.form.plugin.AbstractFormPlugin plugin) {
        DeductService service = newInstanceForDeduct(dkType, orgId);
        if (service == null) {
            return null;
        }
        // A Date in taxPeriod selects sync type 03 with a yyyyMM condition, such as "202403".
        // Otherwise type 04 uses a "start,end" day range, such as "2024-03-01,2024-03-31", and
        // then both startDate and endDate must be present.
        return param -> {
            java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
            com.alibaba.fastjson.JSONObject query = new com.alibaba.fastjson.JSONObject();
            query.put("taxNo", param.getString("taxNo"));
            Object taxPeriod = param.get("taxPeriod");
            if (taxPeriod instanceof java.util.Date) {
                query.put("synctype", "03");
                query.put("synccondition", new java.text.SimpleDateFormat("yyyyMM").format((java.util.Date) taxPeriod));
            } else {
                query.put("synctype", "04");
                query.put("synccondition", day.format(param.getDate("startDate")) + "," + day.format(param.getDate("endDate")));
            }
            // The invoice type goes in a nested searchOpt object rather than at the top level of
            // the query.
            query.put("searchOpt", new com.alibaba.fastjson.JSONObject().fluentPut("invoiceType", param.getString("invoiceType")));
            return service.queryInvoices(query);
        };
    }

    /**
     * 勾选结果落地的服务：各通道的税局结果报文相同
     */
    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        return new DeductSelectService();
    }
}
