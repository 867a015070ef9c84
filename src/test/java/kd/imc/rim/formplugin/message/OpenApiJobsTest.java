/*
 * Covers the open web API classes, called with api and a class name under SVC, and the imc.rim
 * micro-services, called with service and positional arguments, on a loaded data set plus cloud
 * answers. Test JSON is written with single quotes and turned into double quotes in call, so no
 * passed value may contain a single quote. Each result is converted to a JSONObject. Field names
 * differ by service: some answer with errorCode and others with errcode.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

/**
 * Jobs MSG-36..43, 48..51: the open web APIs and the micro-services InputService, ImageFileService, FpzsService,
 * FpzsAwsService on examples/openapi.json, with the cloud register examples/openapi-outside.json.
 */
class OpenApiJobsTest extends HostTestSupport {

    /**
     * Prefix of the open service classes, which api completes with the class name.
     */
    private static final String SVC = "kd.imc.rim.formplugin.message.service.";
    /**
     * One valid invoice, left unclosed on purpose so each test can append more fields and then the
     * closing brace.
     */
    private static final String GOOD = "{'invoiceIndex': 1, 'invoiceType': '4', 'invoiceCode': '4403201130', 'invoiceNo': '00019001',"
            + " 'invoiceDate': '2024-03-08', 'invoiceAmount': '1000.00', 'totalTaxAmount': '130.00', 'totalAmount': '1130.00',"
            + " 'checkCode': '12345678901234567890', 'invoiceStatus': '0', 'deductionFlag': '1', 'orgNumber': 'KD02'";

    @BeforeEach
    void data() {
        run("load examples/openapi.json", "outside examples/openapi-outside.json");
    }

    private Object call(String command, String json) {
        // Every single quote becomes a double quote before the command runs.
        run(command + " " + json.replace('\'', '"'));
        return host.lastResult();
    }

    private JSONObject api(String cls, String json) {
        return (JSONObject) JSON.toJSON(call("api " + SVC + cls, json));
    }

    private JSONObject service(String service, String method, String args) {
        // The args text is a JSON array of the method's arguments in order.
        return (JSONObject) JSON.toJSON(call("service imc.rim " + service + " " + method, args));
    }

    private static DynamicObjectCollection rows(String entity, String fields, String field, Object value) {
        return QueryServiceHelper.query(entity, fields, new QFilter(field, "=", value).toArray());
    }

    @Test
    void queryCoverGivesCoverAttachmentsInvoicesAndTotals() {
        JSONObject data = api("QueryCoverOpenService", "{'billId': 'ER-100', 'billType': 'er_daily'}").getJSONObject("data");
        assertEquals("FM-001", data.getJSONArray("cover").getJSONObject(0).getString("coverNo"));
        JSONObject attach = data.getJSONArray("attachment").getJSONObject(0);
        assertEquals("合同.pdf", attach.getString("attachmentName"));
        // The download URL is the URL-encoded storage path: slashes become %2F, the Chinese name
        // is encoded as UTF-8, and the space becomes +.
        assertEquals("%2Fkdtest%2Frim%2Fattach%2F%E5%90%88%E5%90%8C+1.pdf", attach.getString("downloadUrl"));
        assertEquals(2, data.getIntValue("invoiceCount"));
        // compareTo is used so the scale of the decimal does not matter; 1342 is the total of the
        // bill's two invoices.
        assertEquals(0, data.getBigDecimal("totalAmount").compareTo(new BigDecimal("1342")));
        assertEquals("PC-202403", data.getJSONArray("invoice").getJSONObject(0).getJSONArray("expenseInfo").getJSONObject(0).getString("batch"));
    }

