/*
 * Exercises the message web API by sending one messageType plus a JSON data body per call, and
 * then checking the returned ApiResult, the cache entries and the rows written to the rim tables.
 * Every test starts from the same loaded data set and the outside bureau answers, so states such
 * as an invoice's expense_status come from that data. Statuses seen in these tests include 1 for a
 * released invoice, 30 and 60 for bill statuses, and 65 once a voucher is recorded. Some calls
 * report errors in ApiResult's error code, and others report them inside the data object.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Jobs MSG-1..22: the message web API (MessageReceivePlugin by messageType) on examples/message.json.
 */
class MessageJobsTest extends HostTestSupport {

    /**
     * A small electronic invoice as XML, Base64-encoded as an upload body would be, with a
     * 20-digit number, an issue date and a tax-inclusive total.
     */
    private static final String XML_INVOICE = Base64.getEncoder().encodeToString(("<EInvoice><InvoiceNumber>24312000000000012345</InvoiceNumber>"
            + "<IssueTime>2024-03-15</IssueTime><TotalTax-includedAmount>113.00</TotalTax-includedAmount></EInvoice>").getBytes(StandardCharsets.UTF_8));

    @BeforeEach
    void data() {
        // Reloading before each test means a test that changes statuses or deletes rows does not
        // affect the next one.
        run("load examples/message.json", "outside examples/message-outside.json");
    }

    private ApiResult api(String messageType, String data) {
        // The data argument is spliced in raw, so it must already be JSON text: an object, an
        // array or a quoted string.
        run("api kd.imc.rim.formplugin.message.MessageReceivePlugin {\"messageType\": \"" + messageType + "\", \"data\": " + data + "}");
        return (ApiResult) host.lastResult();
    }

    /**
     * Round-trips the data through fastjson to get a JSONObject whatever object type the plugin
     * returned. Results whose data is a JSON string, such as billSave, are parsed directly
     * instead.
     */
    private static JSONObject data(ApiResult result) {
        return JSON.parseObject(JSON.toJSONString(result.getData()));
    }

    /**
     * Looks up rows of an entity by a single equality filter; the caller names the fields it wants
     * back.
     */
    private static DynamicObjectCollection rows(String entity, String fields, String field, Object value) {
        return QueryServiceHelper.query(entity, fields, new QFilter(field, "=", value).toArray());
    }

    /**
     * Reads one field of the first invoice with that serial number, and fails with an index error
     * if the invoice is absent.
     */
    private static String invoice(String serialNo, String field) {
        return rows("rim_invoice", field, "serial_no", serialNo).get(0).getString(field);
    }

    @Test
    void eventCodeKeepsTheCallerAndItsOrgForTwoHours() {
        ApiResult result = api("getEventCode", "{\"userId\": \"ext-42\", \"resource\": \"er\", \"orgNumber\": \"KD02\"}");
        // The event code in the answer is the cache key suffix, and the cached JSON holds the
        // caller's org and user.
        JSONObject event = JSON.parseObject(CacheHelper.get("rim_event_code:" + data(result).getString("eventCode")));
        // Org number KD02 resolves to id 100002 in the loaded data.
        assertEquals(100002L, event.getLongValue("orgId"));
        // The cached user must be the rim_user row carrying the caller's external id ext-42.
        assertEquals(event.getLongValue("rim_user"), rows("rim_user", "id", "ext_user_id", "ext-42").get(0).getLong("id"));
    }

    @Test
    void billSaveLinksInvoicesAttachmentsAndGivesACoverNumber() {
        // The bill's status 30 is pushed onto its invoice, and needCoverNo 1 asks for a cover
        // number in the answer.
        ApiResult result = api("billSave", "{\"billId\": \"ER-1\", \"billNo\": \"BX-1\", \"resource\": \"er\", \"billType\": \"er_daily\", \"status\": \"30\","
                + " \"needCoverNo\": \"1\", \"invoiceData\": [{\"serialNo\": \"S-2001\", \"effectiveTaxAmount\": 130}],"
                + " \"attachments\": [{\"attachNo\": \"A-9\", \"attachName\": \"行程单\"}]}");
        // billSave returns its data as a JSON string, and the key is spelled coveNo.
        String coverNo = JSON.parseObject((String) result.getData()).getString("coveNo");
        assertTrue(coverNo.startsWith("FM"), coverNo);
        assertEquals("30", invoice("S-2001", "expense_status"));
        assertEquals("BX-1", rows("rim_expense_relation", "expense_num", "serial_no", "S-2001").get(0).getString("expense_num"));
        assertEquals(1, rows("rim_attach_relation", "attach_id", "expense_id", "ER-1").size());
        // The save also queues an image notification for the bill, with status 0.
        assertEquals("0", rows("rim_image_notify_log", "status", "expense_id", "ER-1").get(0).getString("status"));
        // Saving the same bill again with no invoices returns the same cover number instead of a
        // new one.
        assertEquals(coverNo, JSON.parseObject((String) api("billSave", "{\"billId\": \"ER-1\", \"resource\": \"er\", \"billType\": \"er_daily\","
                + " \"needCoverNo\": \"1\", \"invoiceData\": []}").getData()).getString("coveNo"));
        // That second save drops S-2001 from the bill, so its status falls back to 1.
        assertEquals("1", invoice("S-2001", "expense_status"));
    }

