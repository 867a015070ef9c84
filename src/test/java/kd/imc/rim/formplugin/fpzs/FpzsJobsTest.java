/*
 * Drives the licence-gated invoice assistant and the pages it opens, then checks view state, shown
 * messages and stored rows. Most tests build the assistant with assistantOf: it loads the shared
 * data and outside-service fixtures, runs any extra host commands, creates the view from custom
 * parameters and raises its open events. The helpers closed, map, shown and state then feed close
 * callbacks into the view and read back what it recorded. The upload, scan, push and delete events
 * share a per-page cache, read through FpzsMainService by the view's page id. The scan-gun and
 * edit-page tests instead script the whole flow as host commands and inspect output().
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

/**
 * Invoice assistant jobs FPZ-1..26 and COL-6: the licence-gated assistant is built behind the gate and its
 * events raised here; the QR-code, scan-gun and invoice edit pages run through the host.
 */
class FpzsJobsTest extends HostTestSupport {

    /**
     * Host command strings for run. DATA and CLOUD run first in every assistant build, so any
     * fixture a test loads through its own commands comes after them.
     */
    private static final String DATA = "load examples/fpzs.json";
    private static final String CLOUD = "outside examples/fpzs-outside.json";
    /**
     * Default custom parameters. The relation query in
     * folderAttachmentsGetANewCategoryAndAreImported looks up bill B1 as expense_id, so it depends
     * on the billId here.
     */
    private static final String PARAMS = "{\"billType\": \"er_dailyreimbursebill\", \"billId\": \"B1\", \"orgId\": 100000}";
    /**
     * Each file command places a sample file at a host path. The upload and scan events later name
     * that same path, so the path here and the url in the event JSON must match.
     */
    private static final String PDF = "file examples/recognition-invoice.pdf /kdtest/rim/upload/r.pdf";
    private static final String RECEIPT = "file examples/mobile-receipt.pdf /kdtest/rim/attach/receipt.pdf";

    /** The assistant built behind the gate with its open events raised. */
    private FormView assistant(String... commands) {
        return assistantOf(PARAMS, commands);
    }

    /**
     * Fixtures and extra commands run before FormView.create, so whatever the open events look up
     * already exists. The params JSON is copied into a fresh HashMap before it is handed to
     * setCustomParams.
     */
    private FormView assistantOf(String params, String... commands) {
        run(DATA, CLOUD);
        run(commands);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_fpzs_main");
        p.setCustomParams(new HashMap<>(JSON.parseObject(params)));
        FormView view = FormView.create(p, null);
        view.raiseOpenEvents();
        return view;
    }

    /**
     * Delivers a child page's close result straight to the view's first plugin, as if the page
     * named by actionId had closed with data. The cast assumes that first plugin is an
     * AbstractFormPlugin.
     */
    private static void closed(FormView view, String actionId, Object data) {
        ((AbstractFormPlugin) view.getPlugins().get(0)).closedCallBack(new ClosedCallBackEvent(view, actionId, data));
    }

    private static Map<String, Object> map(String json) {
        return new HashMap<>(JSON.parseObject(json));
    }

    /**
     * Joins every recorded show or tip line, so a single contains check, and its failure message,
     * covers them all.
     */
    private static String shown(FormView view) {
        return String.join("\n", view.getShown());
    }

    /**
     * String.valueOf turns an absent state into the text "null", so comparisons such as "false"
     * still give a plain assertion result instead of throwing.
     */
    private static String state(FormView view, String key, String name) {
        return String.valueOf(view.getState(key, name));
    }

    /** The assistant with invoice 3001 taken from the company folder (FPZ-8). */
    private FormView withInvoice(String... commands) {
        FormView view = assistant(commands);
        // Mimics picking invoice 3001 in the company folder. The close data carries invoiceIds as
        // a list of longs under the folder page's action id.
        Map<String, Object> folder = new HashMap<>();
        folder.put("invoiceIds", Arrays.asList(3001L));
        closed(view, "rim_fpzs_company_invoice", folder);
        return view;
    }

