/*
 * Verifies one pending invoice record through the invoice check service and saves the outcome on
 * that record in a single transaction. On a successful check it also marks the main invoice with
 * the same serial number as checked. The caller gets a JSON result code back: "0001" for a null
 * record, "0002" when saving fails, otherwise success.
 */
package kd.imc.rim.schedule.invoicecheck.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.TenantUtils;

public class InvoiceCheckTask implements Callable<JSONObject> {

    private RequestContext ctx;

    private DynamicObject unCheckObject;

    /**
     * The context is kept so call() can bind it on whatever thread runs the task.
     */
    public InvoiceCheckTask(RequestContext ctx, DynamicObject unCheckObject){
        this.ctx = ctx;
        this.unCheckObject = unCheckObject;
    }

    @Override
    public JSONObject call() throws Exception {
        // This returns before the context is bound, so no service is touched for a null record.
        if (null == unCheckObject){
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空",
                    "InvoiceCheckTask_5", "imc-rim-formplugin",new Object[0]));
        }
        // Binds the submitter's context to the current thread, so that RequestContext.get() below
        // reads the caller's org and user.
        RequestContext.copyAndSet(ctx);
        String invoiceCode = unCheckObject.getString("invoice_code");
        String invoiceNo =  unCheckObject.getString("invoice_no");
        Date invoiceDate =  unCheckObject.getDate("invoice_date");
        BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
        String checkCode =  unCheckObject.getString("check_code");

        Long invoiceType =  unCheckObject.getLong("invoice_type");

        CheckParam checkParam=new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount,
                checkCode, null);
        Map<String, Object> extMap= Maps.newHashMap();
        extMap.put("orgId",RequestContext.get().getOrgId());
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo",taxNo);
        extMap.put("eid",RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, ctx.getOrgId(), taxNo);
        String errorCode = checkResult.getErrcode();


        // Both saves (the pending record and the main invoice) join one required transaction. Any
        // throwable marks it for rollback, so neither change persists, and "0002" is returned with
        // the exception message.
        try(TXHandle txHandle = TX.required()){
            try {
                // Only CheckContant.SUCCESS sets status "1"; every other errcode sets "2". The
                // errcode itself is stored in check_result either way.
                if(CheckContant.SUCCESS.equals(errorCode)){
                    unCheckObject.set("check_status","1");
                    String fserial_no=unCheckObject.getString("serial_no");
                    // An empty serial number makes checkExist return false, so such a record is
                    // also set to delete "3".
                    Boolean isExist= checkExist(fserial_no);
                    if(!isExist){
                        //如果不存在，则更新为删除
                        unCheckObject.set("delete","3");
                    }
                    updateInvoiceMainBySerialNo(fserial_no);
                }else{
                    unCheckObject.set("check_status","2");
                }
                // The counter is read and incremented before saving, e.g. a stored 2 becomes 3.
                int check_times = unCheckObject.getInt("check_times");
                unCheckObject.set("check_times",++check_times);
                unCheckObject.set("check_time",new Date());
                unCheckObject.set("check_result",errorCode);
                unCheckObject.set("update_time",new Date());
                SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
            }catch (Throwable e){
                txHandle.markRollback();
                return ResultContant.createJSONObject("0002", String.format(ResManager.loadKDString("查验失败：%1$s",
                        "InvoiceCheckTask_4", "imc-rim-formplugin",new Object[0]),e.getMessage()));

            }
        }

        // Success here means the outcome was saved, not that the invoice passed; a failed check
        // shows only in check_status and check_result.
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 根据流水号更新发票主表的查验状态
     */
    private void updateInvoiceMainBySerialNo(String fserial_no) {
        // Without a serial number there is no main invoice to match, so nothing is updated.
        if(StringUtils.isEmpty(fserial_no)){
            return;
        }
        QFilter filter=new QFilter("serial_no", "=", fserial_no);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_invoice","id,check_status,check_result,check_times,check_time,check_result,update_time",new QFilter[]{filter});
        if(obj == null){
            return;
        }
        int main_check_times  = obj.getInt("check_times");
        obj.set("check_status","1");
        main_check_times++;
        obj.set("check_times",main_check_times);
        // The main record's check_result is cleared rather than given the errcode, because this
        // runs only after a successful check.
        obj.set("check_result","");
        obj.set("check_time",new Date());
        obj.set("update_time",new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Returns true when at least one rim_expense_relation row carries this serial number, and
     * false for an empty serial number.
     */
    private Boolean checkExist(String fserial_no){
        if(StringUtils.isEmpty(fserial_no)){
            return Boolean.FALSE;
        }
        QFilter filter=new QFilter("serial_no", "=", fserial_no);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "id", new QFilter[]{filter});
        return !CollectionUtils.isEmpty(collection);
    }
}