    @Test
    void billDelReleasesTheBillsInvoices() {
        // ER-900 in the data set holds S-2003; deleting the bill releases it to status 1 and
        // removes the rim_expense row.
        api("billDel", "{\"billId\": \"ER-900\", \"resource\": \"er\"}");
        assertEquals("1", invoice("S-2003", "expense_status"));
        assertTrue(rows("rim_expense", "id", "expense_id", "ER-900").isEmpty());
    }

    @Test
    void invoiceQueryFindsByConditionWithAttachments() {
        // queryAttach 1 adds an attachment array to each invoice found by its code.
        JSONArray found = (JSONArray) api("invoiceQuery", "{\"invoiceCode\": \"4403201130\", \"queryAttach\": \"1\"}").getData();
        assertEquals(1, found.size());
        assertEquals("4", found.getJSONObject(0).getString("invoiceType"));
        assertEquals("A-3001", found.getJSONObject(0).getJSONArray("attachment").getJSONObject(0).getString("attachNo"));
    }

    @Test
    void invoiceQueryListsAnAttachmentUnderEachOfItsInvoices() {
        // Links attachment 3001 to two invoices by serial number, with relation_type 3, so one
        // attachment belongs to both.
        run("load {\"rim_attach_relation\": [{\"attach_id\": 3001, \"relation_type\": \"3\", \"relation_id\": \"S-2002\"}, "
                + "{\"attach_id\": 3001, \"relation_type\": \"3\", \"relation_id\": \"S-2003\"}]}");
        JSONArray found = (JSONArray) api("invoiceQuery", "{\"invoiceCode\": \"044032300111\", \"queryAttach\": \"1\"}").getData();
        // Both invoices with this code are found, and each lists the shared attachment.
        assertEquals(2, found.size());
        assertEquals("A-3001", found.getJSONObject(0).getJSONArray("attachment").getJSONObject(0).getString("attachNo"));
        assertEquals("A-3001", found.getJSONObject(1).getJSONArray("attachment").getJSONObject(0).getString("attachNo"));
    }

    @Test
    void pushedMessageIsAnsweredOnce() {
        // Seeds a pushed message under the rim_push prefix, keyed by the link key k1.
        CacheHelper.put("rim_push:k1", "{\"invoiceData\": [\"S-2001\"]}", 120);
        assertEquals("S-2001", data(api("queryPushMsg", "{\"linkKey\": \"k1\"}")).getJSONArray("invoiceData").getString(0));
        // Reading the message removes it from the cache, so a second query finds nothing.
        assertNull(CacheHelper.get("rim_push:k1"));
    }

    @Test
    void invoiceCheckStoresTheBureausInvoiceAndVerifiesTheBuyer() {
        // verifyFlag 1 asks for a check of the buyer as well as the invoice against the bureau.
        ApiResult result = api("invoiceCheck", "{\"invoiceCode\": \"4403194130\", \"invoiceNo\": \"00012345\", \"invoiceDate\": \"2024-01-10\","
                + " \"invoiceAmount\": \"1000.00\", \"verifyFlag\": \"1\", \"resource\": \"er\"}");
        JSONObject checked = ((JSONArray) result.getData()).getJSONObject(0);
        assertEquals("0", checked.getString("errorLevel"));
        DynamicObject stored = rows("rim_invoice", "collect_type,resource,saler_name,check_status", "invoice_no", "00012345").get(0);
        // An invoice stored by this check gets collect_type 9, and the seller name and check
        // status come from the bureau's answer.
        assertEquals("9", stored.getString("collect_type"));
        assertEquals("上海市样例设备有限公司", stored.getString("saler_name"));
        assertEquals("1", stored.getString("check_status"));
    }

