package kd.imc.rim.common.invoice.deduction;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;

/**
 * 把一个批次下载到的待处理进项发票（rim_down_input）处理为收票云发票
 */
public class DealInputTableTask implements Runnable {

    private final RequestContext requestContext;
    private final String batchNo;

    public DealInputTableTask(RequestContext requestContext, String batchNo) {
        this.requestContext = requestContext;
        this.batchNo = batchNo;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        InvoiceDownHelper.dealInvoice(Collections.singleton(batchNo));
    }
}
