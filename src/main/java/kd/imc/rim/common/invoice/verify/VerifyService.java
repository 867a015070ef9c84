package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 合规校验
 */
public class VerifyService {

    private VerifyService() {
    }

    /**
     * 查重：已关联其他单据（billId 之外）的发票不可导入（errorLevel 0，校验结果写入 verifyResult、validateMessage）
     */
    public static void verifySequenceNo(Map<String, Object> customParam, JSONObject invoices) {
        JSONArray array = new JSONArray();
        array.addAll(invoices.values());
        verifySequenceNo(customParam, array);
    }

    public static void verifySequenceNo(Map<String, Object> customParam, JSONArray invoices) {
        Object billId = customParam == null ? null : customParam.get("billId");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.containsKey("serial_no") ? invoice.getString("serial_no") : invoice.getString("serialNo");
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            if (billId != null && StringUtils.isNotEmpty(String.valueOf(billId))) {
                filter.and("expense_id", "!=", String.valueOf(billId));
            }
            DynamicObject used = QueryServiceHelper.queryOne("rim_expense_relation", "expense_num", filter.toArray());
            if (used == null) {
                continue;
            }
            String msg = String.format(ResManager.loadKDString("发票已关联单据%1$s，不能重复使用", "VerifyService_0", "imc-rim-common"),
                    used.getString("expense_num"));
            JSONObject item = new JSONObject();
            item.put("config", "0");
            item.put("msg", msg);
            JSONArray verifyResult = invoice.getJSONArray("verifyResult") == null ? new JSONArray() : invoice.getJSONArray("verifyResult");
            verifyResult.add(item);
            invoice.put("verifyResult", verifyResult);
            invoice.put("validateMessage", msg);
            invoice.put("errorLevel", "0");
        }
    }
}
