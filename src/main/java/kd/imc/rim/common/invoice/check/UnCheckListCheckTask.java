/*
 * Runs the inherited check task for one unchecked-invoice record. A successful run whose
 * check_result is not the success code is turned into a result carrying that code and its
 * description.
 */
package kd.imc.rim.common.invoice.check;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.schedule.invoicecheck.task.InvoiceCheckTask;

/**
 * 未查验发票列表（rim_invoice_uncheck）与发票编辑的重新查验：一条未查验记录交给查验任务 InvoiceCheckTask
 */
public class UnCheckListCheckTask extends InvoiceCheckTask {

    /**
     * The same object handed to the parent task, read again after super.call() has run.
     */
    private final DynamicObject unCheckObject;

    public UnCheckListCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
        super(ctx, unCheckObject);
        this.unCheckObject = unCheckObject;
    }

    /**
     * 查验任务记下税局的结果码（check_result）；未查验通过时返回该结果码与说明，列表与编辑页不计为查验成功
     */
    @Override
    public JSONObject call() throws Exception {
        JSONObject result = super.call();
        // A failed call, or a check_result equal to the success code, passes through unchanged.
        if (!ResultContant.isSuccess(result) || CheckContant.SUCCESS.equals(unCheckObject.getString("check_result"))) {
            return result;
        }
        String errcode = unCheckObject.getString("check_result");
        return ResultContant.createJSONObject(errcode, CheckContant.getCheckResultDesc(errcode));
    }
}
