/*
 * Turns one download batch into receipt invoices. If rim_input_table has no status-0 rows for the
 * batch, it collects the rim_down_input ids with sync_status 2 and hands them to
 * InputInvoiceDealService. Otherwise it parses each row's json into one array and saves it as
 * pending input under a new download log carrying the first row's tax number and organization. It
 * then runs the batch's invoice processing, and only after that saves the rows as status 1.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;

/**
 * 把一个批次处理为收票云发票：下载到的表头（rim_input_table 待处理的行）经待处理进项发票（rim_down_input）处理；
 * 没有表头时，处理该批次导入到 rim_down_input 的发票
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
        // Only status 0 rows are read, so after the rows are saved as 1 a rerun of the same batch
        // takes the import branch instead.
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_input_table", "batch_no,org,tax_no,json,status",
                new QFilter("batch_no", "=", batchNo).and("status", "=", "0").toArray());
        if (rows.length == 0) {
            List<Object> ids = new ArrayList<>(16);
            for (DynamicObject row : QueryServiceHelper.query("rim_down_input", "id", new QFilter("batch_no", "=", batchNo).and("sync_status", "=", "2").toArray())) {
                ids.add(row.get("id"));
            }
            new InputInvoiceDealService(requestContext, null).deal(requestContext, ids);
            return;
        }
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : rows) {
            invoices.add(JSONObject.parseObject(row.getString("json")));
            // The status change stays in memory until the final save, so if saving the input or
            // processing throws, the rows remain 0.
            row.set("status", "1");
        }
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("batch_no", batchNo);
        // All rows share the batch number through the filter; tax number and organization come
        // from the first row alone.
        downLog.set("tax_no", rows[0].getString("tax_no"));
        downLog.set("org", rows[0].get("org"));
        InvoiceDownHelper.saveDownInput(downLog, "1", invoices);
        InvoiceDownHelper.dealInvoice(Collections.singleton(batchNo));
        SaveServiceHelper.save(rows);
    }
}
