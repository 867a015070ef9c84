package kd.imc.rim.common.invoice.deduction;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 预勾选（本地）：增值税发票的勾选状态记为预勾选（authenticate_flag 4），旅客运输发票记为预抵扣（transport_deduction 2）
 */
public class ReadyDeductSelectSerive {

    /**
     * @param invoices 行 {serial_no, deduction_purpose, not_deductible_type, effective_tax_amount, tax_period, authenticate_flag}
     * @param flag     4 预勾选，0 撤销预勾选
     * @return 更新的张数
     */
    public int readyDeductSelect(JSONArray invoices, String flag, Date taxPeriod, String batchNo) {
        int count = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject row = invoices.getJSONObject(i);
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "authenticate_flag",
                    new QFilter("serial_no", "=", row.getString("serial_no")).toArray());
            if (invoice == null) {
                continue;
            }
            boolean ready = "4".equals(flag);
            invoice.set("authenticate_flag", flag);
            invoice.set("deduction_purpose", ready ? row.getString("deduction_purpose") : "");
            invoice.set("not_deductible_type", ready ? row.getString("not_deductible_type") : "");
            invoice.set("tax_period", ready ? row.getString("tax_period") : "");
            if (ready && row.getBigDecimal("effective_tax_amount") != null) {
                invoice.set("effective_tax_amount", row.getBigDecimal("effective_tax_amount"));
            }
            invoice.set("select_batch_no", batchNo);
            SaveServiceHelper.save(new DynamicObject[]{invoice});
            count++;
        }
        return count;
    }

    /**
     * @param flag 2 预抵扣，0 撤销
     */
    public int readyDeductTransport(List<String> serialNos, String flag, Date taxPeriod, String batchNo) {
        if (serialNos == null || serialNos.isEmpty()) {
            return 0;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "transport_deduction", new QFilter("serial_no", "in", serialNos).toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("transport_deduction", flag);
            invoice.set("tax_period", "2".equals(flag) && taxPeriod != null ? DateUtils.format(taxPeriod, "yyyyMM") : "");
            invoice.set("select_batch_no", batchNo);
        }
        SaveServiceHelper.save(invoices);
        return invoices.length;
    }
}
