/*
 * Handles asynchronous results of confirming a statistics table: it finishes logs like the parent
 * class, but each success updates the tax number's deductions to status 2.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;

/**
 * 确认统计表的异步结果：确认成功时已勾选的发票记为已认证
 */
public class AsyncStatisticConfirmQueryServiceImpl extends AsyncStatisticCreateQueryServiceImpl {

    @Override
    protected void afterSuccess(DynamicObject log) {
        DeductStatisticsService.updateDeduction(log.getString("tax_no"), "2");
    }
}