    @Test
    void importSavesTheInvoiceWithItsBillAndVoucherAndReplacesThemOnReimport() {
        // GOOD plus one bill in status 60 and two vouchers.
        JSONObject data = api("InvoiceImportOpenService", "{'invoice': [" + GOOD + ", 'expenseInfo': [{'billId': 'ER-300', 'billNo': 'BX-300', 'status': '60'}],"
                + " 'voucherInfo': [{'vouchNo': 'PZ-1', 'accountDate': '2024-03-31'}, {'vouchNo': 'PZ-2', 'accountDate': '2024-03-31'}]}]}").getJSONObject("data");
        String serialNo = data.getJSONArray("success").getJSONObject(0).getString("serialNo");
        DynamicObject invoice = rows("rim_invoice", "org,check_code,expense_status,vouch_no", "serial_no", serialNo).get(0);
        // orgNumber KD02 is resolved to id 100002.
        assertEquals(100002L, invoice.getLong("org"));
        // Only the last six digits of the 20-digit check code are kept: 12345678901234567890 gives
        // 567890.
        assertEquals("567890", invoice.getString("check_code"));
        assertEquals("65", invoice.getString("expense_status"));
        // The vouchers set status 65 and are joined as PZ-1,PZ-2, with one relation row each.
        assertEquals("PZ-1,PZ-2", invoice.getString("vouch_no"));
        assertEquals(2, rows("rim_vouch_relation", "id", "billid", serialNo).size());
        assertEquals("60", rows("rim_expense_relation", "status", "serial_no", serialNo).get(0).getString("status"));

        // Reimporting the same invoice without a bill or vouchers clears both links and returns
        // its status to 1.
        api("InvoiceImportOpenService", "{'invoice': [" + GOOD + "}]}");
        assertEquals("1", rows("rim_invoice", "expense_status", "serial_no", serialNo).get(0).getString("expense_status"));
        assertTrue(rows("rim_expense_relation", "id", "serial_no", serialNo).isEmpty());
        assertTrue(rows("rim_vouch_relation", "id", "billid", serialNo).isEmpty());
    }

    @Test
    void importRefusesInvoicesThatBreakItsRules() {
        // base ends partway through invoiceNo, so each entry below appends one digit, giving
        // numbers 00091001 to 00091005.
        String base = "{'invoiceType': '1', 'invoiceCode': '044032300111', 'invoiceDate': '2024-03-09', 'totalAmount': '106.00', 'invoiceNo': '0009100";
        // Each entry breaks one rule: a status-2 invoice of type 4 that is still marked
        // deductible; 100.00 + 5.00 = 105.00, which is not the total of 106.00; an unknown expense
        // status 99; a bill without a bill id or number; and a voucher without an accounting date.
        JSONArray fail = api("InvoiceImportOpenService", "{'invoice': ["
                + base + "1', 'invoiceType': '4', 'invoiceStatus': '2', 'deductionFlag': '1'},"
                + base + "2', 'invoiceAmount': '100.00', 'totalTaxAmount': '5.00'},"
                + base + "3', 'expenseStatus': '99'},"
                + base + "4', 'expenseInfo': [{'status': '60'}]},"
                + base + "5', 'expenseInfo': [], 'voucherInfo': [{'vouchNo': 'PZ-5'}]}]}").getJSONObject("data").getJSONArray("fail");
        assertEquals(5, fail.size());
        assertTrue(fail.getJSONObject(0).getString("msg").startsWith("发票状态为非'正常'状态时"));
        assertEquals("价税合计 = 税额 + 不含税金额", fail.getJSONObject(1).getString("msg"));
        assertEquals("报销状态未按指定格式填入", fail.getJSONObject(2).getString("msg"));
        assertTrue(fail.getJSONObject(3).getString("msg").contains("业务单据号码不允许为空"));
        assertEquals("会计属期和凭证号要么都填,要么都不填。", fail.getJSONObject(4).getString("msg"));
        // The one row with this code is the one from the data set, so none of the refused entries
        // was saved.
        assertTrue(rows("rim_invoice", "id", "invoice_code", "044032300111").size() == 1);

        // 101 entries are over the limit, and the whole request is refused with 3003.
        JSONObject over = api("InvoiceImportOpenService", "{'invoice': [" + String.join(",", Collections.nCopies(101, "{}")) + "]}");
        assertEquals("3003", over.getString("errorCode"));
    }

