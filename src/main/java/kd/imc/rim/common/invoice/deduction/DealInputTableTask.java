package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;

/**
 * 把一个批次导入到临时表（rim_down_input）的发票处理为收票云发票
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
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("rim_down_input", "id", new QFilter("batch_no", "=", batchNo).and("sync_status", "=", "2").toArray())) {
            ids.add(row.get("id"));
        }
        new InputInvoiceDealService(requestContext, null).deal(requestContext, ids);
    }
}
