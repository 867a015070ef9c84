/*
 * Static compliance helpers over JSON invoice messages, holding no state. getVerfifyConfig picks
 * the active scheme for an organisation and flattens it into one config object. verifySequenceNo
 * marks invoices already tied to another bill: it appends to their verifyResult and sets
 * errorLevel and validateMessage. The two message builders turn a list of VerifyResultDto into
 * display text.
 */
package kd.imc.rim.common.invoice.verify;

import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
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
        // The array holds the map's own values, so marks written to JSONObject values also show up
        // in invoices.
        array.addAll(invoices.values());
        verifySequenceNo(customParam, array);
    }

    /**
     * 组织（orgId）适用的可用合规方案：先取指定了该组织的，再取适用全部组织的；方案的基础校验项（如 deadline_date、
     * expense_next_year、next_year_month），加黑名单 black_list_value、敏感词 sensitive_word_value；无方案时为空
     */
    public static JSONObject getVerfifyConfig(Map<String, Object> param) {
        Object orgId = param.get("orgId");
        DynamicObject scheme = null;
        for (DynamicObject row : QueryServiceHelper.query("rim_verify", "id,scope,base_config,black_list,sensitive_word,org_entry.org",
                new QFilter("status", "=", "1").toArray())) {
            // A scheme assigned to this organisation (scope "2") wins at once and stops the scan,
            // while the first scope "1" scheme is kept only as a fallback. Example: rows [scope 1
            // A, scope 2 B for org 5] pick B for orgId 5 and A for orgId 6.
            if ("2".equals(row.getString("scope")) && orgId != null && String.valueOf(orgId).equals(String.valueOf(row.get("org_entry.org")))) {
                scheme = row;
                break;
            }
            if (scheme == null && "1".equals(row.getString("scope"))) {
                scheme = row;
            }
        }
        JSONObject config = new JSONObject();
        if (scheme == null) {
            return config;
        }
        if (StringUtils.isNotEmpty(scheme.getString("base_config"))) {
            // Base config keys are merged at the top level, so the black-list and sensitive-word
            // keys added below sit beside them.
            config.putAll(JSONObject.parseObject(scheme.getString("base_config")));
        }
        if (StringUtils.isNotEmpty(scheme.getString("black_list"))) {
            config.put("black_list_value", JSONArray.parseArray(scheme.getString("black_list")));
        }
        if (StringUtils.isNotEmpty(scheme.getString("sensitive_word"))) {
            config.put("sensitive_word_value", JSONArray.parseArray(scheme.getString("sensitive_word")));
        }
        return config;
    }

    /**
     * 校验结果的提示：各项的提示以分号连接
     */
    public static String getResultMsg(List<VerifyResultDto> resultList) {
        StringBuilder msg = new StringBuilder();
        for (VerifyResultDto dto : resultList) {
            // Example: messages "A" and "B" give "A；B", and an empty list gives "".
            msg.append(msg.length() > 0 ? "；" : "").append(dto.getMsg());
        }
        return msg.toString();
    }

    /**
     * 校验结果的提示（页面展示用）：每项一段
     */
    public static String getResultMsgHtml(List<VerifyResultDto> resultList) {
        // An empty list yields "<div></div>".
        StringBuilder html = new StringBuilder("<div>");
        for (VerifyResultDto dto : resultList) {
            html.append("<p>").append(dto.getMsg()).append("</p>");
        }
        return html.append("</div>").toString();
    }

    public static void verifySequenceNo(Map<String, Object> customParam, JSONArray invoices) {
        Object billId = customParam == null ? null : customParam.get("billId");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.containsKey("serial_no") ? invoice.getString("serial_no") : invoice.getString("serialNo");
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            // With a non-empty billId, that bill's own relations are excluded, so importing into
            // the same bill again is not flagged.
            if (billId != null && StringUtils.isNotEmpty(String.valueOf(billId))) {
                filter.and("expense_id", "!=", String.valueOf(billId));
            }
            // Only one matching relation supplies the bill number for the message.
            DynamicObject used = QueryServiceHelper.queryOne("rim_expense_relation", "expense_num", filter.toArray());
            if (used == null) {
                continue;
            }
            String msg = String.format(ResManager.loadKDString("发票已关联单据%1$s，不能重复使用", "VerifyService_0", "imc-rim-common"),
                    used.getString("expense_num"));
            JSONObject item = new JSONObject();
            item.put("config", "0");
            item.put("msg", msg);
            // The new item is appended to any existing verifyResult, while validateMessage and
            // errorLevel "0" overwrite earlier values.
            JSONArray verifyResult = invoice.getJSONArray("verifyResult") == null ? new JSONArray() : invoice.getJSONArray("verifyResult");
            verifyResult.add(item);
            invoice.put("verifyResult", verifyResult);
            invoice.put("validateMessage", msg);
            invoice.put("errorLevel", "0");
        }
    }
}