    @Test
    void recognitionCheckReadsAndVerifiesAFile() {
        // The XML above is read as invoice type 26 and checked successfully.
        JSONObject recognised = ((JSONArray) api("recognitionCheck", "{\"base64\": \"" + XML_INVOICE + "\"}").getData()).getJSONObject(0);
        assertEquals("26", recognised.getString("invoiceType"));
        assertEquals("1", recognised.getString("checkStatus"));
    }

    @Test
    void invoiceEditRechecksAndStoresTheCorrectedInvoice() {
        ApiResult result = api("invoiceEdit", "{\"serialNo\": \"S-2001\", \"invoiceType\": \"4\", \"invoiceCode\": \"4403194130\", \"invoiceNo\": \"00012345\","
                + " \"invoiceDate\": \"2024-01-10\", \"invoiceAmount\": \"1000.00\", \"totalAmount\": \"1130.00\"}");
        // The error code of the recheck comes inside data, not in ApiResult's own code.
        assertEquals("0000", data(result).getString("errorCode"));
        assertEquals("00012345", invoice("S-2001", "invoice_no"));
        // The seller name is taken from the bureau, since the request never sends one.
        assertEquals("上海市样例设备有限公司", invoice("S-2001", "saler_name"));
    }

    @Test
    void checkRepeatNamesOtherBillsUsingTheInvoices() {
        // Of the two invoices, only one is also used by a bill other than ER-1, and the answer
        // names that bill's creator.
        JSONArray repeats = (JSONArray) api("checkRepeat", "{\"serialNos\": [\"S-2001\", \"S-2003\"], \"billId\": \"ER-1\", \"resource\": \"er\"}").getData();
        assertEquals(1, repeats.size());
        assertEquals("张三", repeats.getJSONObject(0).getString("creatorName"));
    }

    @Test
    void uploadFileStoresSameContentOnce() {
        // fileType decides the extension of the stored file's URL.
        String url = data(api("uploadFile", "{\"base64\": \"" + XML_INVOICE + "\", \"fileType\": \"pdf\"}")).getString("fileDownUrl");
        assertTrue(url.endsWith(".pdf"), url);
        // Uploading the same bytes again returns the same URL, so the content is kept only once.
        assertEquals(url, data(api("uploadFile", "{\"base64\": \"" + XML_INVOICE + "\", \"fileType\": \"pdf\"}")).getString("fileDownUrl"));
    }

    @Test
    void taxLoginAnswersWhatTheBureauSays() {
        // The error code is passed on from the bureau's answer for each tax number: 0000 for the
        // first number and 1000 for the second.
        assertEquals("0000", api("taxLogin", "{\"taxNo\": \"91440300MA5G000001\"}").getErrorCode());
        assertEquals("1000", api("taxLogin", "{\"taxNo\": \"91440300MA5G000099\"}").getErrorCode());
    }

    @Test
    void invoiceUpdateSetsTypedFieldsOnMainAndTypeEntity() {
        // The data is an array of rows keyed by serial_no, and each field is written to the main
        // invoice or to its type entity, rim_inv_ordinary here.
        ApiResult result = api("invoiceUpdate", "[{\"serial_no\": \"S-2002\", \"remark\": \"已核对\", \"total_amount\": \"213.00\", \"check_status\": \"0\"}]");
        // The message carries the count of updated rows.
        assertEquals("1", result.getMessage());
        assertEquals("ch_0,or_1,", invoice("S-2002", "invoice_info"));
        assertEquals("已核对", rows("rim_inv_ordinary", "remark", "serial_no", "S-2002").get(0).getString("remark"));
    }

    @Test
    void syncExpenseInfoPullsTheBillAndItsInvoices() {
        // Each bill is pulled from the cloud by client and expense id, and the answer maps each
        // expense id to its count of invoices or to a failure text.
        JSONObject counts = data(api("syncExpenseInfo", "[{\"clientId\": \"c1\", \"expenseId\": \"ER-7001\"}, {\"clientId\": \"c1\", \"expenseId\": \"ER-7999\"}]"));
        assertEquals(2, counts.getIntValue("ER-7001"));
        assertTrue(counts.getString("ER-7999").startsWith("失败"));
        // The pulled invoices take the bill's status, 60.
        assertEquals("60", invoice("C-5003", "expense_status"));
    }

