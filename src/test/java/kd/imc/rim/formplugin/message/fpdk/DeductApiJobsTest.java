/*
 * Drives the deduction web APIs end to end through the test host. Before each test, data() loads
 * the deduction records and the outside tax bureau data. Each test then calls an API plugin with a
 * JSON request that starts with the shared taxNo member, takes the ApiResult the host kept, and
 * checks the rows written to rim_invoice, rim_select_log, rim_select_account, rim_down_account,
 * rim_down_log and rim_api_log. call wraps businessSystemCode, interfaceCode and data for the
 * plugins that dispatch on interfaceCode, while fpdk sends the bare body to a single-purpose
 * plugin. Several tests rely on call order: selection before statistics, statistics created before
 * confirmation, and confirmation before a period change.
 */
package kd.imc.rim.formplugin.message.fpdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Jobs MSG-23..35: the deduction web API (DeductReceivePlugin by interfaceCode, FpdkApiPlugin subclasses) and the open API
 * (OpenApiPlugin) on examples/deduction-api.json, the tax bureau holding examples/deduction-outside.json (period 202404).
 */
class DeductApiJobsTest extends HostTestSupport {

    /**
     * A JSON member fragment, not an object: the helpers splice it right after "{" and put any
     * further members after a comma, so every request carries the same buyer tax number.
     */
    private static final String TAX = "\"taxNo\": \"91440300MA5G000001\"";
    /**
     * One invoice identified by code, number and date; the assertions show that selecting it
     * updates the rim_invoice row with serial S-2001.
     */
    private static final String S2001 = "{\"invoiceCode\": \"4403201130\", \"invoiceNo\": \"00012001\", \"invoiceDate\": \"2024-03-01\"}";

    /**
     * Runs before every test, so each test starts by loading both data files; the period checks
     * assume 202404 is current.
     */
    @BeforeEach
    void data() {
        run("load examples/deduction-api.json", "outside examples/deduction-outside.json");
    }

    private ApiResult call(String plugin, String system, String code, String data) {
        // data is put in the envelope as a string, not a nested object, which is what lets msg23
        // send an encrypted text in place of JSON.
        JSONObject params = new JSONObject().fluentPut("businessSystemCode", system).fluentPut("interfaceCode", code).fluentPut("data", data);
        run("api kd.imc.rim.formplugin.message." + plugin + " " + params.toJSONString());
        // The host keeps the return value of the last api command; the cast assumes that command
        // produced an ApiResult.
        return (ApiResult) host.lastResult();
    }

    private ApiResult deduct(String code, String data) {
        // With empty data the body is just {taxNo}; with "\"password\": \"123456\"" it becomes
        // {taxNo, password}, so no caller has to handle the comma.
        return call("fpdk.DeductReceivePlugin", "ERP", code, "{" + TAX + (data.isEmpty() ? "" : ", " + data) + "}");
    }

    private ApiResult open(String code, String data) {
        return call("OpenApiPlugin", "ERP", code, "{" + TAX + (data.isEmpty() ? "" : ", " + data) + "}");
    }

    private ApiResult fpdk(String plugin, String data) {
        // No envelope here: the TAX-prefixed object is the whole request and no business system
        // code is sent.
        run("api kd.imc.rim.formplugin.message.fpdk." + plugin + " {" + TAX + (data.isEmpty() ? "" : ", " + data) + "}");
        return (ApiResult) host.lastResult();
    }

