/*
 * Pushes the signed state of invoices to the expense reimbursement service through a
 * cross-application business call.
 */
package kd.imc.rim.common.expense.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 发票签收结果回调报销系统（费用报销 fi.er 的微服务 InvoiceSignService）
 */
public class ExpenseCallBackService {

    private static final Log logger = LogFactory.getLog(ExpenseCallBackService.class);

    private ExpenseCallBackService() {
    }

    /**
     * @param status 1 已签收，0 未签收
     */
    public static void signInvoiceBatch(List<String> serialNos, String status) {
        // A null or empty list makes no remote call.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        try {
            // Any runtime failure of the call is logged and swallowed, so callers cannot tell
            // whether the reimbursement system received the state.
            DispatchServiceHelper.invokeBizService("fi", "er", "InvoiceSignService", "signInvoice", serialNos, status);
        } catch (RuntimeException e) {
            logger.error("回调报销系统签收状态失败", e);
        }
    }
}
