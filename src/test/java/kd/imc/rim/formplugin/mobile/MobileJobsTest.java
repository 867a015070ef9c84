/*
 * Drives the mobile collection pages. The licence-gated pages are built directly by gated(), which
 * creates a FormView with custom params parsed from JSON and raises its open events; tests then
 * click, raise custom events or call closedCallBack on the view and read its control states and
 * shown messages. The other pages run through host commands, and their results are read from
 * output(). The pages share a per-page "box" of selected invoices and attachments kept in
 * CacheHelper under the page id plus CACHE_SELECTED_INVOICE or CACHE_SELECTED_ATTACH; addSelected
 * and deleteSelected write it and box() reads it. No setup runs before each test, so each test
 * loads DATA, CLOUD or both itself.
 */
package kd.imc.rim.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * Mobile collection jobs MOB-1..29 and FPZ-33: the licence-gated pages (home, mini-program home, expense
 * bill, WeChat jump) are built behind the gate and their events raised here; the others run through the host.
 */
class MobileJobsTest extends HostTestSupport {

    /**
     * DATA and CLOUD are host commands: the first loads the mobile records, the second the outside
     * service data that the checks, mail and message tests query.
     */
    private static final String DATA = "load examples/mobile.json";
    private static final String CLOUD = "outside examples/mobile-outside.json";
    /**
     * Scanned payload that the check data resolves to invoice 3001 with serial S-3001, as mob2 and
     * mob5 assert.
     */
    private static final String VAT_QR = "{\"qrcode_str\": \"01,10,044031900111,12345678,200.00,20240201,10293847561029384756,A1B2\"}";

    /** A licence-gated page built behind the gate with its open events raised. */
    private static FormView gated(String formId, String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // parseObject gives a JSONObject; its entries are copied into a plain HashMap for the
        // custom params.
        p.setCustomParams(new HashMap<>(JSON.parseObject(params)));
        FormView view = FormView.create(p, null);
        // Open events must be raised before the control states and shown messages are read.
        view.raiseOpenEvents();
        return view;
    }

    private static String shown(FormView view) {
        // Joins every recorded shown message with newlines, so a single contains() check covers
        // all of them.
        return String.join("\n", view.getShown());
    }

    private static FormView child(FormView view, String formId) {
        // Returns null when no child has that form id; the next call on it then fails the test
        // with a NullPointerException.
        return view.getChildren().stream().filter(c -> c.getFormId().equals(formId)).findFirst().orElse(null);
    }

    private static JSONObject box(FormView home) {
        String invoices = CacheHelper.get(home.getPageId() + AbstractOperateService.CACHE_SELECTED_INVOICE);
        String attaches = CacheHelper.get(home.getPageId() + AbstractOperateService.CACHE_SELECTED_ATTACH);
        // Absent cache entries are read as "{}" and "[]", so an empty box compares equal to those
        // strings; the invoice entry is a JSON map from id to amount, the attachment entry a JSON
        // array of ids.
        return new JSONObject().fluentPut("invoices", invoices == null ? "{}" : invoices).fluentPut("attaches", attaches == null ? "[]" : attaches);
    }

    private static void closed(FormView view, String actionId, Object data) {
        ((AbstractFormPlugin) view.getPlugins().get(0)).closedCallBack(new ClosedCallBackEvent(view, actionId, data));
    }

    /**
     * Builds what a closing child returns, e.g. returned(3001L, 212, 4001L) gives
     * {invoiceIds={3001=212}, attachIds=[4001]}, which the box stores as {"3001":212} and [4001];
     * a null attachId sends attachIds as null.
     */
    private static Map<String, Object> returned(Object invoiceId, Object amount, Long attachId) {
        Map<String, Object> data = new HashMap<>(2);
        Map<Object, Object> ids = new java.util.LinkedHashMap<>();
        ids.put(invoiceId, amount);
        data.put("invoiceIds", ids);
        data.put("attachIds", attachId == null ? null : Collections.singletonList(attachId));
        return data;
    }

