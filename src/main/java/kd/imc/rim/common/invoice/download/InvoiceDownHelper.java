package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 下载日志（rim_down_log）与下载到的发票（rim_down_input）
 */
public class InvoiceDownHelper {

    private InvoiceDownHelper() {
    }

    public static void updateDescription(List<DynamicObject> downLogs, String description) {
        for (DynamicObject log : downLogs) {
            log.set("description", description);
            log.set("modifytime", new Date());
        }
        SaveServiceHelper.save(downLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 已下载的日志按批次数处理成功的发票（rim_down_input 的 sync_status 1）：全部处理完为完成（1），
     * 部分处理为部分完成（3）
     */
    public static void updateSuccessStatus(DynamicObject[] downLogs) {
        List<DynamicObject> changed = new ArrayList<>(downLogs.length);
        for (DynamicObject log : downLogs) {
            QFilter batch = new QFilter("batch_no", "=", log.getString("batch_no"));
            int all = QueryServiceHelper.query("rim_down_input", "id", batch.toArray()).size();
            int success = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{batch, new QFilter("sync_status", "=", "1")}).size();
            String status = all > 0 && success == all ? "1" : success > 0 ? "3" : log.getString("gov_status");
            if (success != log.getInt("success_num") || !status.equals(log.getString("gov_status"))) {
                log.set("success_num", success);
                log.set("gov_status", status);
                log.set("modifytime", new Date());
                changed.add(log);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 下载到的发票记为待处理（sync_status 2）；同一批次已有的发票（代码、号码相同）不再记
     *
     * @return 新记的张数
     */
    public static int saveDownInput(DynamicObject downLog, String inout, JSONArray invoices) {
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            QFilter same = new QFilter("batch_no", "=", downLog.getString("batch_no")).and("invoice_no", "=", invoice.getString("invoiceNo"))
                    .and("invoice_code", "=", invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode"));
            if (QueryServiceHelper.exists("rim_down_input", same.toArray())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
            row.set("batch_no", downLog.getString("batch_no"));
            row.set("tax_no", downLog.getString("tax_no"));
            row.set("org", DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")));
            row.set("inout", inout);
            row.set("invoice_code", invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode"));
            row.set("invoice_no", invoice.getString("invoiceNo"));
            row.set("json", invoice.toJSONString());
            row.set("sync_status", "2");
            row.set("handle_num", 0);
            row.set("createtime", new Date());
            row.set("modifytime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }
}
