/*
 * Drives the invoice collection workbench rim_inv_collect and its dialogs. The host refuses the
 * licence-gated workbench, so workbench() loads the shared data, runs any extra commands, builds
 * the view with FormView.create and raises its open events. The tests then call toolbar clicks,
 * custom events and close callbacks on that view, while the dialogs it opens are run through host
 * commands. Results are read from the view's model and page cache, from the messages the view has
 * shown, and from rows queried by serial number.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.er.servicehelper.ServiceFactory;
import kd.imc.rim.HostTestSupport;

/**
 * The collection workbench COL-1..5, COL-7..14, COL-19..21: the licence-gated workbench is built behind the gate and
 * its events raised here; its dialogs run through the host.
 */
class CollectorJobsTest extends HostTestSupport {

    /**
     * Every test that builds the workbench loads this same store data and outside data, plus two
     * files put into the file service. PDF is the path of the recognisable invoice among them.
     */
    private static final String[] DATA = {"load examples/collector.json", "outside examples/collector-outside.json",
        "file examples/recognition-invoice.pdf /kdtest/rim/upload/r.pdf", "file examples/collector-check.xlsx /kdtest/rim/upload/check.xlsx"};
    private static final String PDF = "/kdtest/rim/upload/r.pdf";

    /**
     * The extra commands run after DATA, so they can override the shared data, as the empty
     * outside command in the retry test does. The form is opened with an empty custom-parameter
     * map.
     */
    private FormView workbench(String... commands) {
        run(DATA);
        run(commands);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_inv_collect");
        p.setCustomParams(new HashMap<>());
        FormView view = FormView.create(p, null);
        view.raiseOpenEvents();
        return view;
    }

    /** Uploads files through the workbench and lets its progress poll (custom event dialog) pick up the results. */
    private static void upload(FormView view, String... urls) {
        ((Toolbar) view.getControl("function_toolbar_left")).upload("btn_upload", urls);
        // Upload processing runs on background threads. Waiting for them first means the progress
        // entry in the page cache reflects finished work.
        ThreadPools.awaitIdle(30000);
        // Each dialog event lets the workbench collect results. The loop stops once the progress
        // key is gone, or after five rounds, so an upload that never finishes fails the assertions
        // instead of hanging.
        for (int i = 0; i < 5 && view.getPageCache().get("progress") != null; i++) {
            view.customEvent("progressBar_customcontrol", "dialog", "{}");
        }
    }

    /**
     * Calls the first plugin's closedCallBack directly, as if a child form with this action id had
     * closed and returned data; the cast takes that first plugin as the workbench's own.
     */
    private static void closed(FormView view, String actionId, Object data) {
        ((AbstractFormPlugin) view.getPlugins().get(0)).closedCallBack(new ClosedCallBackEvent(view, actionId, data));
    }

    private static String shown(FormView view) {
        return String.join("\n", view.getShown());
    }

    /**
     * The newest child view is the dialog opened last. An empty child list makes get(-1) throw.
     */
    private static FormView lastChild(FormView view) {
        List<FormView> children = view.getChildren();
        return children.get(children.size() - 1);
    }