    @Test
    void mob1HomeShowsUserAndOrgAndCountsTheBoxPushedOverItsWebsocket() {
        run(DATA);
        FormView home = gated("rim_mobile_index", "{\"orgId\": 100000, \"appType\": \"yzj\"}");
        // User and organisation names come from DATA for org 100000.
        assertEquals("管理员", home.getState("username", "text"));
        assertEquals("金蝶测试组织", home.getState("orgname", "text"));
        Map<Long, BigDecimal> ids = Collections.singletonMap(3001L, new BigDecimal("212"));
        // Writing into the box directly refreshes the home page: the badge counts one invoice and
        // the total is shown with two decimals.
        AbstractOperateService.addSelected(home.getPageId(), ids, Collections.singletonList(4001L));
        assertEquals(1, home.getState("select_invoice", "badge"));
        assertEquals("合计:212.00", home.getState("label_amount", "text"));
        // The app authorisation event resolves the rim_user row with that open id and stores its
        // id in the page's custom params.
        home.customEvent("customcontrolap_app", "appauth", "{\"errcode\": \"0000\", \"type\": \"yzj\", \"result\": {\"data\": {\"openId\": \"u-9\", \"name\": \"李四\"}}}");
        Object rimUser = FpzsMainService.getCustomParam(home.getPageId()).get("rim_user");
        assertEquals(rimUser, QueryServiceHelper.queryOne("rim_user", "id", new QFilter("open_id", "=", "u-9").toArray()).getLong("id"));
    }