    @Test
    void hostRefusesTheGatedAssistant() {
        // Opening the assistant through the host, rather than building it behind the gate, must be
        // refused, and the output line names the form.
        run(DATA, "open rim_fpzs_main " + PARAMS);
        assertTrue(output().contains("[rim_fpzs_main] not opened"), output());
    }

    @Test
    void opensWithTheTabsAndMethodsOfTheSchemeAndSwitchesTabs() {
        FormView view = assistant();
        // Seven method rows come from the loaded scheme, and the oversea tab starts hidden.
        assertEquals(7, view.getModel().getEntryRowCount("operate_entry"));
        assertEquals("tab_invoice", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals("false", state(view, "tab_oversea", "visible"));
        ((Tab) view.getControl("tabap")).select("tab_attach");
        // operate_attach_scanner needs a permission the user lacks, operate_attach_qrcode is hidden
        assertEquals(2, view.getModel().getEntryRowCount("operate_entry_attach"));
        ((Tab) view.getControl("tabap")).select("tab_invoice");
        // Switching back to the invoice tab re-sends the upload control's init data, recognised by
        // its initUpload marker.
        assertTrue(state(view, "custom_upload", "data").contains("initUpload"));
    }

    @Test
    void methodsOpenTheirPages() {
        FormView view = assistant();
        EntryGrid methods = view.getControl("operate_entry");
        // Row indexes follow the scheme's order. Row 0 triggers a click on the upload_file control
        // and row 1 starts the scanner. Rows 3, 4 and 6 together must show the collect-enter page
        // with collect_type=4, the scan-gun page with collect_type=3, and the company folder with
        // isPerson=1.
        methods.rowClick(0);
        assertEquals("click", state(view, "upload_file", "invoked"));
        methods.rowClick(1);
        assertTrue(state(view, "custom_scanner", "data").contains("\"method\":\"scanner\""));
        methods.rowClick(3);
        methods.rowClick(4);
        methods.rowClick(6);
        String shown = shown(view);
        assertTrue(shown.contains("show form rim_inv_collect_enter") && shown.contains("collect_type=4"), shown);
        assertTrue(shown.contains("show form rim_san_gun") && shown.contains("collect_type=3"), shown);
        assertTrue(shown.contains("show form rim_fpzs_company_invoice") && shown.contains("isPerson=1"), shown);
        ((Tab) view.getControl("tabap")).select("tab_attach");
        EntryGrid attachMethods = view.getControl("operate_entry_attach");
        attachMethods.rowClick(0);
        attachMethods.rowClick(1);
        assertTrue(shown(view).contains("show form rim_attach_upload") && shown(view).contains("show form rim_fpzs_attach_list"));
    }

    @Test
    void qrCodeMethodOpensTheQrPageWithAPhoneAddress() {
        FormView view = assistant();
        ((EntryGrid) view.getControl("operate_entry")).rowClick(2);
        // The QR page opens as the assistant's first child. The socket data and the phone URL both
        // embed "fpzs" plus the assistant's page id, so both sides name the same channel.
        FormView qr = view.getChildren().get(0);
        assertEquals("rim_fpzs_qrcode", qr.getFormId());
        assertTrue(state(view, "custom_socket", "data").contains("fpzs" + view.getPageId()));
        String url = state(qr, "qrcodeap", "url");
        assertTrue(url.contains("accessTokenLogin.do") && url.contains("language=zh_CN") && url.contains("fpzs" + view.getPageId()), url);
    }

    @Test
    void uploadedFileIsRecognisedCheckedAndListed() {
        FormView view = assistant(PDF);
        // The payload mirrors the upload control's success event, and its url is the path where
        // PDF placed the file.
        view.customEvent("custom_upload", "uploadfile_upload", "{\"status\": \"success\", \"url\": \"/kdtest/rim/upload/r.pdf\", \"name\": \"r.pdf\"}");
        // R-6002 is the serial recognised from that file. "(1/1)" is the progress shown for a
        // single file, and check_status 1 in rim_invoice shows the invoice was checked and saved.
        assertTrue(state(view, "customcontrol_import", "data").contains("R-6002"));
        assertTrue(state(view, "progressBar_customcontrol", "data").contains("(1/1)"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status", new QFilter("serial_no", "=", "R-6002").toArray()).getString("check_status"));
    }

    @Test
    void scannedFileIsRecognisedAndScanFailureIsShown() {
        FormView view = assistant(PDF);
        view.customEvent("custom_scanner", "scanner_success", "{\"data\": {\"url\": \"/kdtest/rim/upload/r.pdf\", \"name\": \"r.pdf\"}}");
        // A successful scan fills the page-scoped invoice cache, which is why the check reads it
        // by page id rather than from the grid.
        assertTrue(FpzsMainService.getInvoiceDataCache(view.getPageId()).containsKey("R-6002"));
        view.customEvent("custom_scanner", "scanner_fail", "{\"errcode\": \"2\", \"description\": \"卡纸\"}");
        assertTrue(shown(view).contains("扫描失败：卡纸"), shown(view));
    }

    @Test
    void pushedInvoicesFromThePhoneAreListed() {
        FormView view = assistant();
        // The phone push carries invoice ids only, and id 3001 is listed under its serial S-3001.
        view.customEvent("custom_socket", "pushData", "{\"resource\": \"h5\", \"data\": {\"invoiceData\": [3001]}}");
        assertTrue(state(view, "customcontrol_import", "data").contains("S-3001"));
    }

    @Test
    void attachmentsPushedBeforeAnyInvoiceAreStoredEachInItsOwnFile() {
        // Two different source files are used so each attachment has its own content. The check
        // requires the stored URLs to differ and to match the h5 folder pattern with an
        // eight-digit segment.
        FormView view = assistant("file examples/recognition-invoice.pdf /kdtest/rim/cloud/x1.pdf", "file examples/mobile-receipt.pdf /kdtest/rim/cloud/x2.pdf");
        view.customEvent("custom_socket", "pushData", "{\"data\": {\"attachmentData\": ["
                + "{\"serialNo\": \"AW-1\", \"attachmentType\": \"1\", \"attachmentName\": \"x1\", \"localUrl\": \"/kdtest/rim/cloud/x1.pdf\"}, "
                + "{\"serialNo\": \"AW-2\", \"attachmentType\": \"1\", \"attachmentName\": \"x2\", \"localUrl\": \"/kdtest/rim/cloud/x2.pdf\"}]}}");
        assertEquals(2, view.getModel().getEntryRowCount("attach_grid_entry"));
        String url1 = QueryServiceHelper.queryOne("rim_attach", "attach_url", new QFilter("attach_no", "=", "AW-1").toArray()).getString("attach_url");
        String url2 = QueryServiceHelper.queryOne("rim_attach", "attach_url", new QFilter("attach_no", "=", "AW-2").toArray()).getString("attach_url");
        assertTrue(url1.matches("/kdtest/rim/h5/\\d{8}/.+\\.pdf") && !url1.equals(url2), url1 + " " + url2);
    }

    @Test
    void attachmentIsAddedAndDeletedAttachmentStaysGone() {
        FormView view = assistant(RECEIPT);
        // uploadUrls is itself a JSON string inside the close data, hence the doubly escaped
        // quotes.
        closed(view, "rim_attach_upload", map("{\"uploadUrls\": \"[{\\\"url\\\": \\\"/kdtest/rim/attach/receipt.pdf\\\", \\\"name\\\": \\\"receipt.pdf\\\"}]\"}"));
        assertEquals(1, view.getModel().getEntryRowCount("attach_grid_entry"));
        assertEquals(1, FpzsMainService.getAttachDataCache(view.getPageId()).size());
        ((EntryGrid) view.getControl("attach_grid_entry")).selectRows(new int[] {0}, 0);
        // Deleting needs a confirmation. itemClick only asks; answering Yes removes the row from
        // both the grid and the page's attach cache.
        view.itemClick("toolbarap_attach", "del_attach");
        view.answer("del_attach", MessageBoxResult.Yes, null);
        assertEquals(0, view.getModel().getEntryRowCount("attach_grid_entry"));
        assertTrue(FpzsMainService.getAttachDataCache(view.getPageId()).isEmpty());
    }

    @Test
    void folderAttachmentsGetANewCategoryAndAreImported() {
        // Both folder attachments start in category 10, and category 11 is the one picked later.
        FormView view = assistant("load {\"bdm_attach_type\": [{\"id\": 11, \"number\": \"F011\", \"name\": \"行程单\", \"simplify_name\": \"行程\"}], "
                + "\"rim_attach\": [{\"id\": 5101, \"attach_name\": \"x1\", \"attach_type\": \"1\", \"attach_category\": 10, \"file_extension\": \"pdf\"}, "
                + "{\"id\": 5102, \"attach_name\": \"x2\", \"attach_type\": \"1\", \"attach_category\": 10, \"file_extension\": \"pdf\"}]}");
        Map<String, Object> folder = new HashMap<>();
        folder.put("attachIds", new Object[] {5101L, 5102L});
        closed(view, "rim_fpzs_attach_list", folder);
        ((EntryGrid) view.getControl("attach_grid_entry")).selectRows(new int[] {0, 1}, 0);
        // Both rows are selected before the chooser opens, and the returned selected row with key
        // 11 is applied. The check reads 5102, the second row, to show the change reached past the
        // first selection.
        view.itemClick("toolbarap_attach", "choose_attach_type");
        assertTrue(shown(view).contains("list bdm_attach_type"), shown(view));
        ListSelectedRowCollection category = new ListSelectedRowCollection();
        category.add(new ListSelectedRow(11L));
        closed(view, "bdm_attach_type", category);
        assertEquals(11L, QueryServiceHelper.queryOne("rim_attach", "attach_category", new QFilter("id", "=", 5102L).toArray()).getLong("attach_category"));
        // Import returns attachData for both attachments and writes one rim_attach_relation per
        // attachment against bill B1 with relation_type 2.
        view.click("btn_import");
        JSONObject returned = (JSONObject) JSON.toJSON(view.getReturnData());
        assertEquals(2, returned.getJSONArray("attachData").size(), returned.toJSONString());
        assertEquals(2, QueryServiceHelper.query("rim_attach_relation", "id", new QFilter("expense_id", "=", "B1").and("relation_type", "=", "2").toArray()).size());
    }

    @Test
    void folderInvoiceIsListedAndDeletedFromTheGrid() {
        FormView view = withInvoice();
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card_entry"));
        // Count label for one invoice with 212.00 in total and 0.00 tax.
        assertEquals("共1张,价税合计：212.00元  税额：0.00元", state(view, "labelap_import_msg_count", "text"));
        // Row deletion arrives from the grid control keyed by serial number. It must clear both
        // the page cache and the card entry.
        view.customEvent("customcontrol_import", "datagrid_deleteRow", "{\"tableId\": \"import\", \"rows\": [\"S-3001\"]}");
        assertFalse(FpzsMainService.getInvoiceDataCache(view.getPageId()).containsKey("S-3001"));
        assertEquals(0, view.getModel().getEntryRowCount("invoice_card_entry"));
    }

    @Test
    void invoiceUsedByAnotherBillCannotBeImportedAndShowsTheWholeWarning() {
        // fpzs-used.json links the invoice to another bill, so the same folder pick lands in the
        // error grid instead of the import grid. The card's custom properties then carry the full
        // warning text.
        FormView view = withInvoice("load examples/fpzs-used.json");
        assertTrue(state(view, "customcontrol_error", "data").contains("S-3001"));
        assertEquals(1, view.getModel().getEntryRowCount("error_invoice_card_entry"));
        String tips = state(view, "error_invoice_card_entry", "setCustomProperties");
        assertTrue(tips.contains("严重警示:\r\n\t发票已关联单据BX-009，不能重复使用,"), tips);
    }

    @Test
    void viewInvoiceOpensTheEditPageWithTheCachedInvoice() {
        FormView view = withInvoice();
        // A viewInvoice click passes the row key, and the edit page opens with the cached invoice
        // JSON, recognised by its serialNo.
        view.customEvent("customcontrol_import", "datagrid_click", "{\"clickkey\": \"viewInvoice\", \"rowkey\": \"S-3001\"}");
        assertTrue(shown(view).contains("show form rim_inv_collect_edit") && shown(view).contains("\"serialNo\":\"S-3001\""), shown(view));
    }

    @Test
    void importWithNothingCollectedShowsTheTip() {
        FormView view = assistant();
        // With nothing collected, import only shows a tip and the assistant stays open.
        view.click("btn_import");
        assertTrue(shown(view).contains("不存在符合导入单据的发票"), shown(view));
        assertFalse(view.isClosed());
    }

    @Test
    void templateDownloadImportAndClose() {
        FormView view = withInvoice();
        // The template download and the switch to card mode come first and must leave the
        // collected invoice intact. Import then returns it, closes the view and records one
        // verify-statistics row.
        view.click("excel_download");
        assertTrue(shown(view).contains("发票查验模板.xlsx"), shown(view));
        view.click("card_invoice_button");
        assertEquals("card", view.getPageCache().get("invoice_list_model"));
        view.click("btn_import");
        JSONObject returned = (JSONObject) JSON.toJSON(view.getReturnData());
        assertEquals("S-3001", returned.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertTrue(view.isClosed());
        assertEquals(1, QueryServiceHelper.query("rim_verify_statistics", "id", null).size());
    }

    @Test
    void personTicketEditsTagsAndClosingKeepsTheCollectedInvoices() {
        // personTicket parameters carry no bill id, and its tag-editing control is visible. After
        // closing with buttonap, the test expects the delete field of invoice 3002 to read 1.
        FormView view = assistantOf("{\"billType\": \"personTicket\", \"orgId\": 100000}", "load examples/fpzs-person.json");
        assertEquals("true", state(view, "edit_class", "visible"));
        Map<String, Object> folder = new HashMap<>();
        folder.put("invoiceIds", Arrays.asList(3002L));
        closed(view, "rim_fpzs_company_invoice", folder);
        view.itemClick("toolbarap_import", "edit_class");
        view.customEvent("customcontrol_import", "datagrid_editClass", "{\"rows\": [\"S-3002\"]}");
        assertTrue(shown(view).contains("show form rim_chose_invoice_class"), shown(view));
        view.click("buttonap");
        assertTrue(view.isClosed());
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "delete", new QFilter("id", "=", 3002L).toArray()).getString("delete"));
    }

    @Test
    void scanGunVerifiesSavesRefusesRepeatsAndReturnsTheIds() {
        // The same QR string is scanned twice, followed by a malformed one. The first scan saves,
        // the second is reported as a repeat and the third as a format error. btnok then returns
        // the collected ids with resource fpzs_scanner, and the saved invoice is found as R-6002
        // with check_status 1.
        run(DATA, CLOUD, "open rim_san_gun",
                "set qrstring 01,10,044031900111,12345678,200.00,20240201,10293847561029384756,A1B2",
                "set qrstring 01,10,044031900111,12345678,200.00,20240201,10293847561029384756,A1B2",
                "set qrstring not-a-qr-code", "click btnok");
        String out = output();
        assertTrue(out.contains("success: 录入成功") && out.contains("tip: 重复扫描") && out.contains("tip: 二维码数据格式有误"), out);
        assertTrue(out.contains("return to parent: {invoiceIds=[") && out.contains("\"resource\":\"fpzs_scanner\""), out);
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status", new QFilter("serial_no", "=", "R-6002").toArray()).getString("check_status"));
    }

    @Test
    void collectedInvoiceIsViewedReCheckedAndSaved() {
        // Opens S-3001 for editing, builds its snapshot, enters a check code and submits.
        // Answering Yes returns the old serial with the rechecked invoice, now R-6002, and the
        // snapshot is stored under an eight-digit folder with the serial as file name.
        run(DATA, CLOUD, "open rim_inv_collect_edit {\"serialNo\": \"S-3001\", \"editAllow\": true}", "click create_image_file",
                "set checkcode_1 10293847561029384756", "click submitbutton", "answer updateInvoice Yes");
        assertTrue(output().contains("return to parent: {oldSerialNo=S-3001, invoice={") && output().contains("\"serialNo\":\"R-6002\""), output());
        assertTrue(QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter("serial_no", "=", "S-3001").toArray())
                .getString("snapshot_url").matches("/kdtest/rim/snapshot/\\d{8}/S-3001.jpg"));
    }

    @Test
    void incompleteInvoiceSavedWithoutDateGetsTheBureausAnswer() {
        // Only type and number come in the params. Code and amount are set while the date stays
        // empty, so the returned result has no old serial and carries errcode 0001.
        run(DATA, CLOUD, "open rim_inv_collect_edit {\"invoice\": {\"invoiceType\": 961639304377984000, \"invoiceNo\": \"00006103\"}, \"editAllow\": true}",
                "set invoicecode_4 4403191130", "set invoiceamount_4 1000.00", "click submitbutton", "answer updateInvoice Yes");
        // the bureau's 0001 (elements missing) goes back to the check-fail list
        assertTrue(output().contains("return to parent: {oldSerialNo=null") && output().contains("\"errcode\":\"0001\""), output());
    }

    @Test
    void detailButtonOpensTheInvoiceUnderItsTypeAndTheTypeSwitchSaves() {
        // detail_button opens the query detail page with the invoice's current type mapped to its
        // serial. Changing the type combo and saving stores the new type on the rechecked invoice
        // R-6002.
        run(DATA, CLOUD, "open rim_inv_collect_edit {\"serialNo\": \"S-3001\", \"editAllow\": true}", "click detail_button",
                "set invoice_type_combo 961639304377984000", "click submitbutton", "answer updateInvoice Yes");
        assertTrue(output().contains("show form rim_invoice_query_detail (MainNewTabPage) {serialNoMapStr={961634333825754112:[\"S-3001\"]}}"), output());
        assertEquals(961639304377984000L, QueryServiceHelper.queryOne("rim_invoice", "invoice_type", new QFilter("serial_no", "=", "R-6002").toArray())
                .getLong("invoice_type"));
    }

    @Test
    void collectedInvoiceShowsTheFieldsOfItsType() {
        // No fixtures are loaded, so the layout depends only on the type in the params. Type 4
        // shows a tax amount formatted as 130.00 and type 8 shows the remark; host.current() is
        // the page opened last.
        run("open rim_inv_collect_edit {\"invoice\": {\"invoiceType\": \"4\", \"serialNo\": \"S-4001\", \"invoiceNo\": \"00012345\", \"totalTaxAmount\": \"130\"}}");
        assertEquals(Boolean.TRUE, host.current().getState("taxamount_4", "visible"));
        assertEquals("130.00", host.current().getModel().getValue("taxamount_4"));
        run("open rim_inv_collect_edit {\"invoice\": {\"invoiceType\": \"8\", \"serialNo\": \"S-4002\", \"remark\": \"的士\"}}");
        assertEquals(Boolean.TRUE, host.current().getState("remark_8", "visible"));
        assertEquals("的士", host.current().getModel().getValue("remark_8"));
    }
}