    @Test
    void anImportThatFailsIsNoSuccess() {
        // The invoice is sent as an object instead of an array, which gives 1000 and success
        // false.
        JSONObject result = api("InvoiceImportOpenService", "{'invoice': {'invoiceIndex': 1}}");
        assertEquals("1000", result.getString("errorCode"));
        assertFalse(result.getBooleanValue("success"));
    }

    @Test
    void importChecksAVoucherWithoutABillAndSavesAnInvoiceTheSystemDeemsNotDeductible() {
        // The first entry has a voucher without a bill or an accounting date. The second is GOOD
        // with a new number and a tax of 0, so 1000.00 + 0 = 1000.00 matches its total.
        JSONObject data = api("InvoiceImportOpenService", "{'invoice': [{'invoiceIndex': 1, 'invoiceType': '1', 'invoiceCode': '044032300111', 'invoiceNo': '00091006',"
                + " 'invoiceDate': '2024-03-09', 'totalAmount': '106.00', 'voucherInfo': [{'vouchNo': 'PZ-6'}]},"
                + GOOD.replace("00019001", "00019006").replace("'130.00', 'totalAmount': '1130.00'", "'0', 'totalAmount': '1000.00'") + "}]}").getJSONObject("data");
        // The bad entry fails on its own, and the good one in the same call is still saved.
        assertEquals("会计属期和凭证号要么都填,要么都不填。", data.getJSONArray("fail").getJSONObject(0).getString("msg"));
        assertTrue(rows("rim_invoice", "id", "invoice_no", "00091006").isEmpty());
        assertEquals(1, data.getJSONArray("success").size());
        assertEquals(1, rows("rim_invoice", "id", "invoice_no", "00019006").size());
    }

    @Test
    void expenseStatusForTheCloud() {
        // Each bill number answers with its state: audited, valid, or invalid for a bill that is
        // not in the data set.
        assertEquals("expense_audited", api("FpyExpenseOpenService", "{'expenseNo': 'BX-100'}").getString("data"));
        assertEquals("valid", api("FpyExpenseOpenService", "{'expenseNo': 'BX-101'}").getString("data"));
        assertEquals("invalid", api("FpyExpenseOpenService", "{'expenseNo': 'BX-404'}").getString("data"));
    }

    @Test
    void inputServiceFindsSerialNumbersAndInvoicesByCondition() {
        // The single argument is a list of code and number pairs. The answer is keyed by code plus
        // number, so 4403201130 and 00013001 give 440320113000013001, and an unknown pair is left
        // out.
        assertEquals("{\"440320113000013001\":\"S-3001\"}", JSON.toJSONString(service("InputService", "queryInvoiceSerialNo",
                "[[{'invoiceCode': '4403201130', 'invoiceNo': '00013001'}, {'invoiceCode': '1', 'invoiceNo': '2'}]]")));
        JSONArray found = service("InputService", "queryInvoice", "[{'invoiceCode': '044032300111'}]").getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals("S-3002", found.getJSONObject(0).getString("serialNo"));
    }

    @Test
    void inputServiceGivesABillsInvoicesWithTheirBills() {
        // Both invoices of ER-100 come back, each with the bills that use it.
        JSONArray byId = service("InputService", "queryInvoiceByExpenseId", "['ER-100']").getJSONArray("data");
        assertEquals(2, byId.size());
        JSONObject link = byId.getJSONObject(1).getJSONArray("expenseInfo").getJSONObject(0);
        assertEquals("BX-100", link.getString("expenseNum"));
        assertEquals("PC-202403", link.getString("batch"));
        // ER-100 is an er_daily bill, so asking for it under er_other finds no data.
        assertEquals(null, service("InputService", "queryInvoiceByExpense", "[{'expenseId': 'ER-100', 'entityId': 'er_other'}]").get("data"));
    }