    @Test
    void mob2MiniHomeLoadsTheWechatSdkAndPushesAScannedInvoiceBackAtOnce() {
        run(DATA, CLOUD);
        FormView mini = gated("rim_mobile_index_min", "{\"billId\": \"6001\", \"billNo\": \"BX-001\"}");
        // The mini home page embeds the SDK script in its HTML control.
        assertTrue(String.valueOf(mini.getState("htmlap", "content")).contains("jweixin"));
        mini.customEvent("customcontrolap_upload", "scanQRCode", VAT_QR);
        FormView check = child(mini, "rim_mobile_check_info");
        // Confirming in the check page returns invoice and attachment data to the caller at once,
        // without a separate push.
        check.click("confirm_add");
        JSONObject pushed = (JSONObject) check.getReturnData();
        assertEquals("S-3001", pushed.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertTrue(pushed.getJSONArray("attachData").toJSONString().contains("出租车小票"));
    }

    @Test
    void mob3CameraInvoicesGoToTheUploadListAndItsResultIntoTheBox() {
        run(DATA);
        FormView home = gated("rim_mobile_index", "{}");
        // The flex key decides the target: imageap_upload opens the invoice upload list.
        home.customEvent("customcontrolap_upload", "cameraUpload", "{\"flex\": \"imageap_upload\", \"fileArray\": [{\"status\": \"success\", \"url\": \"/a.pdf\"}]}");
        assertTrue(shown(home).contains("show form rim_h5_inv_upload_list"), shown(home));
        // Closing with the same action id merges the returned invoice and attachment into the box.
        closed(home, "imageap_upload", returned(3001L, new BigDecimal("212"), 4001L));
        assertEquals("{\"3001\":212}", box(home).getString("invoices"));
        assertEquals("[4001]", box(home).getString("attaches"));
    }

    @Test
    void mob4CameraAttachmentsGoToTheAttachmentListAndIntoTheBox() {
        // Places a file at /a.jpg for the camera upload to read.
        run(DATA, "file src/main/resources/templates/fpy_icon_pdf.png /a.jpg");
        FormView home = gated("rim_mobile_index", "{}");
        home.customEvent("customcontrolap_upload", "cameraUpload", "{\"flex\": \"imageap_attach\", \"fileArray\": [{\"status\": \"success\", \"url\": \"/a.jpg\"}]}");
        assertTrue(shown(home).contains("show form rim_h5_attach_upload"), shown(home));
        // The attachment list returns a plain list of ids, and both are boxed.
        closed(home, "imageap_attach", Arrays.asList(4001L, 4002L));
        assertEquals("[4001,4002]", box(home).getString("attaches"));
    }

    @Test
    void mob5ScanChecksVatAndBlockchainCodesAndRefusesOthers() {
        run(DATA, CLOUD);
        FormView home = gated("rim_mobile_index", "{}");
        home.customEvent("custom_interval", "scanQRCode", VAT_QR);
        // A VAT code opens the check page with the resolved invoice id and its snapshot path.
        JSONObject info = (JSONObject) child(home, "rim_mobile_check_info").getFormShowParameter().getCustomParams().get("invoice_info");
        assertEquals(3001L, info.getLong("mainId"));
        assertEquals("/kdtest/rim/snapshot/S-3001.jpg", info.getString("snapshotUrl"));
        // A link carrying hash, bill number and amount is checked, and the invoice with that
        // number is stored with check_status 1.
        home.customEvent("custom_interval", "scanQRCode", "{\"qrcode_str\": \"https://bc.example.com/i?hash=0xabc123&bill_num=87654321&total_amount=106.00\"}");
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status", new QFilter("invoice_no", "=", "87654321").toArray()).getString("check_status"));
        // The same bill with another hash fails the check, and the short comma string is refused
        // as not a VAT invoice; both errors are asserted below.
        home.customEvent("custom_interval", "scanQRCode", "{\"qrcode_str\": \"https://bc.example.com/i?hash=0xbad&bill_num=87654321&total_amount=106.00\"}");
        home.customEvent("custom_interval", "scanQRCode", "{\"qrcode_str\": \"01,14,044031900111,1,2,3\"}");
        assertTrue(shown(home).contains("error: 发票不规范，查验失败") && shown(home).contains("error: 不支持非增值税发票的扫码"), shown(home));
    }

    @Test
    void mob5ScannedLinkWithoutQueryIsRefusedWithAMessage() {
        run(DATA, CLOUD);
        FormView home = gated("rim_mobile_index", "{}");
        // A link without the expected query parameters gets the same check-failure message.
        home.customEvent("custom_interval", "scanQRCode", "{\"qrcode_str\": \"https://www.example.com/about\"}");
        assertTrue(shown(home).contains("error: 发票不规范，查验失败"), shown(home));
    }

    @Test
    void mob6WechatCardOpensTheMiniProgramLinkAndStartsPolling() {
        run(DATA);
        FormView home = gated("rim_mobile_index", "{}");
        home.click("imageap_wxcard");
        // The card opens a floating frame with a deep link and registers the page for polling in
        // the PollAwsTime cache entry.
        assertTrue(shown(home).contains("show form rim_mobile_iframe (Floating) {url=weixin://dl/business/?t="), shown(home));
        assertTrue(CacheHelper.get("PollAwsTime" + home.getPageId()).contains("m" + home.getPageId() + "pc"));
    }

    @Test
    void mob7ConfiguredCustomWechatCardServiceLoadsItsControlAndListsTheCards() {
        run(DATA, "load {\"invsm_param_configuration\": [{\"config_type\": \"rim_mobile_service\", \"config_key\": \"rim_mobile_service_imageap_wxcard\", "
                + "\"config_value\": \"kd.imc.rim.formplugin.mobile.home.operate.WXCardCustomOperateService\"}]}");
        // The service mapping is cached, so it is cleared before opening the page for the loaded
        // config row to take effect.
        kd.imc.rim.common.utils.ImcConfigUtil.removeCache("rim_mobile_service");
        FormView home = gated("rim_mobile_index", "{}");
        home.click("imageap_wxcard");
        kd.imc.rim.common.utils.ImcConfigUtil.removeCache("rim_mobile_service");
        // The custom service handles getInvoice and lists the given card ids in the check list
        // page.
        home.customEvent("wxcard_customcontrolap", "imageap_wxcard", "{\"operate\": \"getInvoice\", \"invoice\": [{\"cardId\": \"c1\"}]}");
        assertTrue(shown(home).contains("show form rim_mobile_check_list") && shown(home).contains("c1"), shown(home));
    }

    @Test
    void mob8DidiShowsATipOnly() {
        run(DATA);
        FormView home = gated("rim_mobile_index", "{}");
        home.click("imageap_dd");
        // The only shown message is the tip; nothing else opens.
        assertEquals(1, home.getShown().size());
    }

    @Test
    void mob9PushSendsTheBoxToThePcPageOrReturnsItAndStopsAtInvoicesOfAnotherBill() {
        run(DATA);
        FormView pc = gated("rim_mobile_index_test", "{}");
        // The home page knows the PC page id and link key, so a push is sent over the message
        // channel under that key.
        FormView home = gated("rim_mobile_index", "{\"fpzsPageId\": \"" + pc.getPageId() + "\", \"linkKey\": \"lk1\"}");
        AbstractOperateService.addSelected(home.getPageId(), Collections.singletonMap(3001L, BigDecimal.TEN), null);
        home.click("push_pc");
        assertTrue(kd.bos.msgjet.MsgSendFactory.getSent().stream().anyMatch(m -> m.startsWith("lk1: ") && m.contains("3001")));
        // With a billId and no PC page, the push returns the box to the caller instead, with
        // attachment names resolved.
        FormView own = gated("rim_mobile_index", "{\"billId\": \"6001\"}");
        AbstractOperateService.addSelected(own.getPageId(), Collections.singletonMap(3002L, BigDecimal.TEN), Collections.singletonList(4002L));
        own.click("push_pc");
        JSONObject data = (JSONObject) own.getReturnData();
        assertEquals("S-3002", data.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertEquals("会议通知", data.getJSONArray("attachData").getJSONObject(0).getString("attachName"));
        // Invoice 3002 belongs to bill BX-001, so pushing it from bill 7001 opens the verify list
        // naming that bill instead of returning.
        FormView other = gated("rim_mobile_index", "{\"billId\": \"7001\"}");
        AbstractOperateService.addSelected(other.getPageId(), Collections.singletonMap(3002L, BigDecimal.TEN), null);
        other.click("push_pc");
        assertTrue(shown(other).contains("show form rim_h5_inv_verify_list") && shown(other).contains("BX-001"), shown(other));
    }

    @Test
    void mob9InvoiceBoxPushOfAttachmentsOnlyReturnsThem() {
        run(DATA);
        // With invoiceBox 1, a box holding only attachments is still returned.
        FormView box = gated("rim_mobile_index", "{\"billId\": \"6001\", \"invoiceBox\": \"1\"}");
        AbstractOperateService.addSelected(box.getPageId(), null, Collections.singletonList(4002L));
        box.click("push_pc");
        JSONObject data = (JSONObject) box.getReturnData();
        assertEquals("会议通知", data.getJSONArray("attachData").getJSONObject(0).getString("attachName"));
    }

    @Test
    void mob10ManualEntryInTheEditorChecksSavesAndBoxesTheTypedInvoice() {
        run(DATA, CLOUD);
        FormView home = gated("rim_mobile_index", "{}");
        home.click("imageap_handwork");
        FormView editor = child(home, "rim_h5_inv_edit");
        String[][] typed = {{"invoicecode_1", "044031900311"}, {"invoiceno_1", "87654321"}, {"invoicedate_1", "2024-03-08"},
            {"invoiceamount_1", "100.00"}, {"checkcode_1", "55667788990011223344"}};
        for (String[] field : typed) {
            // Values are set on the editor model directly rather than through host commands.
            editor.getModel().setValue(field[0], field[1]);
        }
        editor.click("save_invoice");
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "id,check_status,collect_type", new QFilter("invoice_no", "=", "87654321").toArray());
        assertEquals("1", saved.getString("check_status"));
        assertEquals("4", saved.getString("collect_type"));
        // The box holds 106 with ten decimals although 100.00 was typed, so the boxed amount comes
        // from the saved, checked invoice and not from the entry.
        assertEquals("{\"" + saved.getLong("id") + "\":106.0000000000}", box(home).getString("invoices"));
    }

    @Test
    void mob11And12MailAndSmsOpenTheirCollectionPages() {
        run(DATA, CLOUD);
        FormView home = gated("rim_mobile_index", "{\"openId\": \"o-100\"}");
        home.click("imageap_mail");
        // Open id o-100 has no bound mailbox, so the mail collection page opens the bind form
        // itself.
        assertTrue(child(home, "rim_mobile_mail_collect2").getShown().toString().contains("show form rim_mobile_bind_mail"));
        home.click("imageap_msg");
        assertTrue(shown(home).contains("show form rim_mobile_msg_collect"), shown(home));
    }

    @Test
    void mob13InvoiceFolderReturnsInvoicesAndAttachmentsIntoTheBox() {
        run(DATA);
        FormView home = gated("rim_mobile_index", "{}");
        home.click("imageap_invoicelist");
        assertTrue(shown(home).contains("show form rim_inv_collect_mobile"), shown(home));
        // String id and amount from the folder are still boxed as {"3001":212}.
        closed(home, "imageap_invoicelist", returned("3001", "212", 4001L));
        assertEquals("{\"3001\":212}", box(home).getString("invoices"));
    }

    @Test
    void mob14And15SelectedInvoicesAndAttachmentsOpenWithTheBoxIds() {
        run(DATA);
        FormView home = gated("rim_mobile_index", "{}");
        AbstractOperateService.addSelected(home.getPageId(), Collections.singletonMap(3002L, BigDecimal.ONE), Arrays.asList(4001L, 4002L));
        home.click("select_invoice");
        home.click("select_attach");
        // Each list page opens with the box ids in its params: invoices under data, attachments
        // under attachIds.
        assertTrue(shown(home).contains("\"attachIds\":[4001,4002],\"data\":[3002]"), shown(home));
        assertTrue(shown(home).contains("show form rim_attach_selected_mobile (Floating) {\"data\":[4001,4002]"), shown(home));
    }

    @Test
    void mob16ConfirmingAScannedInvoiceSavesTheCameraAttachmentAndBoxesBoth() {
        // Places a receipt file, opens the check page for invoice 3001 bound to home page idx16,
        // uploads the receipt with the camera, prints the state and confirms.
        run(DATA, "file examples/mobile-receipt.pdf /kdtest/rim/attach/receipt.pdf",
                "open rim_mobile_check_info {\"indexPageId\": \"idx16\", \"invoice_info\": {\"mainId\": 3001, \"serialNo\": \"S-3001\", \"invoiceType\": 961634333825754112, \"totalAmount\": 212}}",
                "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"success\", \"url\": \"/kdtest/rim/attach/receipt.pdf\", \"name\": \"receipt.pdf\"}]}",
                "print", "click confirm_add");
        DynamicObject attach = QueryServiceHelper.queryOne("rim_attach", "id,attach_type,snapshot_url", new QFilter("attach_name", "=", "receipt").toArray());
        // The attachment is saved under its name without the extension, with type 1 and a jpg
        // snapshot.
        assertTrue(attach.getString("snapshot_url").endsWith(".jpg") && "1".equals(attach.getString("attach_type")));
        // The box of idx16 lists 4001 followed by the new attachment id.
        assertEquals("[4001," + attach.getLong("id") + "]", CacheHelper.get("idx16" + AbstractOperateService.CACHE_SELECTED_ATTACH));
        assertTrue(output().contains("expense_status_tag] {visible=true, metadata={borderColor=#276FF5, text=未报销"), output());
    }

    @Test
    void mob17ExpenseBillListsItsInvoicesAndSavesThenSubmits() {
        run(DATA);
        FormView bill = gated("rim_mobile_expense", "{\"expenseNo\": \"BX-001\"}");
        // Bill BX-001 in DATA has two invoice rows and one attachment row.
        assertEquals(2, bill.getModel().getEntryRowCount("invoice_entity"));
        assertEquals(1, bill.getModel().getEntryRowCount("attach_entity"));
        bill.click("save");
        bill.click("submit");
        // Save and submit write the invoice count, the 1342 total and bill status B.
        DynamicObject saved = QueryServiceHelper.queryOne("rim_expense_manage", "invoice_num,invoice_total_amount,billstatus", new QFilter("id", "=", 6001L).toArray());
        assertEquals(2, saved.getInt("invoice_num"));
        assertEquals(0, new BigDecimal("1342").compareTo(saved.getBigDecimal("invoice_total_amount")));
        assertEquals("B", saved.getString("billstatus"));
        assertEquals("待审核", bill.getModel().getValue("expense_status"));
    }

    @Test
    void mob18BillListSumsTheInvoicesAndOpensEachKindOfDetail() {
        // Clicks invoice row 1 and cover row 0, then ticks the progress bar that loads the list.
        run(DATA, "open rim_invoice_list_mobile {\"billId\": \"6001\", \"indexPageId\": \"idx18\"}",
                "row entryentity 1", "row cover_entryentity 0", "tick probarupdateclass");
        // The list sum matches the 1342 bill total seen in mob17.
        assertEquals(0, new BigDecimal("1342").compareTo((BigDecimal) host.current().getModel().getValue("sum_amount1")));
        assertTrue(output().contains("mainIds=3002") && output().contains("show form rim_h5_cover_detail (Floating) {indexPageId=idx18, coverNo=FM-001"), output());
        assertEquals("餐饮", host.current().getModel().getValue("invoice_class_show", 0));
    }

    @Test
    void mob19FilterReturnsCodesForTheTickedAwsTypes() {
        // Ticking one more type box adds its code to the one already chosen in the returned comma
        // list.
        run("open rim_mobile_inv_filter {\"sort\": \"createtime\", \"status\": \"0\", \"date\": \"1\", \"type\": \"961639304377984000\"}",
                "set check_type_26 true", "click item_ok");
        assertTrue(output().contains("\"type\":\"961639304377984000,1376129501813207040\""), output());
    }

    @Test
    void mob19UntickingTheChosenStatusTicksAllStatuses() {
        // Unticking the only chosen status falls back to status 0, which stands for all statuses.
        run("open rim_mobile_inv_filter {\"sort\": \"createtime\", \"status\": \"1\", \"date\": \"1\", \"type\": \"961639304377984000\"}",
                "set check_status_1 false", "click item_ok");
        assertTrue(output().contains("\"status\":\"0\""), output());
    }

    @Test
    void mob20To22TagsAreNamedUniquelyAddedDeletedAndPicked() {
        // Two extra tags for creator 100001, then add 餐饮 (already present, refused) and 差旅, delete
        // custom tag 2 after a Yes answer, and confirm both pages with tag 11 preselected.
        run(DATA, "load {\"rim_invoice_class\": [{\"id\": 22, \"number\": \"C22\", \"name\": \"交通\", \"isdefault\": \"0\", \"creator\": 100001}, "
                + "{\"id\": 23, \"number\": \"C23\", \"name\": \"住宿\", \"isdefault\": \"0\", \"creator\": 100001}]}",
                "open rim_mobile_inv_class {\"classId\": \"[\\\"11\\\"]\"}", "click vt_add", "view rim_mobile_class_edit",
                "set classname 餐饮", "click flex_ok", "set classname 差旅", "click flex_ok", "print", "click vt_custom_2", "answer del_custom Yes",
                "click item_ok", "open rim_mobile_class_single {\"classId\": \"[\\\"11\\\"]\"}", "click item_ok");
        assertTrue(output().contains("tip: 已经有同名的标签，请勿重复创建。"), output());
        // The duplicate name is refused and 差旅 is saved once.
        assertEquals(1, QueryServiceHelper.query("rim_invoice_class", "id", new QFilter("name", "=", "差旅").toArray()).size());
        assertTrue(QueryServiceHelper.query("rim_invoice_class", "id", new QFilter("name", "=", "项目A").toArray()).isEmpty());
        // the fourth custom tag has its box; the tag ticked in two groups is returned once
        assertTrue(output().contains("[check_custom_4] {visible=true, metadata={caption=住宿}}"), output());
        // The class page returns the creator as classUser; the single-pick page returns only the
        // class ids.
        assertTrue(output().contains("return to parent: {\"classId\":\"[11]\",\"classUser\":100001}"), output());
        assertTrue(output().contains("return to parent: {\"classId\":\"[11]\"}"), output());
    }

    @Test
    void mob23And24MailboxIsBoundByItsCodeAndFinishedMailInvoicesAreSavedAndBoxed() {
        // The first code is wrong; the second binds the mailbox, then all finished mail invoices
        // are chosen and confirmed.
        run(DATA, CLOUD, "open rim_mobile_mail_collect2 {\"openId\": \"o-100\", \"indexPageId\": \"idx23\"}", "view rim_mobile_bind_mail",
                "set mail_address zhangsan@example.com", "click send_code", "set verifycode 111111", "click bind_button",
                "set verifycode 246810", "click bind_button", "set choose_all true", "click confirm_add");
        assertTrue(output().contains("error: 验证码错误"), output());
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "id,collect_type", new QFilter("invoice_no", "=", "24312000000000055555").toArray());
        // Mail invoices are saved with collect type 7 and boxed under idx23 with their 339.00
        // amount.
        assertEquals("7", saved.getString("collect_type"));
        assertEquals("{\"" + saved.getLong("id") + "\":339.00}", CacheHelper.get("idx23" + AbstractOperateService.CACHE_SELECTED_INVOICE));
    }