    @Test
    void syncSerialPullsTheInvoices() {
        assertEquals(1, api("syncSerial", "{\"clientId\": \"c1\", \"serialNos\": [\"C-5002\"]}").getData());
        assertEquals("24312000000000012345", invoice("C-5002", "invoice_no"));
    }

    @Test
    void deleteInvoiceKeepsInvoicesUsedByBills() {
        // Error code 1000 reports the part of the request that was refused, while the deletable
        // invoice is still removed.
        ApiResult result = api("deleteInvoice", "{\"serialNos\": [\"S-2002\", \"S-2003\"]}");
        assertEquals("1000", result.getErrorCode());
        assertTrue(rows("rim_invoice", "id", "serial_no", "S-2002").isEmpty());
        assertTrue(rows("rim_inv_ordinary", "id", "serial_no", "S-2002").isEmpty());
        // S-2003 is still held by a bill, so it stays.
        assertFalse(rows("rim_invoice", "id", "serial_no", "S-2003").isEmpty());
    }

    @Test
    void invoiceRelayHandsOnlyUnusedInvoices() {
        // Each row hands one invoice from its current collector to another, and each row succeeds
        // or fails on its own.
        JSONObject result = data(api("invoiceRelay", "[{\"currentCollectUser\": 100001, \"relayCollectUser\": 100003, \"serialNo\": \"S-2002\"},"
                + " {\"currentCollectUser\": 100003, \"relayCollectUser\": 100001, \"serialNo\": \"S-2003\"}]"));
        assertEquals(1, result.getJSONArray("success").size());
        assertEquals(1, result.getJSONArray("fail").size());
        // Only S-2002, which no bill uses, now lists user 100003 among its collectors.
        assertTrue(QueryServiceHelper.exists("rim_invoice", new QFilter[] {new QFilter("serial_no", "=", "S-2002"),
                new QFilter("collect_user_entry.collect_user", "=", 100003L)}));
    }

    @Test
    void delPersonInvoiceFindsTheUserPastARowWithoutUser() {
        // Removes user 100001 from S-2002's collector rows.
        JSONObject result = data(api("delPersonInvoice", "[{\"currentCollectUser\": 100001, \"serialNo\": \"S-2002\"}]"));
        assertEquals(1, result.getJSONArray("success").size());
        // One collector row is left on the invoice afterwards.
        assertEquals(1, rows("rim_invoice", "collect_user_entry.id", "serial_no", "S-2002").size());
    }

    @Test
    void changeOrgMovesMainAndTypeEntity() {
        // The org number is resolved to its id, and both the main row and the type entity row move
        // to it.
        api("changeOrg", "{\"orgNumber\": \"KD02\", \"serialNos\": [\"S-2002\"]}");
        assertEquals(100002L, rows("rim_invoice", "org", "serial_no", "S-2002").get(0).getLong("org"));
        assertEquals(100002L, rows("rim_inv_ordinary", "org", "serial_no", "S-2002").get(0).getLong("org"));
    }

    @Test
    void voucherSaveRecordsTheInvoices() {
        api("voucherSave", "{\"serialNoArray\": [\"S-2001\"], \"voucherInfo\": {\"vouchNo\": \"JZ-01\", \"accountDate\": \"2024-03-31\"}}");
        // Recording a voucher sets status 65 and stores the voucher number on the invoice.
        assertEquals("65", invoice("S-2001", "expense_status"));
        assertEquals("JZ-01", invoice("S-2001", "vouch_no"));
    }

    @Test
    void voucherDelReturnsInvoicesToTheirBillStatus() {
        // The voucher must be saved first so that V1 exists for voucherDel to remove.
        api("voucherSave", "{\"serialNoArray\": [\"S-2003\"], \"voucherInfo\": {\"vouchId\": \"V1\", \"vouchNo\": \"JZ-01\"}}");
        api("voucherDel", "{\"vouchId\": \"V1\"}");
        // Deleting the voucher puts S-2003 back to its bill's status, 30, and drops the voucher
        // relation rows.
        assertEquals("30", invoice("S-2003", "expense_status"));
        assertTrue(rows("rim_vouch_relation", "id", "vouchid", "V1").isEmpty());
    }

