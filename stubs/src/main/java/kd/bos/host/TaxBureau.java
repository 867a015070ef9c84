// Stand-in for the tax bureau's deduction services (勾选抵扣, 统计表, 发票下载) behind the invoice cloud;
// not the real bureau. Keys asked by OutsideServers.api() on the register loaded by "outside <file.json>":
// invoices issued (with buyerTaxNo) and taxpayers {taxNo, name, optional skssq, password}. State per taxpayer
// (kept on its register entry): skssq (current tax period yyyyMM, default this month), createTjbbStatus
// 01 not created / 04 created awaiting confirmation / 05 confirmed, updateTime. A selected invoice holds
// selectStatus 1 selected / 2 confirmed, taxPeriod, deductionPurpose, notDeductibleType, effectiveTaxAmount.
//   tax_period_query {taxNo}; tax_period_change {taxNo, taxPeriod, status 1}: only to the next month, when confirmed;
//   statistic_query (purposes 1 deductible and 2 not deductible); statistic_create 01->04;
//   statistic_cancel 04->01, 05->01 (its invoices back to selected); statistic_confirm {password} 04->05 (purposes 1, 2);
//   invoice_select {deductibleMode (negative unselects; 4 selects as not deductible, purpose 2), invoices}: {success, fail} with selectResult 1 done,
//     2 not issued, 3 other buyer, 4 not in a state to (un)select, 5 confirmed; refused while statistics are 04/05;
//   invoice_download {synctype 04 + synccondition "start,end" [+ searchOpt.invoiceType] | 03 + "yyyy-MM"}, other synctypes refused;
//   statistic_history {period yyyy-MM}: the confirmed invoices (purposes 1, 2) of that period and their sums;
//   statistic_drawback_query: sums (tjInfoArr) of the current period's invoices selected for export refund (purpose 3),
//   statistic_drawback_confirm: those invoices confirmed (selectStatus 2), refused when there are none;
//   asyncFlag "1" (create, cancel, confirm, select, download): done at once, the answer kept under a new
//   taskNo (T0001, T0002 .. for each register), reply {taskNo, asyncFlag "1"}; deduct_async_result {taskNo} gives the kept answer.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class TaxBureau {

    private static final List<String> ASYNC = Arrays.asList("statistic_create", "statistic_cancel", "statistic_confirm", "invoice_select", "invoice_download");
    private static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> STATES = new ConcurrentHashMap<>();
    private static JSONArray taxpayers;

    private TaxBureau() {
    }

    /** The answer of a deduction key; {@code other} for a key that is not the bureau's. */
    static synchronized JSONObject api(String key, JSONObject q, JSONObject other) {
        if (OutsideServers.list("taxpayers") != taxpayers) {
            taxpayers = OutsideServers.list("taxpayers");
            STATES.clear();
            TASKS.clear();
        }
        if ("deduct_async_result".equals(key)) {
            JSONObject kept = TASKS.get(String.valueOf(q.getString("taskNo")));
            return kept != null ? kept : answer("1001", "任务" + q.getString("taskNo") + "不存在");
        }
        if (!key.startsWith("tax_period_") && !key.startsWith("statistic_") && !key.startsWith("invoice_")) {
            return other;
        }
        JSONObject payer = null;
        for (Object o : taxpayers) {
            JSONObject entry = (JSONObject) o;
            if (entry.getString("taxNo").equals(q.getString("taxNo"))) {
                payer = STATES.computeIfAbsent(entry.getString("taxNo"), t -> new JSONObject().fluentPut("taxNo", t)
                        .fluentPut("password", entry.getString("password")).fluentPut("createTjbbStatus", "01")
                        .fluentPut("skssq", entry.getString("skssq") != null ? entry.getString("skssq") : new SimpleDateFormat("yyyyMM").format(new Date())));
            }
        }
        if (payer == null) {
            return answer("1000", "纳税人" + q.getString("taxNo") + "未在电子税务局登记");
        }
        JSONObject ans = answer(key, q, payer);
        if (ans == null) {
            return other;
        }
        if ("1".equals(q.getString("asyncFlag")) && ASYNC.contains(key) && "0000".equals(ans.getString("errcode"))) {
            String taskNo = String.format("T%04d", TASKS.size() + 1);
            TASKS.put(taskNo, ans);
            return answer("0000", "已受理").fluentPut("data", new JSONObject().fluentPut("taskNo", taskNo).fluentPut("asyncFlag", "1"));
        }
        return ans;
    }

    private static JSONObject answer(String key, JSONObject q, JSONObject payer) {
        String status = payer.getString("createTjbbStatus");
        String skssq = payer.getString("skssq");
        switch (key) {
            case "tax_period_query":
                return ok(new JSONObject().fluentPut("skssq", skssq).fluentPut("taxPeriod", skssq).fluentPut("tjbbStatus", status));
            case "tax_period_change":
                return change(q, payer);
            case "statistic_query":
                return ok(statistics(payer));
            case "statistic_create":
                return move(payer, "01", "04", "当前统计表不是未生成状态，不能生成");
            case "statistic_cancel":
                if ("05".equals(status)) {
                    mark(payer, "2", "1");
                    return move(payer, "05", "01", null);
                }
                return move(payer, "04", "01", "统计表未生成，不能作废");
            case "statistic_confirm":
                if (payer.getString("password") != null && !payer.getString("password").equals(q.getString("password"))) {
                    return answer("1001", "确认密码错误");
                }
                JSONObject moved = move(payer, "04", "05", "统计表不是已生成待确认状态，不能确认");
                if ("0000".equals(moved.getString("errcode"))) {
                    mark(payer, "1", "2");
                }
                return moved;
            case "invoice_select":
                return "01".equals(status) ? select(q, payer) : answer("1001", "当期已生成统计表，不能勾选或撤销勾选");
            case "invoice_download":
                return "03".equals(q.getString("synctype")) || "04".equals(q.getString("synctype")) ? ok(download(q)) : answer("1001", "synctype参数错误");
            case "statistic_drawback_query":
                return ok(new JSONObject().fluentPut("taxPeriod", skssq).fluentPut("skssq", skssq).fluentPut("tjInfoArr", drawbackSums(drawback(payer, "1"))));
            case "statistic_drawback_confirm":
                List<JSONObject> refund = drawback(payer, "1");
                if (refund.isEmpty()) {
                    return answer("1001", "当期没有待确认的退税勾选发票");
                }
                refund.forEach(inv -> inv.put("selectStatus", "2"));
                return ok(new JSONObject().fluentPut("taxPeriod", skssq).fluentPut("confirmNum", refund.size()));
            case "statistic_history":
                String period = String.valueOf(q.getString("period")).replace("-", "");
                JSONArray invoices = new JSONArray();
                for (JSONObject inv : issuedTo(payer)) {
                    if ("2".equals(inv.getString("selectStatus")) && deduction(inv) && period.equals(inv.getString("taxPeriod"))) {
                        invoices.add(inv);
                    }
                }
                return ok(new JSONObject().fluentPut("taxPeriod", period).fluentPut("tjxx", sums(invoices)).fluentPut("invoices", invoices));
            default:
                return null;
        }
    }

    /** The invoices of the current period selected for export refund (purpose 3) in a select status. */
    private static List<JSONObject> drawback(JSONObject payer, String selectStatus) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject inv : issuedTo(payer)) {
            if (selectStatus.equals(inv.getString("selectStatus")) && "3".equals(inv.getString("deductionPurpose")) && payer.getString("skssq").equals(inv.getString("taxPeriod"))) {
                found.add(inv);
            }
        }
        return found;
    }

    /** tjInfoArr of the refund statistics: by invoice type, deductibleNum, deductibleAmount, deductibleTax. */
    private static JSONArray drawbackSums(List<JSONObject> invoices) {
        JSONArray rows = new JSONArray();
        for (Object o : sums(new JSONArray(new ArrayList<>(invoices)))) {
            JSONObject row = (JSONObject) o;
            rows.add(new JSONObject().fluentPut("invoiceType", row.getString("invoiceType")).fluentPut("deductibleNum", row.get("invoiceNum"))
                    .fluentPut("deductibleAmount", row.get("invoiceAmount")).fluentPut("deductibleTax", row.get("validTaxAmount")));
        }
        return rows;
    }

    private static JSONObject change(JSONObject q, JSONObject payer) {
        Calendar next = Calendar.getInstance();
        try {
            next.setTime(new SimpleDateFormat("yyyyMM").parse(payer.getString("skssq")));
        } catch (ParseException e) {
            return answer("1001", e.getMessage());
        }
        next.add(Calendar.MONTH, 1);
        String nextPeriod = new SimpleDateFormat("yyyyMM").format(next.getTime());
        if (!"1".equals(q.getString("status")) || !nextPeriod.equals(q.getString("taxPeriod"))) {
            return answer("1001", "只能变更到下一属期" + nextPeriod);
        }
        if (!"05".equals(payer.getString("createTjbbStatus"))) {
            return answer("1001", "当期统计表未确认，不能变更属期");
        }
        payer.put("skssq", nextPeriod);
        payer.put("createTjbbStatus", "01");
        return ok(new JSONObject().fluentPut("skssq", nextPeriod).fluentPut("taxPeriod", nextPeriod));
    }

    private static JSONObject move(JSONObject payer, String from, String to, String refusal) {
        if (!from.equals(payer.getString("createTjbbStatus"))) {
            return answer("1001", refusal);
        }
        payer.put("createTjbbStatus", to);
        payer.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return ok(statistics(payer).fluentPut("tjbbStatus", to));
    }

    /** The deduction statistics' invoices of the current period go from one select status to another (confirm, cancel a confirmation). */
    private static void mark(JSONObject payer, String from, String to) {
        for (JSONObject inv : issuedTo(payer)) {
            if (from.equals(inv.getString("selectStatus")) && deduction(inv) && payer.getString("skssq").equals(inv.getString("taxPeriod"))) {
                inv.put("selectStatus", to);
            }
        }
    }

    private static JSONObject statistics(JSONObject payer) {
        String status = payer.getString("createTjbbStatus");
        JSONArray selected = new JSONArray();
        for (JSONObject inv : issuedTo(payer)) {
            if (inv.getString("selectStatus") != null && payer.getString("skssq").equals(inv.getString("taxPeriod")) && deduction(inv)) {
                selected.add(inv);
            }
        }
        return new JSONObject().fluentPut("taxPeriod", payer.getString("skssq")).fluentPut("skssq", payer.getString("skssq"))
                .fluentPut("createTjbbStatus", status).fluentPut("updateTime", payer.getString("updateTime"))
                .fluentPut("isAllowQxTj", String.valueOf(!"01".equals(status))).fluentPut("isAllowQrtj", String.valueOf("04".equals(status)))
                .fluentPut("isAllowGxInvoice", String.valueOf("01".equals(status))).fluentPut("tjxx", sums(selected));
    }

    /** A selection of the deduction statistics: purpose 1 deductible or 2 not deductible (3, export refund, has its own). */
    private static boolean deduction(JSONObject inv) {
        return "1".equals(inv.getString("deductionPurpose")) || "2".equals(inv.getString("deductionPurpose"));
    }

    /** tjxx: by invoice type, the number, amount, tax and effective (deducted) tax; also split by purpose (deductible*, unDeductible*). */
    private static JSONArray sums(JSONArray invoices) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (Object o : invoices) {
            JSONObject inv = (JSONObject) o;
            JSONObject row = rows.computeIfAbsent(inv.getString("invoiceType"), t -> new JSONObject().fluentPut("invoiceType", t).fluentPut("invoiceNum", 0)
                    .fluentPut("invoiceAmount", BigDecimal.ZERO).fluentPut("taxAmount", BigDecimal.ZERO).fluentPut("validTaxAmount", BigDecimal.ZERO));
            row.put("invoiceNum", row.getIntValue("invoiceNum") + 1);
            add(row, "invoiceAmount", inv.getBigDecimal("invoiceAmount"));
            add(row, "taxAmount", inv.getBigDecimal("totalTaxAmount"));
            add(row, "validTaxAmount", inv.getBigDecimal("effectiveTaxAmount"));
            String by = "2".equals(inv.getString("deductionPurpose")) ? "unDeductible" : "deductible";
            row.put(by + "Num", row.getIntValue(by + "Num") + 1);
            add(row, by + "Amount", inv.getBigDecimal("invoiceAmount"));
            add(row, by + "Tax", inv.getBigDecimal("effectiveTaxAmount"));
        }
        return new JSONArray(new ArrayList<>(rows.values()));
    }

    private static void add(JSONObject row, String key, BigDecimal value) {
        BigDecimal sum = row.getBigDecimal(key) == null ? BigDecimal.ZERO : row.getBigDecimal(key);
        row.put(key, sum.add(value == null ? BigDecimal.ZERO : value));
    }

    private static JSONObject select(JSONObject q, JSONObject payer) {
        String mode = String.valueOf(q.getString("deductibleMode"));
        boolean cancel = mode.startsWith("-");
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray asked = q.getJSONArray("invoices") == null ? new JSONArray() : q.getJSONArray("invoices");
        for (Object o : asked) {
            JSONObject one = (JSONObject) o;
            JSONObject inv = find(one);
            JSONObject item = new JSONObject().fluentPut("invoiceCode", one.getString("invoiceCode")).fluentPut("invoiceNo", one.getString("invoiceNo"))
                    .fluentPut("invoiceDate", one.getString("invoiceDate")).fluentPut("invoiceType", one.getString("invoiceType"));
            String[] refusal = inv == null ? new String[]{"2", "税局无此发票"}
                    : !payer.getString("taxNo").equals(inv.getString("buyerTaxNo")) ? new String[]{"3", "发票购买方不是该纳税人"}
                    : "2".equals(inv.getString("selectStatus")) ? new String[]{"5", "发票已确认抵扣，不能变更"}
                    : cancel != "1".equals(inv.getString("selectStatus")) ? new String[]{"4", cancel ? "发票未勾选，不能撤销" : "发票已勾选"} : null;
            if (refusal != null) {
                fail.add(item.fluentPut("selectResult", refusal[0]).fluentPut("description", refusal[1]));
                continue;
            }
            if (cancel) {
                Arrays.asList("selectStatus", "taxPeriod", "deductionPurpose", "notDeductibleType", "effectiveTaxAmount").forEach(inv::remove);
            } else {
                BigDecimal tax = one.getBigDecimal("effectiveTaxAmount");
                inv.fluentPut("selectStatus", "1").fluentPut("taxPeriod", payer.getString("skssq")).fluentPut("deductionPurpose", "4".equals(mode) ? "2" : mode)
                        .fluentPut("notDeductibleType", one.getString("notDeductibleType"))
                        .put("effectiveTaxAmount", tax == null || tax.signum() == 0 ? inv.getBigDecimal("totalTaxAmount") : tax);
                item.fluentPut("effectiveTaxAmount", inv.getBigDecimal("effectiveTaxAmount")).fluentPut("notDeductibleType", inv.getString("notDeductibleType"))
                        .put("taxPeriod", payer.getString("skssq"));
            }
            success.add(item.fluentPut("invoiceType", inv.getString("invoiceType")).fluentPut("selectResult", "1").fluentPut("description", cancel ? "撤销勾选成功" : "勾选成功"));
        }
        return ok(new JSONObject().fluentPut("success", success).fluentPut("fail", fail));
    }

    /** By invoice code and number, by a 20-digit number alone, or by customs declaration number. */
    private static JSONObject find(JSONObject one) {
        String no = one.getString("invoiceNo");
        String code = one.getString("invoiceCode");
        String customs = one.getString("customDeclarationNo");
        for (Object o : OutsideServers.list("invoices")) {
            JSONObject inv = (JSONObject) o;
            boolean hit = customs != null && !customs.isEmpty() ? customs.equals(inv.getString("customDeclarationNo")) || customs.equals(inv.getString("invoiceNo"))
                    : no != null && no.equals(inv.getString("invoiceNo")) && (no.length() == 20 || String.valueOf(code).equals(inv.getString("invoiceCode")));
            if (hit) {
                return inv;
            }
        }
        return null;
    }

    private static JSONArray download(JSONObject q) {
        String[] cond = String.valueOf(q.getString("synccondition")).split(",");
        JSONObject opt = q.getJSONObject("searchOpt") == null ? new JSONObject() : q.getJSONObject("searchOpt");
        String type = opt.getString("invoiceType");
        JSONArray found = new JSONArray();
        for (Object o : OutsideServers.list("invoices")) {
            JSONObject inv = (JSONObject) o;
            if (!String.valueOf(q.getString("taxNo")).equals(inv.getString("buyerTaxNo"))) {
                continue;
            }
            String date = day(inv.getString("invoiceDate"));
            boolean hit = "03".equals(q.getString("synctype")) ? cond[0].replace("-", "").equals(inv.getString("taxPeriod"))
                    : cond.length == 2 && date.compareTo(day(cond[0])) >= 0 && date.compareTo(day(cond[1])) <= 0
                    && (type == null || type.isEmpty() || type.equals(inv.getString("invoiceType")));
            if (hit) {
                found.add(inv);
            }
        }
        return found;
    }

    private static List<JSONObject> issuedTo(JSONObject payer) {
        List<JSONObject> issued = new ArrayList<>();
        for (Object o : OutsideServers.list("invoices")) {
            if (payer.getString("taxNo").equals(((JSONObject) o).getString("buyerTaxNo"))) {
                issued.add((JSONObject) o);
            }
        }
        return issued;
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
