package kd.imc.rim.common.invoice.check;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.schedule.invoicecheck.task.InvoiceCheckTask;

/**
 * 未查验发票列表（rim_invoice_uncheck）与发票编辑的重新查验：一条未查验记录交给查验任务 InvoiceCheckTask
 */
public class UnCheckListCheckTask extends InvoiceCheckTask {

    public UnCheckListCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
        super(ctx, unCheckObject);
    }
}
