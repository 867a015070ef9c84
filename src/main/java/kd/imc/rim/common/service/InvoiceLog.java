/*
 * Writes audit rows to the rim_invoice_log entity, either one row for a bill operation or one row
 * per invoice serial number; every row records the current user and the time it was built.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

    /**
     * 记录发票操作（改组织、维护凭证等），每张发票一行
     */
    public static void insert(String operate, List<String> serialNos, String content) {
        // All rows are collected first and saved in a single call; an empty list still leads to a
        // save with an empty array.
        List<DynamicObject> logs = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
            log.set("operate", operate);
            log.set("serial_no", serialNo);
            log.set("content", content);
            log.set("creator", RequestContext.get().getCurrUserId());
            // Each row gets its own Date, so timestamps within one batch can differ by a few
            // milliseconds.
            log.set("create_time", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
