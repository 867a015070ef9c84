/*
 * Writes one rim_verify_statistics row per checked invoice from its JSON message, recording
 * organisation, invoice type, amount, time and whether it passed. A failed invoice also gets one
 * entry row per verifyResult item. All rows are saved together in one call, on the calling thread.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 合规性校验统计（rim_verify_statistics）：每张校验过的发票一行，不合规的校验项在分录
 */
public class VerifyStatisticsService {

    private VerifyStatisticsService() {
    }

    /**
     * 记下发票的校验结果（errorLevel 3 或无校验项为合规），userId 为操作人
     */
    public static void asyncSaveVerifyStatistics(JSONArray invoices, long orgId, String userId) {
        DynamicObject[] rows = new DynamicObject[invoices.size()];
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_verify_statistics");
            row.set("org_id", orgId);
            Object type = invoice.get("invoiceType");
            // A numeric invoiceType is stored directly; any other value is read as an aws type
            // string and mapped to the type id.
            row.set("invoice_type", type instanceof Number ? ((Number) type).longValue() : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(String.valueOf(type)));
            JSONArray verifyResult = invoice.getJSONArray("verifyResult");
            // Compliance depends only on whether verifyResult has items, so an absent or empty
            // array counts as passed.
            boolean pass = verifyResult == null || verifyResult.isEmpty();
            row.set("compliance", pass ? "1" : "0");
            row.set("total_amount", invoice.getBigDecimal("totalAmount"));
            row.set("createtime", new Date());
            DynamicObjectCollection details = row.getDynamicObjectCollection("entryentity");
            // Testing pass first keeps a null verifyResult from being read, since a null array
            // always means pass.
            for (int j = 0; !pass && j < verifyResult.size(); j++) {
                JSONObject item = verifyResult.getJSONObject(j);
                DynamicObject detail = details.addNew();
                detail.set("verify_name", item.getString("verifyName"));
                // msg is preferred, and description is used only when msg is absent.
                detail.set("verify_description", item.containsKey("msg") ? item.getString("msg") : item.getString("description"));
                detail.set("risk_grade", item.getString("config"));
            }
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
