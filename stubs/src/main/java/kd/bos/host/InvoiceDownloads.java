// Stand-in for the tax bureau's invoice download services (发票下载申请、许可、全票面下载、乐企增量、数电账号) and the
// invoice cloud's paged history query, behind the invoice cloud; not the real services. Keys asked by
// OutsideServers.api() on the register of "outside <file.json>" (invoices with buyerTaxNo/salerTaxNo; taxpayers
// {taxNo, name, optional account, city}); every answer is computed from that register:
//   invoice_down_apply {taxNo, inout 1 bought / 2 sold, startDate, endDate}: the number of such invoices dated in
//     the range; the apply is kept under applyNo A0001, A0002 ..; only the register's taxpayers may apply;
//   invoice_down_permit {taxNo, applyNo}: grants the permit of the taxpayer's own apply: {applyNo, total, permit 1};
//   invoice_full_download {taxNo, taskNo = applyNo, pageNo, pageSize}: a page of the full invoices of a permitted
//     apply {total, invoices}; 1007 when there is no such permit (reloading the register drops them);
//   lq_increment_query {taxNo, inout, invoiceTypes}: the invoices not yet given to that taxpayer and direction
//     (of those types, when given), then marked as given: {queryNo, invoices};
//   rpa_accounts {taxNos}: the taxpayers among them that have an e-tax account: [{taxNo, account, city}];
//   query_invoice {pageNo, pageSize, startTime} (body encrypted: AES, key md5(access_token), base64): a page of the
//     register's invoices whose updateTime (when they have one) is not before startTime.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class InvoiceDownloads {

    private static final Map<String, JSONObject> APPLIES = new ConcurrentHashMap<>();
    private static final Set<String> GIVEN = ConcurrentHashMap.newKeySet();
    private static JSONArray invoices;

    private InvoiceDownloads() {
    }

    /** The answer of a download key; null for another key. */
    static synchronized JSONObject api(String key, JSONObject q) {
        if (OutsideServers.list("invoices") != invoices) {
            invoices = OutsideServers.list("invoices");
            APPLIES.clear();
            GIVEN.clear();
        }
        switch (key) {
            case "query_invoice":
                return q.containsKey("pageNo") ? ok(page(issued(null, null, null, null, q.getString("startTime")), q)) : null;
            case "rpa_accounts":
                JSONArray accounts = new JSONArray();
                for (Object o : OutsideServers.list("taxpayers")) {
                    JSONObject payer = (JSONObject) o;
                    if (payer.getString("account") != null && q.getJSONArray("taxNos") != null && q.getJSONArray("taxNos").contains(payer.getString("taxNo"))) {
                        accounts.add(new JSONObject().fluentPut("taxNo", payer.getString("taxNo")).fluentPut("account", payer.getString("account")).fluentPut("city", payer.getString("city")));
                    }
                }
                return ok(accounts);
            case "invoice_down_apply":
            case "invoice_down_permit":
            case "invoice_full_download":
            case "lq_increment_query":
                return registered(q.getString("taxNo")) ? download(key, q) : answer("1000", "纳税人" + q.getString("taxNo") + "未在电子税务局登记");
            default:
                return null;
        }
    }

    private static JSONObject download(String key, JSONObject q) {
        String taxNo = q.getString("taxNo");
        if ("invoice_down_apply".equals(key)) {
            String applyNo = String.format("A%04d", APPLIES.size() + 1);
            JSONObject apply = new JSONObject().fluentPut("applyNo", applyNo).fluentPut("taxNo", taxNo).fluentPut("inout", q.getString("inout"))
                    .fluentPut("startDate", q.getString("startDate")).fluentPut("endDate", q.getString("endDate"));
            apply.put("total", issued(taxNo, q.getString("inout"), q.getString("startDate"), q.getString("endDate"), null).size());
            APPLIES.put(applyNo, apply);
            return ok(new JSONObject().fluentPut("applyNo", applyNo).fluentPut("total", apply.get("total")));
        }
        JSONObject apply = APPLIES.get(String.valueOf("invoice_full_download".equals(key) ? q.getString("taskNo") : q.getString("applyNo")));
        if ("invoice_down_permit".equals(key)) {
            if (apply == null || !taxNo.equals(apply.getString("taxNo"))) {
                return answer("1001", "下载申请" + q.getString("applyNo") + "不存在");
            }
            apply.put("permit", "1");
            return ok(new JSONObject().fluentPut("applyNo", apply.getString("applyNo")).fluentPut("total", apply.get("total")).fluentPut("permit", "1"));
        }
        if ("invoice_full_download".equals(key)) {
            if (apply == null || !"1".equals(apply.getString("permit")) || !taxNo.equals(apply.getString("taxNo"))) {
                return answer("1007", "下载许可不存在或已失效");
            }
            JSONArray all = issued(taxNo, apply.getString("inout"), apply.getString("startDate"), apply.getString("endDate"), null);
            return ok(new JSONObject().fluentPut("total", all.size()).fluentPut("invoices", page(all, q)));
        }
        JSONArray types = q.getJSONArray("invoiceTypes");
        JSONArray fresh = new JSONArray();
        for (Object o : issued(taxNo, q.getString("inout"), null, null, null)) {
            JSONObject inv = (JSONObject) o;
            if ((types == null || types.isEmpty() || types.contains(inv.getString("invoiceType")))
                    && GIVEN.add(taxNo + "|" + q.getString("inout") + "|" + inv.getString("invoiceCode") + "|" + inv.getString("invoiceNo"))) {
                fresh.add(inv);
            }
        }
        return ok(new JSONObject().fluentPut("queryNo", "Q" + GIVEN.size()).fluentPut("invoices", fresh));
    }

    /** Invoices bought (inout other than 2) or sold (2) by the tax no, dated in the range, updated since a day. */
    private static JSONArray issued(String taxNo, String inout, String start, String end, String since) {
        JSONArray found = new JSONArray();
        for (Object o : invoices) {
            JSONObject inv = (JSONObject) o;
            String date = day(inv.getString("invoiceDate"));
            boolean hit = (taxNo == null || taxNo.equals(inv.getString("2".equals(inout) ? "salerTaxNo" : "buyerTaxNo")))
                    && (start == null || date.compareTo(day(start)) >= 0) && (end == null || date.compareTo(day(end)) <= 0)
                    && (since == null || inv.getString("updateTime") == null || day(inv.getString("updateTime")).compareTo(day(since)) >= 0);
            if (hit) {
                found.add(inv);
            }
        }
        return found;
    }

    private static JSONArray page(JSONArray all, JSONObject q) {
        int size = Math.max(1, q.getIntValue("pageSize"));
        int from = Math.max(0, (q.getIntValue("pageNo") - 1) * size);
        return new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    private static boolean registered(String taxNo) {
        for (Object o : OutsideServers.list("taxpayers")) {
            if (((JSONObject) o).getString("taxNo").equals(taxNo)) {
                return true;
            }
        }
        return false;
    }

    private static String day(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        return digits.length() > 8 ? digits.substring(0, 8) : digits;
    }

    private static JSONObject ok(Object data) {
        return answer("0000", "成功").fluentPut("data", data);
    }

    private static JSONObject answer(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }
}
