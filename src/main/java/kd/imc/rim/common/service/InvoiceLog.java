package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票与单据的操作日志
 */
public class InvoiceLog {

    private InvoiceLog() {
    }

    /**
     * 记录单据操作（如 api 保存、删除单据）的请求报文
     */
    public static void insertExpenseLog(String operate, String billId, String billNo, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
        log.set("operate", operate);
        log.set("bill_id", billId);
        log.set("bill_no", billNo);
        log.set("content", content);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
