/*
 * Queries the tax bureau's confirmed statistics for the previous tax period and passes the reply
 * to the inherited saveDownResult with data type "2", reusing the header download's logging and
 * detail rows.
 */
package kd.imc.rim.common.invoice.download.impl;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 统计表下载：上一税款所属期已确认统计表的发票，记为下载明细（数据类型 2 统计表发票）
 */
public class TaxPeriodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    @Override
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        Calendar last = Calendar.getInstance();
        last.setTime(new Date());
        // Calendar.add rolls the year back as needed, so in January the period is December of the
        // previous year.
        last.add(Calendar.MONTH, -1);
        String period = DateUtils.format(last.getTime(), "yyyy-MM");
        saveDownResult(orgId, taxNo, "2", getDeductService(taxNo, orgId).queryHistoryStatistics(taxNo, period));
    }
}