    @Test
    void mob25And26FailedMailAndSmsTasksAreRetriedOrDeletedOnce() {
        // Retries mail task T2, then deletes message task M1 twice; the second delete finds the
        // task gone.
        run(CLOUD, "open rim_mobile_mail_fail_ctrl {\"taskInfo\": {\"taskId\": \"T2\", \"index\": \"0\"}}", "click retry_label",
                "open rim_mobile_msg_fail_ctrl {\"taskInfo\": {\"taskId\": \"M1\", \"index\": \"3\"}}", "click del_label",
                "open rim_mobile_msg_fail_ctrl {\"taskInfo\": {\"taskId\": \"M1\", \"index\": \"3\"}}", "click del_label");
        // A delete returns the row index to the parent so the list can drop that row.
        assertTrue(output().contains("success: 重试成功") && output().contains("return to parent: {\"index\":\"3\"}"), output());
        assertTrue(output().contains("tip: 失败任务不存在：M1"), output());
    }

    @Test
    void mob27WechatJumpSetsTheFrameAndCloses() {
        FormView frame = gated("rim_mobile_iframe", "{\"url\": \"weixin://dl/business/?t=x\"}");
        // The frame takes the url as its source and closes right after opening.
        assertEquals("weixin://dl/business/?t=x", frame.getState("iframeap", "src"));
        assertTrue(frame.isClosed());
    }