    @Test
    void inputServiceGivesAnArchiveByCoverNumber() {
        JSONObject data = service("InputService", "queryByArchive", "[{'coverNo': 'FM-001'}]").getJSONObject("data");
        assertEquals(2, data.getJSONArray("invoiceData").size());
        assertEquals("A-1", data.getJSONArray("attachment").getJSONObject(0).getString("attachNo"));
        assertEquals("BX-100", data.getJSONObject("expenseInfo").getString("billNo"));
        // An unknown cover number gives errcode 1002.
        assertEquals("1002", service("InputService", "queryByArchive", "[{'coverNo': 'FM-404'}]").getString("errcode"));
    }

    @Test
    void inputServiceRecognisesAndVerifiesAFile() {
        String xml = Base64.getEncoder().encodeToString(("<EInvoice><InvoiceNumber>24312000000000016001</InvoiceNumber><IssueTime>2024-03-15</IssueTime>"
                + "<TotalTax-includedAmount>113.00</TotalTax-includedAmount></EInvoice>").getBytes(StandardCharsets.UTF_8));
        JSONObject checked = service("InputService", "invoiceRecognitionCheck", "[{'base64': '" + xml + "'}]").getJSONArray("data").getJSONObject(0);
        assertEquals("0000", checked.getString("errcode"));
        // The seller name comes from the cloud's check of the recognised invoice.
        assertEquals("深圳市样例科技有限公司", checked.getString("salerName"));
    }

    @Test
    void inputServiceImportsInvoices() {
        // An invoice of type 26 has a 20-digit number and no code.
        JSONObject result = service("InputService", "invoiceImport", "[{'invoice': [{'invoiceIndex': 1, 'invoiceType': '26', 'invoiceNo': '24312000000000019004',"
                + " 'invoiceDate': '2024-03-10', 'invoiceAmount': '100.00', 'totalTaxAmount': '6.00', 'totalAmount': '106.00'}]}]");
        assertEquals("0000", result.getString("errcode"));
        String serialNo = result.getJSONObject("data").getJSONArray("success").getJSONObject(0).getString("serialNo");
        // Type 26 is stored in the rim_inv_electric type entity.
        assertEquals("24312000000000019004", rows("rim_inv_electric", "invoice_no", "serial_no", serialNo).get(0).getString("invoice_no"));
    }

    @Test
    void imageServiceGivesABillsCover() {
        // needBillType 1 asks for the cover of a bill found by its id.
        JSONObject result = service("ImageFileService", "queryCover", "[{'billId': 'ER-100', 'needBillType': '1'}]");
        assertEquals("0000", result.getString("errorCode"));
        assertEquals(1, result.getJSONObject("data").getIntValue("attachmentCount"));
    }

    @Test
    void imageServicePullsABillsInvoicesCoverAndAttachmentsFromTheCloud() {
        // Pulls bill ER-8001 from the cloud into org 100002, with its invoices, cover and
        // attachments.
        assertEquals("0000", service("ImageFileService", "invoiceHisDataSyncBill", "[{'orgId': 100002, 'billId': 'ER-8001'}]").getString("errcode"));
        DynamicObject invoice = rows("rim_invoice", "org,expense_status", "serial_no", "C-6002").get(0);
        assertEquals(100002L, invoice.getLong("org"));
        assertEquals("60", invoice.getString("expense_status"));
        assertEquals("BX-8001", rows("rim_expense", "expense_num", "expense_id", "ER-8001").get(0).getString("expense_num"));
        // The pulled invoices now count toward the bill's cover.
        assertEquals(2, service("ImageFileService", "queryCover", "[{'billId': 'ER-8001', 'needBillType': '1'}]").getJSONObject("data").getIntValue("invoiceCount"));
        DynamicObject cover = rows("rim_cover", "id,cover_url", "cover_no", "FM-8001").get(0);
        // The cover's file is stored under its cover number.
        assertTrue(cover.getString("cover_url").endsWith("/FM-8001.txt"));
        assertEquals("ER-8001", rows("rim_cover_relation", "expense_id", "cover_id", cover.getLong("id")).get(0).getString("expense_id"));
        long attachId = rows("rim_attach", "id", "attach_no", "A-8001").get(0).getLong("id");
        assertEquals("ER-8001", rows("rim_attach_relation", "expense_id", "attach_id", attachId).get(0).getString("expense_id"));
        // Without orgId the pull fails with 8888.
        assertEquals("8888", service("ImageFileService", "invoiceHisDataSyncBill", "[{'billId': 'ER-8002'}]").getString("errcode"));
    }