    private static JSONObject data(ApiResult result) {
        // Failing with the result message shows the server's refusal text when a call that should
        // succeed is refused; several tests call data() only for this check.
        assertTrue(result.getSuccess(), result.getMessage());
        Object data = result.getData();
        // The plugins return data either as a JSON string or as an object; an object is serialized
        // first so callers always get a JSONObject.
        return JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data));
    }

    private ApiResult select(String mode, String invoices) {
        // Mode "1" selects and "0" cancels a selection, as selectionFollowsTheStatisticsState
        // shows; invoices is raw comma-joined objects placed inside the array brackets.
        return deduct("invoiceSelect", "\"authenticateFlag\": \"" + mode + "\", \"deductionPurpose\": \"1\", \"invoices\": [" + invoices + "]");
    }

    private static String invoice(String serialNo, String field) {
        // Reads the first matching row; if no row has that serial, get(0) throws and the test
        // fails there.
        return rows("rim_invoice", field, "serial_no", serialNo).get(0).getString(field);
    }

    private static DynamicObjectCollection rows(String entity, String fields, String field, Object value) {
        // Single equality filter ordered by id, so get(0) is the oldest match and get(size - 1)
        // the newest.
        return QueryServiceHelper.query(entity, fields, new QFilter(field, "=", value).toArray(), "id");
    }

    private void createAndConfirm() {
        // Statistics are created through the dedicated plugin and then confirmed with the password
        // the data accepts; FpdkGxConfirmPlugin refuses 000000 in
        // selectionFollowsTheStatisticsState.
        data(fpdk("FpdkDktjbbPlugin", "\"operateType\": \"1\""));
        data(deduct("statisticConfirm", "\"password\": \"123456\""));
    }

    @Test
    void msg23TaxPeriodWithEncryptedDataAndThroughFpdkPlugin() throws Exception {
        // The registered SECURE system expects encrypted data, so the result comes back encrypted
        // and is opened with the same system record below.
        ApiResult result = call("fpdk.DeductReceivePlugin", "SECURE", "taxperiodQuery", "vcBE3ZCpE0YX25+7D4g1mUmOpg9VvPRwtGPZstI48lA=");
        DynamicObject system = BusinessSystemService.getBusinessSystemByCode("SECURE");
        JSONObject data = JSON.parseObject(BusinessSystemService.getDecryptData(system, 1, (String) result.getData()));
        assertEquals("202404", data.getString("skssq"));
        // The same period read through the period-query plugin reports status 01 while no
        // statistics exist.
        assertEquals("01", data(fpdk("FpdkDqtjcxPlugin", "")).getString("tjbbStatus"));
    }

    @Test
    void msg24TaxPeriodChangesToTheNextMonthOnlyOnceConfirmed() {
        // A period change is refused before the current statistics are confirmed.
        ApiResult refused = deduct("taxperiodChange", "\"taxPeriod\": \"202405\", \"status\": \"1\"");
        assertEquals("当期统计表未确认，不能变更属期", refused.getMessage());
        data(select("1", S2001));
        createAndConfirm();
        // After confirmation only the month right after 202404 is accepted; 202406 skips a month
        // and gets the message naming 202405.
        assertEquals("只能变更到下一属期202405", deduct("taxperiodChange", "\"taxPeriod\": \"202406\", \"status\": \"1\"").getMessage());
        data(deduct("taxperiodChange", "\"taxPeriod\": \"202405\", \"status\": \"1\""));
        JSONObject period = data(deduct("taxperiodQuery", ""));
        assertEquals("202405", period.getString("skssq"));
        assertEquals("01", period.getString("tjbbStatus"));
        // Create and then cancel in the new period; the cancel log row (operate_type -7) must
        // carry 202405, not the old period.
        data(deduct("statisticCreate", "\"operateType\": \"1\""));
        data(deduct("statisticCreate", "\"operateType\": \"0\""));
        assertEquals("202405", rows("rim_select_log", "tax_period", "operate_type", "-7").get(0).getString("tax_period"));
        // Cancelling in 202405 leaves the invoice confirmed in 202404 deducted (2).
        assertEquals("2", invoice("S-2001", "authenticate_flag"));
    }

    @Test
    void msg25StatisticsSumTheSelectedInvoicesAndAreCreatedAndCancelled() {
        data(select("1", S2001));
        data(fpdk("FpdkDktjbbPlugin", "\"operateType\": \"1\""));
        JSONObject stat = data(deduct("statisticQuery", ""));
        // Right after creation the statistics are in state 04 and confirmation is allowed.
        assertEquals("04", stat.getString("createTjbbStatus"));
        assertEquals("true", stat.getString("isAllowQrtj"));
        JSONObject row = stat.getJSONArray("tjxx").getJSONObject(0);
        assertEquals(1, row.getIntValue("invoiceNum"));
        // compareTo ignores scale, so 130 equals 130.00; the one selected invoice gives count 1
        // and tax 130.
        assertEquals(0, row.getBigDecimal("validTaxAmount").compareTo(new java.math.BigDecimal("130")));
        assertEquals("01", data(deduct("statisticCreate", "\"operateType\": \"0\"")).getString("tjbbStatus"));
        // Ordered by id, the last log row is the cancel (-7) and the one before it records the
        // creation with status 04.
        DynamicObjectCollection logs = rows("rim_select_log", "operate_type,statistics_status", "tax_period", "202404");
        assertEquals("-7", logs.get(logs.size() - 1).getString("operate_type"));
        assertEquals("04", logs.get(logs.size() - 2).getString("statistics_status"));
    }

    @Test
    void msg26ConfirmMakesTheSelectedInvoicesDeductedAndCancelLeavesRefunds() {
        data(select("1", S2001));
        createAndConfirm();
        assertEquals("2", invoice("S-2001", "authenticate_flag"));
        // The confirmation writes its own log row (operate_type 8) with status 05.
        assertEquals("05", rows("rim_select_log", "statistics_status", "operate_type", "8").get(0).getString("statistics_status"));
        // S-2009 is inserted already deducted in the same period without going through the
        // selection API.
        run("load {\"rim_invoice\": [{\"serial_no\": \"S-2009\", \"buyer_tax_no\": \"91440300MA5G000001\", \"tax_period\": \"2024-04-01\", "
            + "\"authenticate_flag\": \"2\", \"deduction_purpose\": \"3\"}]}");
        data(deduct("statisticCreate", "\"operateType\": \"0\""));
        // Cancelling confirmed statistics returns the API-selected invoice to selected (1) but
        // leaves the inserted deducted row at 2.
        assertEquals("1", invoice("S-2001", "authenticate_flag"));
        assertEquals("2", invoice("S-2009", "authenticate_flag"));
    }

    @Test
    void msg27SelectMarksTheInvoiceAndReportsEachOne() {
        // The second invoice belongs to another buyer, so only S-2001 succeeds and the other is
        // reported under fail.
        JSONObject data = data(select("1", S2001 + ", {\"invoiceCode\": \"4403201130\", \"invoiceNo\": \"00012009\", \"invoiceDate\": \"2024-03-12\"}"));
        assertEquals("发票购买方不是该纳税人", data.getJSONArray("fail").getJSONObject(0).getString("description"));
        assertEquals("1", invoice("S-2001", "authenticate_flag"));
        // Selection stamps the invoice with the first day of the current period, 202404 →
        // 2024-04-01.
        assertEquals(DateUtils.stringToDate("2024-04-01"), rows("rim_invoice", "tax_period", "serial_no", "S-2001").get(0).getDate("tax_period"));
        // Refused invoices are still recorded in the selection account, here with result 3.
        assertEquals("3", rows("rim_select_account", "select_result", "invoice_no", "00012009").get(0).getString("select_result"));
    }

    @Test
    void msg27NotDeductibleSelectionKeepsItsReasonAndIsCountedApart() {
        // Purpose 2 with notDeductibleType 3 selects the invoice as not deductible.
        data(deduct("invoiceSelect", "\"authenticateFlag\": \"1\", \"deductionPurpose\": \"2\", \"invoices\": [{\"invoiceCode\": \"4403201130\", "
                + "\"invoiceNo\": \"00012001\", \"invoiceDate\": \"2024-03-01\", \"notDeductibleType\": \"3\"}]"));
        assertEquals("3", invoice("S-2001", "not_deductible_type"));
        JSONObject row = data(deduct("statisticQuery", "")).getJSONArray("tjxx").getJSONObject(0);
        // Such an invoice is counted in the unDeductible columns with its 130 tax, not in the
        // valid totals.
        assertEquals(1, row.getIntValue("unDeductibleNum"));
        assertEquals(0, row.getBigDecimal("unDeductibleTax").compareTo(new java.math.BigDecimal("130")));
    }

    @Test
    void msg28PreSelectsLocallyAndRefusesUnknownInvoices() {
        // Pre-selection works locally by serial: S-2005 is marked 4, S-2006 is sent without
        // deductionPurpose, and the unknown serial fails.
        JSONObject data = data(deduct("readySelect", "\"authenticateFlag\": \"1\", \"taxPeriod\": \"202404\", \"invoices\": ["
                + "{\"serialNo\": \"S-2005\", \"deductionPurpose\": \"1\"}, {\"serialNo\": \"S-2006\"}, {\"serialNo\": \"S-9999\"}]"));
        assertEquals("无此票", data.getJSONArray("fail").getJSONObject(0).getString("description"));
        assertEquals("4", invoice("S-2005", "authenticate_flag"));
        assertEquals("2", invoice("S-2006", "transport_deduction"));
        // authenticateFlag 0 undoes the pre-selection and needs no taxPeriod.
        data(deduct("readySelect", "\"authenticateFlag\": \"0\", \"invoices\": [{\"serialNo\": \"S-2005\", \"deductionPurpose\": \"1\"}]"));
        assertEquals("0", invoice("S-2005", "authenticate_flag"));
        // Pre-selection also matches by code, number and invoice type when no serial is given.
        data = data(deduct("readySelect", "\"authenticateFlag\": \"1\", \"taxPeriod\": \"202404\", \"invoices\": [{\"invoiceCode\": "
                + "\"4403201130\", \"invoiceNo\": \"00012001\", \"invoiceType\": \"4\", \"deductionPurpose\": \"1\"}]"));
        assertEquals(1, data.getJSONArray("success").size(), data.toJSONString());
        assertEquals("4", invoice("S-2001", "authenticate_flag"));
    }

    @Test
    void msg28RefusesByCodeAndNumberAnInvoiceSelectedThroughMsg27() {
        data(select("1", S2001));
        // An invoice already selected through invoiceSelect is refused with selectResult 6 and
        // keeps flag 1.
        JSONObject data = data(deduct("readySelect", "\"authenticateFlag\": \"1\", \"taxPeriod\": \"202404\", \"invoices\": [{\"invoiceCode\": "
                + "\"4403201130\", \"invoiceNo\": \"00012001\", \"invoiceType\": \"4\", \"deductionPurpose\": \"1\"}]"));
        assertEquals("6", data.getJSONArray("fail").getJSONObject(0).getString("selectResult"), data.toJSONString());
        assertEquals("1", invoice("S-2001", "authenticate_flag"));
    }

    @Test
    void msg28PreSelectsAnInvoiceCollectedByManualEntry() {
        // the collection save makes it deductible by the system's rule and unselected, on the main and the type row
        run("open rim_inv_collect_enter {\"businessParam\": \"{\\\"org_id\\\": 100000, \\\"collect_type\\\": \\\"4\\\"}\"}",
                "set invoicecode 4403201130", "set invoiceno 00012010", "set invoicedate 2024-04-20", "set invoiceamount 300.00", "click submitbutton");
        // The invoice saved by the manual-entry form above can be pre-selected by code and number.
        JSONObject data = data(deduct("readySelect", "\"authenticateFlag\": \"1\", \"taxPeriod\": \"202404\", \"invoices\": [{\"invoiceCode\": "
                + "\"4403201130\", \"invoiceNo\": \"00012010\", \"invoiceType\": \"4\", \"deductionPurpose\": \"1\"}]"));
        assertEquals("1", data.getJSONArray("success").getJSONObject(0).getString("selectResult"), data.toJSONString());
        assertEquals("4", rows("rim_invoice", "authenticate_flag", "invoice_no", "00012010").get(0).getString("authenticate_flag"));
    }

    @Test
    void msg29PreSelectedInvoicesAreSubmittedAndTheTicketDeducted() {
        // S-2005 is pre-selected as not deductible with type 2; S-2006 without a purpose.
        data(deduct("readySelect", "\"authenticateFlag\": \"1\", \"taxPeriod\": \"202404\", \"invoices\": ["
                + "{\"serialNo\": \"S-2005\", \"deductionPurpose\": \"2\", \"notDeductibleType\": \"2\"}, {\"serialNo\": \"S-2006\"}]"));
        // Submitting returns a task number; S-2006 changes at once, while S-2005 stays
        // pre-selected (4) until the task is polled.
        String taskNo = data(deduct("readySelectConfirm", "\"taxPeriod\": \"202404\"")).getString("taskNo");
        assertEquals("1", invoice("S-2006", "transport_deduction"));
        assertEquals("4", invoice("S-2005", "authenticate_flag"));
        // Polling the task completes it, moving S-2005 to selected (1) with its not-deductible
        // type kept.
        JSONObject done = data(deduct("readySelectConfirmQuery", "\"taskNo\": \"" + taskNo + "\""));
        assertEquals("1", done.getString("isFinish"));
        assertEquals("1", invoice("S-2005", "authenticate_flag"));
        assertEquals("2", invoice("S-2005", "not_deductible_type"));
        // A second submit finds nothing left in state 4 and is refused.
        assertEquals("没有可确认抵扣的发票", deduct("readySelectConfirm", "\"taxPeriod\": \"202404\"").getMessage());
    }

    @Test
    void msg30DownloadKeepsOneAccountRowPerInvoice() {
        // The date range covers March and April for invoice type 4 and yields three invoices.
        JSONObject data = data(deduct("invoiceDown", "\"searchOpt\": {\"startTime\": \"2024-03-01\", \"endTime\": \"2024-04-30\", \"invoiceType\": \"4\"}"));
        assertEquals(3, data.getIntValue("totalElement"));
        assertEquals("1", rows("rim_down_account", "status", "invoice_no", "00012001").get(0).getString("status"));
        assertEquals("0", rows("rim_down_account", "status", "invoice_no", "00012010").get(0).getString("status"));
        // The download log records the same count of three as totalElement.
        assertEquals(3, rows("rim_down_log", "success_num", "tax_no", "91440300MA5G000001").get(0).getInt("success_num"));
    }

    @Test
    void msg31AsyncSelectionStatisticsAndDownloadArePolledByTaskNo() {
        // With asyncFlag 1 the call only queues the selection, so S-2004 is still 0 until the task
        // is polled.
        ApiResult async = fpdk("FpdkGxInvoicesPlugin", "\"asyncFlag\": \"1\", \"authenticateFlag\": \"1\", \"deductionPurpose\": \"1\", \"invoices\": ["
                + "{\"invoiceCode\": \"4403201130\", \"invoiceNo\": \"00012004\", \"invoiceDate\": \"2024-03-10\", \"effectiveTaxAmount\": \"200\"}]");
        assertEquals("0", invoice("S-2004", "authenticate_flag"));
        // Polling applies the selection, including the effective tax amount of 200 from the
        // request.
        data(deduct("invoiceSelectQuery", "\"taskNo\": \"" + data(async).getString("taskNo") + "\""));
        assertEquals("1", invoice("S-2004", "authenticate_flag"));
        assertEquals(0, new java.math.BigDecimal("200").compareTo(rows("rim_invoice", "effective_tax_amount", "serial_no", "S-2004").get(0).getBigDecimal("effective_tax_amount")));
        // Async statistics creation: the query returns state 04 and the log row found by task
        // number is marked handled.
        String task = data(deduct("statisticCreate", "\"operateType\": \"1\", \"asyncFlag\": \"1\"")).getString("taskNo");
        assertEquals("04", data(deduct("statisticCreateQuery", "\"taskNo\": \"" + task + "\"")).getString("tjbbStatus"));
        assertEquals("1", rows("rim_select_log", "handle_status", "task_no", task).get(0).getString("handle_status"));
        // Async download keeps gov_status 6 until it is polled, then 1; searching by period 202404
        // returns one invoice.
        task = data(deduct("invoiceDown", "\"asyncFlag\": \"1\", \"searchOpt\": {\"taxPeriod\": \"202404\"}")).getString("taskNo");
        assertEquals("6", rows("rim_down_log", "gov_status", "task_no", task).get(0).getString("gov_status"));
        assertEquals(1, data(deduct("invoiceDownQuery", "\"taskNo\": \"" + task + "\"")).getIntValue("totalElement"));
        assertEquals("1", rows("rim_down_log", "gov_status", "task_no", task).get(0).getString("gov_status"));
    }

    @Test
    void msg32To35OpenApi() {
        // The open API dispatches on the same interfaceCode envelope; taxLogin returns the
        // organisation name.
        assertEquals("金蝶测试组织", data(open("taxLogin", "")).getString("name"));
        assertEquals("202404", data(open("taxperiodQuery", "")).getString("skssq"));
        // downInvoice returns a bare JSON array string rather than an object, so it is parsed
        // directly; April holds two invoices.
        JSONArray april = JSON.parseArray((String) open("downInvoice", "\"searchOpt\": {\"startTime\": \"2024-04-01\", \"endTime\": \"2024-04-30\"}").getData());
        assertEquals(2, april.size());
        data(select("1", S2001));
        // A selected but unconfirmed invoice is not yet listed by downSelectedInvoice.
        assertTrue(data(open("downSelectedInvoice", "\"taxPeriod\": \"202404\"")).getJSONArray("invoices").isEmpty());
        createAndConfirm();
        JSONObject history = data(open("downSelectedInvoice", "\"taxPeriod\": \"202404\""));
        assertEquals("00012001", history.getJSONArray("invoices").getJSONObject(0).getString("invoiceNo"));
        assertEquals(1, history.getJSONArray("tjxx").getJSONObject(0).getIntValue("invoiceNum"));
    }

    @Test
    void requestsAreCheckedAndLogged() {
        // Five refusals: a tax number longer than allowed, an unknown interface, an unregistered
        // system, plain JSON sent for an encrypting system, and an unknown open interface.
        assertEquals("税号不合规,请检查", call("fpdk.DeductReceivePlugin", "ERP", "taxperiodQuery", "{\"taxNo\": \"91440300MA5G000001XYZ\"}").getMessage());
        assertEquals("未知的请求接口[noSuch]", deduct("noSuch", "").getMessage());
        assertEquals("业务系统[CRM]未注册", call("fpdk.DeductReceivePlugin", "CRM", "taxperiodQuery", "{" + TAX + "}").getMessage());
        assertEquals("数据解密失败，请核对数据加密方式", call("OpenApiPlugin", "SECURE", "taxLogin", "{" + TAX + "}").getMessage());
        assertEquals("不支持的接口[noSuch]", open("noSuch", "").getMessage());
        // Only three API log rows exist after the five refused calls, so not every refusal writes
        // a log row.
        assertEquals(3, QueryServiceHelper.query("rim_api_log", "id", null).size());
    }

    @Test
    void selectionFollowsTheStatisticsState() {
        // The same invoice twice in one request: the second copy fails with selectResult 4.
        JSONObject twice = data(select("1", S2001 + ", " + S2001));
        assertEquals("4", twice.getJSONArray("fail").getJSONObject(0).getString("selectResult"));
        data(fpdk("FpdkDktjbbPlugin", "\"operateType\": \"1\""));
        // Once statistics exist, cancelling a selection is refused per invoice while the call as a
        // whole still succeeds.
        JSONObject refused = data(select("0", S2001));
        assertEquals("当期已生成统计表，不能勾选或撤销勾选", refused.getJSONArray("fail").getJSONObject(0).getString("description"));
        assertEquals("确认密码错误", fpdk("FpdkGxConfirmPlugin", "\"password\": \"000000\"").getMessage());
        data(deduct("statisticConfirm", "\"password\": \"123456\""));
        // Cancelling confirmed statistics reopens the period at 01 and leaves S-2001 selected.
        assertEquals("01", data(deduct("statisticCreate", "\"operateType\": \"0\"")).getString("tjbbStatus"));
        assertEquals("1", invoice("S-2001", "authenticate_flag"));
        data(select("0", S2001));
        assertEquals("0", invoice("S-2001", "authenticate_flag"));
        // Cancelling an invoice that is no longer selected is reported under fail.
        assertFalse(data(select("0", S2001)).getJSONArray("fail").isEmpty());
    }
}