    @Test
    void expenseVoucherSaveRecordsTheBillsInvoices() {
        // The data lists the serial numbers of the bill's invoices that got the voucher.
        assertEquals("[\"S-2003\"]", JSON.toJSONString(api("expenseVoucherSave", "{\"billId\": \"ER-900\", \"voucherInfo\": {\"vouchNo\": \"JZ-09\"}}").getData()));
        assertEquals("65", invoice("S-2003", "expense_status"));
    }

    @Test
    void expenseVoucherSaveRecordsTheVoucherUnderTheBillsResource() {
        api("expenseVoucherSave", "{\"billId\": \"ER-900\", \"resource\": \"er\", \"voucherInfo\": {\"vouchId\": \"V9\", \"vouchNo\": \"JZ-09\"}}");
        // The voucher relation row keeps the resource given with the bill.
        assertEquals("er", rows("rim_vouch_relation", "resource", "vouchid", "V9").get(0).getString("resource"));
    }

    @Test
    void deleteAttachUnbindsTheBillsAttachment() {
        // The data is the count of unbound attachments.
        assertEquals(1, api("deleteAttach", "{\"billId\": \"ER-900\", \"attachIds\": [\"3001\"]}").getData());
        assertTrue(rows("rim_attach_relation", "id", "expense_id", "ER-900").isEmpty());
        // Only the bill's link is removed; the same attachment stays linked to invoice S-2001.
        assertEquals(1, rows("rim_attach_relation", "id", "relation_id", "S-2001").size());
    }

    @Test
    void mistakesAreAnsweredWithTheCodesError() {
        // An unknown messageType is answered with 1001 and success false.
        ApiResult unknown = api("noSuchType", "{}");
        assertEquals("1001", unknown.getErrorCode());
        assertFalse(unknown.getSuccess());
        // A missing required field gives 1002 with a message that names the field.
        ApiResult noNumber = api("invoiceCheck", "{\"invoiceCode\": \"4403194130\", \"invoiceDate\": \"2024-01-10\"}");
        assertEquals("1002", noNumber.getErrorCode());
        assertEquals("invoiceNo参数不能为空", noNumber.getMessage());
        // voucherSave without voucherInfo is refused the same way.
        assertEquals("1002", api("voucherSave", "{\"serialNoArray\": [\"S-2001\"]}").getErrorCode());
    }

    @Test
    void refusalsAndFailedChecksStoreNothingWrong() {
        // An unknown serial number refuses the whole bill, and no rim_expense row is created for
        // ER-2.
        ApiResult unknownInvoice = api("billSave", "{\"billId\": \"ER-2\", \"resource\": \"er\", \"invoiceData\": [{\"serialNo\": \"S-404\"}]}");
        assertEquals("1001", unknownInvoice.getErrorCode());
        assertTrue(rows("rim_expense", "id", "expense_id", "ER-2").isEmpty());
        // The amount differs from the bureau's 1000.00, so the check fails with 0006 and nothing
        // is stored.
        ApiResult differs = api("invoiceCheck", "{\"invoiceCode\": \"4403194130\", \"invoiceNo\": \"00012345\", \"invoiceDate\": \"2024-01-10\", \"invoiceAmount\": \"999\"}");
        assertEquals("0006", differs.getErrorCode());
        assertTrue(rows("rim_invoice", "id", "invoice_no", "00012345").isEmpty());
        ApiResult notIssued = api("invoiceEdit", "{\"serialNo\": \"S-2002\", \"invoiceType\": \"1\", \"invoiceCode\": \"044032300111\", \"invoiceNo\": \"00012002\","
                + " \"invoiceDate\": \"2024-03-05\", \"invoiceAmount\": \"200.00\", \"totalAmount\": \"212.00\"}");
        // The bureau does not have this invoice. The failure is logged to rim_invoice_uncheck with
        // its result text, and the invoice's delete field is set to 1.
        assertEquals("0009", data(notIssued).getString("errorCode"));
        assertEquals("[0009]所查发票不存在", rows("rim_invoice_uncheck", "check_result", "serial_no", "S-2002").get(0).getString("check_result"));
        assertEquals("1", invoice("S-2002", "delete"));
        // Eleven rows are more than invoiceUpdate accepts, and the call is refused before any row
        // is written.
        ApiResult tooMany = api("invoiceUpdate", JSON.toJSONString(java.util.Collections.nCopies(11, new JSONObject().fluentPut("serial_no", "S-2002"))));
        assertEquals("调用失败：数据超限", tooMany.getMessage());
    }
}