    @Test
    void invoiceAssistantLinksABillQueriesVouchesAndUnlinks() {
        // The resource fpzsTest keeps this link separate from S-3002's existing bill link.
        String bill = "{'billId': 'ER-200', 'billNo': 'BX-200', 'resource': 'fpzsTest', 'billType': 'er_daily', 'invoiceData': [{'serialNo': 'S-3002'}]}";
        assertEquals("0000", service("FpzsService", "save", "[" + bill + "]").getString("errcode"));
        // The save adds a second bill relation row for S-3002 beside the one from the data set.
        assertEquals(2, rows("rim_expense_relation", "id", "serial_no", "S-3002").size());
        assertEquals("S-3002", service("FpzsService", "query", "[['S-3002']]").getJSONArray("data").getJSONObject(0).getString("serialNo"));
        assertEquals("0000", service("FpzsService", "saveVoucher", "[{'serialNoArray': ['S-3002'], 'voucherInfo': {'vouchNo': 'PZ-9', 'accountDate': '2024-03-31'}}]")
                .getString("errorCode"));
        // Deleting the bill for this resource removes only its own link.
        service("FpzsService", "delete", "[{'billId': 'ER-200', 'resource': 'fpzsTest'}]");
        assertEquals(1, rows("rim_expense_relation", "id", "serial_no", "S-3002").size());
        // The voucher saved above keeps the invoice at 65 after its bill link is gone.
        assertEquals("65", rows("rim_invoice", "expense_status", "serial_no", "S-3002").get(0).getString("expense_status"));
        // An unknown serial number makes save fail with 1001.
        assertEquals("1001", service("FpzsService", "save", "[{'billId': 'ER-201', 'invoiceData': [{'serialNo': 'S-404'}]}]").getString("errcode"));
    }

    @Test
    void cloudInvoicesAreSyncedBySerialNumber() {
        // The arguments are the org id, the serial numbers and the fields to set on each pulled
        // invoice.
        Map<String, Object> result = service("FpzsAwsService", "syncInvoiceFromAws", "[100002L, ['C-6003'], {'collect_type': '9'}]");
        DynamicObject stored = rows("rim_invoice", "id,org,collect_type", "serial_no", "C-6003").get(0);
        // The answer is keyed by serial number and gives the id of the stored main row.
        assertEquals(stored.getLong("id"), ((JSONObject) result.get("C-6003")).getLongValue("mainId"));
        assertEquals(100002L, stored.getLong("org"));
        assertEquals("9", stored.getString("collect_type"));
    }

    @Test
    void queryCoverRefusesAMissingBill() {
        JSONObject result = api("QueryCoverOpenService", "{'billType': 'er_daily'}");
        assertEquals("1002", result.getString("errorCode"));
        assertEquals("billId为空", result.getString("message"));
        // billType is required as well as billId, and a missing one also gives 1002.
        assertEquals("1002", api("QueryCoverOpenService", "{'billId': 'ER-100'}").getString("errorCode"));
    }
}