    @Test
    void mob28ButtonSheetReturnsTheKeyAfterItsConfirmation() {
        // del needs a confirmation and the answer is No, so only edit, which has no confirm entry,
        // returns its key.
        run("open rim_mobile_operate {\"items\": {\"edit\": \"编辑\", \"del\": \"删除\"}, \"confirm\": {\"del\": \"确认删除？\"}}",
                "click button_del", "answer del No", "click button_edit");
        assertTrue(output().contains("confirm del (YesNo): 确认删除？") && output().contains("return to parent: edit"), output());
        assertTrue(!output().contains("return to parent: del"), output());
    }

    @Test
    void mob29LauncherOpensTheBillViewAndTheHomesWithTestParams() {
        // The first click has no parameters and errors; after a billId is set it opens the bill
        // list; the float button opens the mini home in test mode.
        run(DATA, "open rim_mobile_index_test", "click viewinvoice", "set result {\"billId\":\"6001\"}", "click viewinvoice", "click collect_float");
        assertTrue(output().contains("error: 请先输入参数") && output().contains("show form rim_invoice_list_mobile"), output());
        assertTrue(output().contains("show form rim_mobile_index_min (Floating)") && output().contains("sourceSys=mobileTest"), output());
    }

    @Test
    void fpz33AttachmentsAreCheckedByTypeAndNameAndGetAnIconWithoutSnapshot() {
        run(DATA, "file examples/mobile.json /kdtest/rim/attach/list.txt", "open rim_mobile_index_test");
        AbstractFormPlugin plugin = (AbstractFormPlugin) host.current().getPlugins().get(0);
        // A txt file is accepted as attachment type 8.
        DynamicObject txt = FpzsAttachService.saveAttach("清单.txt", "/kdtest/rim/attach/list.txt", plugin);
        assertEquals("8", txt.getString("attach_type"));
        // An unknown extension and a name with no extension are both refused with null.
        assertNull(FpzsAttachService.saveAttach("清单.exe", "/kdtest/rim/attach/list.txt", plugin));
        assertNull(FpzsAttachService.saveAttach("清单", "/kdtest/rim/attach/list.txt", plugin));
        // The icon is chosen from the file path; the preview icon from the saved attachment's
        // type.
        assertEquals("/rim/attach/fpy_icon_pdf.png", FpzsAttachService.getAttachIconUrl("/kdtest/rim/attach/list.txt"));
        assertEquals("/rim/attach/fpy_icon_txt.png", FpzsAttachService.getPreviewIconUrl(txt));
        assertTrue(shown(host.current()).contains("error: 无法识别的文件类型"));
    }