    /**
     * Reads one field of the row with this serial number. When no row matches, queryOne returns
     * null and getString throws, which fails the test.
     */
    private static String field(String entity, String field, String serialNo) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("serial_no", "=", serialNo).toArray()).getString(field);
    }

    @Test
    void hostRefusesTheGatedWorkbench() {
        run(DATA);
        // The host applies the licence gate itself, which is why the other tests build this form
        // directly.
        run("open rim_inv_collect");
        assertTrue(output().contains("[rim_inv_collect] not opened"), output());
    }

    @Test
    void uploadRecognisesChecksSavesAndShowsTheCard() {
        FormView view = workbench();
        upload(view, PDF);
        assertEquals("1", field("rim_invoice", "check_status", "R-6002"));
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card"));
        assertEquals(961634333825754112L, view.getModel().getValue("card_invoice_type", 0));
        // After one upload there is exactly one card row and one cached invoice entry, and the
        // taskUrls key is no longer in the page cache.
        assertEquals(1, JSON.parseObject(view.getPageCache().get("invoiceDataCache")).size());
        assertTrue(view.getPageCache().get("taskUrls") == null);
        ((kd.bos.form.cardentry.CardEntry) view.getControl("invoice_card")).rowClick(0, null);
        // The row click pushes that card's invoices to the custom_invoice control, whose data must
        // now name R-6002.
        assertTrue(String.valueOf(view.getState("custom_invoice", "data")).contains("R-6002"));
    }

    @Test
    void uploadFailuresOpenTheRetryListAndCheckFailuresGoToTheirList() {
        // Empty outside data makes the PDF's check fail, and note.txt holds no invoice. A single
        // upload therefore yields both a check failure and a recognition failure.
        FormView view = workbench("outside {\"invoices\": [], \"taxpayers\": []}", "file examples/fpzs.txt /kdtest/rim/upload/note.txt");
        upload(view, PDF, "/kdtest/rim/upload/note.txt");
        assertEquals(1, JSON.parseArray(view.getPageCache().get("checkFailArray")).size());
        // The unrecognised file is listed by name in the retry form, while the check failure is
        // kept in checkFailArray for the list opened next.
        assertTrue(shown(view).contains("show form rim_inv_recognition_retry") && shown(view).contains("note.txt"), shown(view));
        view.itemClick("function_toolbar_right", "check_fail_list");
        FormView checkFail = lastChild(view);
        assertEquals(1, checkFail.getModel().getEntryRowCount("checkfail_list"));
        assertEquals("查无此票", checkFail.getModel().getValue("checkdescription", 0));
        // the unchecked row keeps the amount and check code that its re-check sends to the bureau
        kd.bos.dataentity.entity.DynamicObject uncheck = QueryServiceHelper.queryOne("rim_invoice_uncheck", "invoice_amount,check_code",
            new QFilter("invoice_no", "=", "12345678").toArray());
        assertEquals(0, uncheck.getBigDecimal("invoice_amount").compareTo(new java.math.BigDecimal("200")));
        assertEquals("10293847561029384756", uncheck.getString("check_code"));
        // COL-5: the invoice edited and checked again comes back; the row leaves the list and the workbench shows it
        run("outside examples/collector-outside.json");
        // The edit dialog's close is replayed here. The row's stored invoice JSON is checked again
        // against the restored outside data and returned, with its row index, under editCallback.
        JSONObject invoice = JSON.parseObject(checkFail.getModel().getValue("invoice_json", 0).toString());
        JSONObject fixed = new kd.imc.rim.common.invoice.collector.InvoiceCollectService().checkAndSaveInvoice(invoice, false).getJSONObject("data");
        Map<String, Object> edited = new HashMap<>();
        edited.put("row", 0);
        edited.put("invoice", fixed);
        closed(checkFail, "editCallback", edited);
        // A successful edit removes row 0 from the failure list. Closing that dialog then writes
        // the empty array back to the workbench cache and leaves one card on the workbench.
        assertEquals(0, checkFail.getModel().getEntryRowCount("checkfail_list"));
        checkFail.close();
        assertEquals("[]", view.getPageCache().get("checkFailArray"));
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card"));
    }

    @Test
    void scannerEventsRecogniseTheScannedFile() {
        FormView view = workbench();
        // Clicking scanner sends the custom scanner control its start data. The two custom events
        // then play the scanner's success callback carrying the file and the dialog poll that
        // collects it.
        view.itemClick("function_toolbar_left", "scanner");
        assertTrue(String.valueOf(view.getState("custom_scanner", "data")).contains("scanner"));
        view.customEvent("custom_scanner", "scanner_success", "{\"data\": {\"url\": \"" + PDF + "\", \"name\": \"r.pdf\"}}");
        view.customEvent("custom_scanner", "dialog", "scanner");
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card"));
        // The summary message reads as one file uploaded and one processed successfully.
        assertTrue(shown(view).contains("上传1个文件，处理成功1个"), shown(view));
    }

    @Test
    void manualEntryIsCheckedAtTheBureauAndShown() {
        FormView view = workbench();
        view.itemClick("function_toolbar_left", "artificial_enter");
        assertTrue(shown(view).contains("show form rim_inv_collect_enter"));
        // a number the bureau lacks and a code of no known type are refused; then the issued invoice is saved
        run("open rim_inv_collect_enter {\"businessParam\": \"{\\\"collect_type\\\": \\\"4\\\"}\"}", "set invoicecode 4403191130",
            "set invoiceno 00009999", "set invoicedate 2024-03-01", "set invoiceamount 1000.00", "click submitbutton", "set invoicecode 9999999999",
            "click submitbutton", "set invoicecode 4403191130", "set invoiceno 00006103", "set invoiceamount 1000.00", "click submitbutton");
        // The first submit hits an unknown number and the second an unrecognised code, and both
        // error texts must be printed. The third submit saves R-6103 with collect type 4, taken
        // from businessParam.
        assertTrue(output().contains("查验失败！所查发票不存在") && output().contains("查验失败！请检查必录字段是否正确"), output());
        assertEquals("4", field("rim_invoice", "collect_type", "R-6103"));
        Map<String, Object> entered = new HashMap<>();
        entered.put("invoice", JSON.parseObject("{\"serialNo\": \"R-6103\", \"checkStatus\": \"1\", \"invoiceType\": 961639304377984000, \"mainId\": \""
            + field("rim_invoice", "id", "R-6103") + "\"}"));
        // The entry dialog's close is replayed with the saved invoice's serial, status, type and
        // main id, and the workbench turns these into one card.
        closed(view, "enterCallback", entered);
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card"));
    }

    @Test
    void manualEntryStoresTheInvoiceLinesOnce() {
        run("load examples/collector.json", "outside examples/outside.json");
        // the same invoice entered twice: its type row holds the checked invoice's one line, not two
        for (int i = 0; i < 2; i++) {
            run("open rim_inv_collect_enter {\"businessParam\": \"{\\\"org_id\\\": 100000, \\\"collect_type\\\": \\\"4\\\"}\"}", "set invoicecode 044031900111",
                "set invoiceno 12345678", "set invoicedate 2024-02-01", "set checkcode6 384756", "click submitbutton");
        }
        // The query prints one line per item row. Exactly one row with quantity 1 and unit price
        // 200 shows that the second entry replaced the lines rather than appending to them.
        run("query rim_inv_ordinary items.goods_name,items.num,items.unit_price invoice_no = 12345678");
        assertTrue(output().contains("{\"items.goods_name\":\"*餐饮服务*餐费\",\"items.num\":1.0000000000,\"items.unit_price\":200.0000000000}\n  (1 rows)"), output());
    }

    @Test
    void signAndUnsignTellTheExpenseSystemTheirState() {
        FormView view = workbench();
        // S-3101 is entered as if the entry dialog had returned it, so the sign list has an
        // invoice to show.
        closed(view, "enterCallback", map("{\"invoice\": {\"serialNo\": \"S-3101\", \"checkStatus\": \"1\", \"invoiceType\": 961639304377984000, \"mainId\": \"3101\"}}"));
        view.itemClick("function_toolbar_right", "invoice_sign_list");
        assertTrue(shown(view).contains("show form rim_inv_collect_sign") && shown(view).contains("S-3101"), shown(view));
        // the returned serials are matched whole: S-31019 does not sign S-3101
        closed(view, "signCallback", map("{\"serialNos\": \"S-31019\"}"));
        // The cache gains the or_1 marker only after the exact serial S-3101 comes back from the
        // sign dialog.
        assertTrue(!view.getPageCache().get("invoiceDataCache").contains("or_1"));
        closed(view, "signCallback", map("{\"serialNos\": \"S-3101\"}"));
        assertTrue(view.getPageCache().get("invoiceDataCache").contains("or_1"));
        // RECEIVED collects the calls made to the expense system. Clearing it here keeps the
        // earlier calls out of the exact list compared below.
        ServiceFactory.RECEIVED.clear();
        // Status 1 signs and status 0 unsigns. Each submit sends one signInvoice call with the
        // serials and that status, and after the unsign original_state is 0.
        run("open rim_inv_collect_sign {\"signArray\": \"[{\\\"serialNos\\\": \\\"S-3101\\\"}]\", \"status\": \"1\"}", "select sign_list 0", "click submitbutton");
        run("open rim_inv_collect_sign {\"signArray\": \"[{\\\"serialNos\\\": \\\"S-3101\\\"}]\", \"status\": \"0\"}", "select sign_list 0", "click submitbutton");
        assertEquals(Arrays.asList("signInvoice [S-3101] 1", "signInvoice [S-3101] 0"), ServiceFactory.RECEIVED);
        assertEquals("0", field("rim_invoice", "original_state", "S-3101"));
    }

    @Test
    void retryRecognisesTheFilesAgainAndDropsTheGoodOnes() {
        run(DATA);
        // a file that still holds no invoice keeps its row with the cause; the good file after it is still tried
        run("file examples/fpzs.txt /kdtest/rim/upload/note.txt", "open rim_inv_recognition_retry {\"retryArray\": [{\"fileUrl\": "
            + "\"/kdtest/rim/upload/note.txt\", \"fileName\": \"note.txt\"}, {\"fileUrl\": \"" + PDF + "\", \"fileName\": \"r.pdf\"}], \"businessParam\": \"{}\"}",
            "select retry_list 0 1", "item toolbarap retry", "print");
        // After the retry only note.txt remains, with its cause. r.pdf was recognised this time,
        // so it has left the list and is saved as R-6002.
        assertTrue(output().contains("retry_list = [{id=0, seq=0, file_name=note.txt, file_url=/kdtest/rim/upload/note.txt, fail_description=文件中未识别到发票")
            && !output().contains("file_name=r.pdf"), output());
        assertEquals("1", field("rim_invoice", "check_status", "R-6002"));
    }

    @Test
    void importFailuresListTheirReasons() {
        // The failure list arrives as a JSON string parameter, and each item's reason is printed
        // as a column of the list.
        run("open rim_inv_import_fail {\"invoiceFailedList\": \"[{\\\"invoiceNo\\\": \\\"00006104\\\", \\\"reason\\\": \\\"重复\\\"}]\"}", "print");
        assertTrue(output().contains("reason=重复"), output());
    }

    @Test
    void excelUploadChecksEachRowAndKeepsTheImportResult() throws Exception {
        FormView view = workbench();
        // check.xlsx lists invoices to check row by row. The workbench writes a result workbook
        // under /tempfile and shows an open url message for it.
        upload(view, "/kdtest/rim/upload/check.xlsx");
        assertEquals("1", field("rim_invoice", "check_status", "R-6104"));
        // The path starts at /tempfile inside the shown message, so it is cut from there and
        // trimmed before the file service reads it.
        String result = view.getShown().stream().filter(s -> s.contains("open url")).findFirst().get();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(result.substring(result.indexOf("/tempfile")).trim());
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            // Column 5 holds each row's outcome: row 1 checked successfully, and row 2 failed with
            // code 0009 in brackets at the front.
            assertEquals("查验成功", sheet.getRow(1).getCell(5).getStringCellValue());
            assertTrue(sheet.getRow(2).getCell(5).getStringCellValue().startsWith("[0009]"));
        }
        view.itemClick("function_toolbar_right", "excel_import_result");
        // The import-result list keeps the workbook. Its name link opens the file again, and
        // excel_del removes the only row, leaving the list empty.
        run("open rim_collect_import_result", "link import_result_list excel_name 0", "select import_result_list 0", "item toolbarap excel_del", "print");
        assertTrue(output().contains("open url /tempfile/") && output().contains("import_result_list = []"), output());
    }

    @Test
    void excelUploadReadsAnAmountWithThousandSeparators() throws Exception {
        FormView view = workbench();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream("/kdtest/rim/upload/check.xlsx");
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // The amount is written into column 3 of row 2 as text with a thousands separator.
            // That row must still reach the check and fail there with 0009, not on the format of
            // the amount.
            book.getSheetAt(0).getRow(2).createCell(3).setCellValue("1,300.00");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            book.write(out);
            // Uploading under the same path replaces the workbook that the DATA commands stored.
            FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem("check.xlsx", "/kdtest/rim/upload/check.xlsx",
                new java.io.ByteArrayInputStream(out.toByteArray())));
        }
        upload(view, "/kdtest/rim/upload/check.xlsx");
        String result = view.getShown().stream().filter(s -> s.contains("open url")).findFirst().get();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(result.substring(result.indexOf("/tempfile")).trim());
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertTrue(book.getSheetAt(0).getRow(2).getCell(5).getStringCellValue().startsWith("[0009]"));
        }
    }

    @Test
    void exportTemplatesAndTaxImportLaunch() throws Exception {
        // The collect_export setting with value 1 is what makes the export button visible when the
        // workbench opens.
        FormView view = workbench("load {\"invsm_param_configuration\": [{\"config_type\": \"rim_config\", \"config_key\": \"collect_export\", \"config_value\": \"1\"}]}");
        assertEquals("true", String.valueOf(view.getState("export", "visible")));
        upload(view, PDF);
        view.itemClick("function_toolbar_right", "export");
        String url = view.getShown().stream().filter(s -> s.contains("发票签收列表数据")).findFirst().get();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(url.indexOf("/tempfile")).trim());
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Only the first five characters are compared, so any further decimals in the cell do
            // not matter; the next column must parse to zero.
            assertEquals("12.00", book.getSheetAt(0).getRow(1).getCell(5).getStringCellValue().substring(0, 5));
            assertEquals(0, Double.parseDouble(book.getSheetAt(0).getRow(1).getCell(6).getStringCellValue()));
        }
        // The template download shows the check template file, and import_deduct_excel opens
        // deduct_invoice_import.
        view.itemClick("function_toolbar_left", "downloadTemplate_1");
        view.itemClick("function_toolbar_left", "import_deduct_excel");
        assertTrue(shown(view).contains("发票查验模板.xlsx") && shown(view).contains("show form deduct_invoice_import"), shown(view));
    }

    @Test
    void deleteAndClearRemoveCollectedRows() {
        FormView view = workbench();
        upload(view, PDF);
        // Deleting the only row by its serial empties the cards and leaves the cache as an empty
        // JSON object rather than removing it.
        view.customEvent("custom_invoice", "datagrid_deleteRow", "{\"rows\": [\"R-6002\"]}");
        assertEquals(0, view.getModel().getEntryRowCount("invoice_card"));
        assertEquals("{}", view.getPageCache().get("invoiceDataCache"));
        upload(view, PDF);
        // The clear request is keyed by a table id that ends in the same card invoice type id
        // asserted in the upload test.
        view.customEvent("custom_invoice", "datagrid_clearTable", "{\"tableId\": \"x_customInvoice_961634333825754112\"}");
        assertEquals(0, view.getModel().getEntryRowCount("invoice_card"));
    }

    @Test
    void linkedBillsAttachmentsAndVoucher() {
        FormView view = workbench();
        closed(view, "enterCallback", map("{\"invoice\": {\"serialNo\": \"S-3101\", \"checkStatus\": \"1\", \"invoiceType\": 961639304377984000, \"mainId\": \"3101\"}}"));
        // The openInvoice and viewAttach clicks on S-3101 open the invoice view and the attachment
        // editor. add_voucher then opens the voucher list for the collected invoice.
        view.customEvent("custom_invoice", "datagrid_click", "{\"clickkey\": \"openInvoice\", \"rowkey\": \"S-3101\"}");
        view.customEvent("custom_invoice", "datagrid_click", "{\"clickkey\": \"viewAttach\", \"rowkey\": \"S-3101\"}");
        view.invokeOperation("add_voucher");
        String shown = shown(view);
        assertTrue(shown.contains("show form rim_view_invoice") && shown.contains("show form rim_fpzs_attach_edit") && shown.contains("行程单.pdf"), shown);
        assertTrue(shown.contains("show form rim_collect_vouch_list") && shown.contains("S-3101"), shown);
        // The voucher list dialog is driven through the host, with the voucher rows and serials
        // passed as parameters.
        run("open rim_collect_vouch_list {\"vouch\": [{\"id\": 3101, \"serial_no\": \"S-3101\"}], \"serials\": \"S-3101\"}", "select entryentity 0",
            "item toolbarap add_vouch");
        assertTrue(output().contains("show form rim_add_vouch"), output());
    }

    @Test
    void complianceMessagePersonTicketsAndPreview() {
        run(DATA);
        // Each form is opened with its parameters as JSON and then printed. The person-ticket list
        // shows one checked row and one row with code 0009, which is described as 查无此票.
        run("open rim_inv_verify_info {\"validateMessage_html\": \"<p>超期</p>\"}", "print",
            "open rim_personticket_check {\"personTicketInvoices\": \"[{\\\"serialNo\\\": \\\"S-3101\\\", \\\"invoiceType\\\": \\\"4\\\", \\\"checkStatus\\\": \\\"1\\\"},"
                + " {\\\"serialNo\\\": \\\"X\\\", \\\"invoiceType\\\": \\\"4\\\", \\\"errcode\\\": \\\"0009\\\"}]\"}", "print", "link check_list invoiceno 0",
            "open rim_inv_file_preview {\"fileUrl\": \"" + PDF + "\"}", "print");
        String out = output();
        assertTrue(out.contains("content=<p>超期</p>") && out.contains("check_status=成功") && out.contains("checkdesc=查无此票"), out);
        assertTrue(out.contains("show form rim_inv_collect_edit") && out.contains("showOther") && out.contains("r.pdf"), out);
    }

    private static Map<String, Object> map(String json) {
        // Copies the parsed JSON object into a plain HashMap, the form the close callbacks in
        // these tests are given.
        return new HashMap<>(JSON.parseObject(json));
    }
}