    @Test
    void boxRemovesOnlyTheGivenInvoicesAndAttachments() {
        // A fresh page key per run keeps this box apart from cache entries written by other tests.
        String page = "box-" + System.nanoTime();
        Map<Long, BigDecimal> ids = new java.util.LinkedHashMap<>();
        ids.put(1L, BigDecimal.ONE);
        ids.put(2L, BigDecimal.TEN);
        AbstractOperateService.addSelected(page, ids, Arrays.asList(7L, 8L));
        // Deletion removes only the given invoice 1 and attachment 8, leaving {"2":10} and [7].
        AbstractOperateService.deleteSelected(page, Collections.singletonMap(1L, BigDecimal.ONE), Collections.singletonList(8L));
        assertEquals("{\"2\":10}", CacheHelper.get(page + AbstractOperateService.CACHE_SELECTED_INVOICE));
        assertEquals("[7]", CacheHelper.get(page + AbstractOperateService.CACHE_SELECTED_ATTACH));
    }

    @Test
    void mailCloudRefusesUnknownMailboxesAndCodesSentToAnotherUser() {
        // The code is sent to the known mailbox for user o-1; user o-2 then tries that same code.
        run(CLOUD, "open rim_mobile_bind_mail {\"openId\": \"o-1\"}", "set mail_address nobody@example.com", "click send_code",
                "set mail_address zhangsan@example.com", "click send_code", "open rim_mobile_bind_mail {\"openId\": \"o-2\"}",
                "set mail_address zhangsan@example.com", "set verifycode 246810", "click bind_button");
        assertTrue(output().contains("error: 邮箱不存在：nobody@example.com") && output().contains("error: 验证码错误"), output());
        List<String> lines = Arrays.asList(output().split("\n"));
        // Neither user gets a bind success message.
        assertTrue(lines.stream().noneMatch(l -> l.contains("绑定成功")), output());
    }
}
