/*
 * Covers the remaining collector pages: sign by bill, the unchecked-invoice list and editor, head
 * download, risk warnings and their dashboard, the input data board, bill number editing, invoice
 * tags, history sync, and snapshot and file regeneration. Gated pages are built by page(), which
 * loads the shared data, sets the given custom parameters in pairs and raises the open events. The
 * other pages run through host commands. Background work is awaited with ThreadPools.awaitIdle
 * before results are read, and outcomes are checked in the view, in its shown messages and in rows
 * queried from the store.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.HostTestSupport;

/**
 * The rest of the collector, COL-15..18 and COL-22..34: the licence-gated pages are built behind the gate and their
 * events raised here; the others run through the host.
 */
class CollectorMoreJobsTest extends HostTestSupport {

    /**
     * Each test loads this store data and outside data first, either through page() or by running
     * it directly.
     */
    private static final String[] DATA = {"load examples/collector-more.json", "outside examples/collector-more-outside.json"};

    /**
     * params alternate key and value. For example ("a", "1", "b", "2") sets a=1 and b=2; an odd
     * count throws when the last key's value is read.
     */
    private FormView page(String formId, String... params) {
        run(DATA);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        FormView view = FormView.create(p, null);
        view.raiseOpenEvents();
        return view;
    }

    /**
     * The cast takes the first registered plugin as the page's own, and the tests call its
     * handlers directly.
     */
    private static AbstractFormPlugin plugin(FormView view) {
        return (AbstractFormPlugin) view.getPlugins().get(0);
    }

    /**
     * Raises the item click straight on the plugin, with the same key as both item and toolbar id,
     * instead of going through a toolbar control.
     */
    private static void item(FormView view, String key) {
        plugin(view).itemClick(new ItemClickEvent(view, key, key));
    }

    /** Uploads files through the page's toolbar and lets its progress poll (custom event dialog) pick up the results. */
    private static void upload(FormView view, String... urls) {
        ((Toolbar) view.getControl("function_toolbar_left")).upload("btn_upload", urls);
        // Recognition runs on background threads, so the wait comes before the progress entry in
        // the page cache is polled.
        ThreadPools.awaitIdle(30000);
        // At most five dialog polls are made. The loop ends as soon as the progress key leaves the
        // cache, so unfinished work shows up as a failed assertion rather than a hang.
        for (int i = 0; i < 5 && view.getPageCache().get("progress") != null; i++) {
            view.customEvent("progressBar_customcontrol", "dialog", "{}");
        }
    }

    private static String shown(FormView view) {
        return String.join("\n", view.getShown());
    }

    /**
     * Reads one field of the row with this serial number; if no row matches, queryOne returns null
     * and getString throws.
     */
    private static String field(String entity, String field, String serialNo) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("serial_no", "=", serialNo).toArray()).getString(field);
    }

    @Test
    void hostRefusesTheGatedPages() {
        run(DATA);
        run("open rim_invsign", "open rim_invoice_uncheck_list", "open rim_invoice_down_shuipan", "open rim_inv_warning", "open rim_input_data_board");
        // Five refusals split the output into six pieces, so each of the five pages must print not
        // opened exactly once.
        assertTrue(output().split("not opened").length == 6, output());
    }

    @Test
    void signByBillUploadsEditsRefusesAnInvoiceWithoutItsBillAndDeletes() {
        FormView view = page("rim_invsign");
        run("outside examples/collector-outside.json", "file examples/recognition-invoice.pdf /kdtest/rim/upload/r.pdf");
        upload(view, "/kdtest/rim/upload/r.pdf");
        // The summary counts the covers, invoices and attachments among the uploaded files: one
        // PDF gives 0, 1 and 0.
        assertTrue(shown(view).contains("封面0份，发票1份，附件0份"), shown(view));
        assertEquals("R-6002", view.getModel().getValue("serial_no", 0));
        view.invokeOperation("invoice_sign_list");
        // Signing with no row ticked is refused with a prompt to tick rows first.
        assertTrue(shown(view).contains("请勾选进行签收"), shown(view));
        // COL-16: a row made a cover has no bill number yet: it is flagged; back to an invoice it is signed only with its bill
        view.getModel().setValue("image_type", "cover", 0);
        assertEquals("0", view.getModel().getValue("error_level", 0));
        view.getModel().setValue("image_type", "invoice", 0);
        ((kd.bos.form.control.EntryGrid) view.getControl("treeEntryEntity")).selectRows(new int[] {0}, 0);
        // With the invoice ticked but no cover, compel_sign is refused because the invoice's bill
        // cover is not selected.
        view.invokeOperation("compel_sign");
        assertTrue(shown(view).contains("签收失败，未勾选发票对应的单据封面"), shown(view));
        // COL-17: the row is deleted from the page only
        view.invokeOperation("delete_row");
        assertEquals(0, view.getModel().getEntryRowCount("treeEntryEntity"));
        // COL-18: a cover (its barcode is the bill number) and the invoice of that bill are signed together
        view = page("rim_invsign");
        run("outside examples/collector-outside.json", "file examples/recognition-invoice.pdf /kdtest/rim/upload/r.pdf", "file examples/sign-cover.xml /kdtest/rim/upload/c.xml");
        // Upload order sets row order. The cover, read as bill BX-8001, becomes row 0 and the
        // invoice becomes row 1.
        upload(view, "/kdtest/rim/upload/c.xml", "/kdtest/rim/upload/r.pdf");
        assertTrue(shown(view).contains("封面1份，发票1份"), shown(view));
        assertEquals("BX-8001", view.getModel().getValue("expense_num", 0));
        assertEquals("R-6002", view.getModel().getValue("serial_no", 1));
        ((kd.bos.form.control.EntryGrid) view.getControl("treeEntryEntity")).selectRows(new int[] {0, 1}, 0);
        view.invokeOperation("invoice_sign_list");
        assertTrue(shown(view).contains("成功签收：共计单据1份，发票1份"), shown(view));
        // Signing links R-6002 to bill BX-8001 in rim_expense_relation, reports signInvoice with
        // status 1 to the expense system, and logs sign type 1 for the bill.
        assertEquals("BX-8001", field("rim_expense_relation", "expense_num", "R-6002"));
        assertTrue(kd.fi.er.servicehelper.ServiceFactory.RECEIVED.contains("signInvoice [R-6002] 1"), String.valueOf(kd.fi.er.servicehelper.ServiceFactory.RECEIVED));
        assertEquals("1", QueryServiceHelper.queryOne("rim_invsign_log", "sign_type", new QFilter("expense_num", "=", "BX-8001").toArray()).getString("sign_type"));
    }

    @Test
    void signByBillSignsABillUnderItsBatch() {
        // COL-18: a batch cover (batch pattern) before the bill's cover: the bill is signed under that batch, its rows leave the page
        FormView view = page("rim_invsign");
        // batchpattern matches PC followed by six digits and coverpattern matches numbers starting
        // with BX-. The backslash is escaped once for Java and once for JSON.
        run("load {\"invsm_param_configuration\": [{\"config_type\": \"rim_invsign\", \"config_key\": \"batchpattern\", \"config_value\": \"^PC\\\\d{6}$\"},"
            + " {\"config_type\": \"rim_invsign\", \"config_key\": \"coverpattern\", \"config_value\": \"^BX-\"}]}", "outside examples/collector-outside.json",
            "file examples/sign-batch.xml /kdtest/rim/upload/b.xml", "file examples/sign-cover.xml /kdtest/rim/upload/c.xml",
            "file examples/recognition-invoice.pdf /kdtest/rim/upload/r.pdf");
        upload(view, "/kdtest/rim/upload/b.xml", "/kdtest/rim/upload/c.xml", "/kdtest/rim/upload/r.pdf");
        // The batch file, first in upload order, is read as a batch row at index 0.
        assertEquals("batch", view.getModel().getValue("image_type", 0));
        ((kd.bos.form.control.EntryGrid) view.getControl("treeEntryEntity")).selectRows(new int[] {0, 1, 2}, 0);
        view.invokeOperation("invoice_sign_list");
        assertTrue(shown(view).contains("成功签收：共计单据1份，发票1份"), shown(view));
        assertEquals("PC202509", QueryServiceHelper.queryOne("rim_expense", "batch", new QFilter("expense_num", "=", "BX-8001").toArray()).getString("batch"));
        // The bill's two rows leave after signing, so of the three uploaded rows only the batch
        // row stays.
        assertEquals(1, view.getModel().getEntryRowCount("treeEntryEntity"));
    }

    @Test
    void signingAnExistingBillAgainKeepsTheAmountsAndRemarksOfItsEarlierInvoices() {
        // COL-18 on a bill already signed: its earlier invoice stays related with what the bill gave it
        run(DATA);
        // The bill is already signed with S-4101, whose relation carries deduction amount 12.5,
        // remark kept and entry id E-1.
        run("load {\"rim_expense\": [{\"expense_id\": \"B-4101\", \"expense_num\": \"BX-4101\"}], \"rim_expense_relation\": [{\"expense_id\": \"B-4101\","
            + " \"expense_num\": \"BX-4101\", \"serial_no\": \"S-4101\", \"deduction_amount\": 12.5, \"remark\": \"kept\", \"entry_id\": \"E-1\"}]}");
        kd.imc.rim.common.expense.domain.ExpenseDTO bill = new kd.imc.rim.common.expense.domain.ExpenseDTO();
        bill.setExpenseId("B-4101");
        bill.setExpenseNum("BX-4101");
        kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO invoice = new kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO();
        invoice.setSerialNo("S-4102");
        bill.setInvoiceList(new java.util.ArrayList<>(java.util.Collections.singletonList(invoice)));
        // The bill is saved with only S-4102 in its list. This must add S-4102 and leave S-4101's
        // relation and its values as they were.
        new kd.imc.rim.common.expense.service.ExpenseService().saveCoverAndAttachmentRelation(bill);
        assertEquals("BX-4101", field("rim_expense_relation", "expense_num", "S-4102"));
        kd.bos.dataentity.entity.DynamicObject kept = QueryServiceHelper.queryOne("rim_expense_relation", "deduction_amount,remark,entry_id",
            new QFilter("serial_no", "=", "S-4101").toArray());
        // The three values are joined into one string. stripTrailingZeros keeps the stored scale
        // from changing how 12.5 is printed.
        assertEquals("12.5 kept E-1", kept.getBigDecimal("deduction_amount").stripTrailingZeros().toPlainString() + " " + kept.getString("remark") + " " + kept.getString("entry_id"));
    }

    @Test
    void signByBillScansACoverAndItsInvoice() {
        // COL-15: the scanner hands the page each file with its scan order; the cover comes first with its bill number
        FormView view = page("rim_invsign");
        run("outside examples/collector-outside.json", "file examples/recognition-invoice.pdf /kdtest/rim/upload/r.pdf", "file examples/sign-cover.xml /kdtest/rim/upload/c.xml");
        // Each scanner_success event hands over one file with its scan index. scanner_uploadFinish
        // gives the scanned image count, and the dialog event with scanner collects the results.
        view.customEvent("custom_scanner", "scanner_success", "{\"data\": {\"url\": \"/kdtest/rim/upload/c.xml\", \"name\": \"c.xml\", \"index\": 0}}");
        view.customEvent("custom_scanner", "scanner_success", "{\"data\": {\"url\": \"/kdtest/rim/upload/r.pdf\", \"name\": \"r.pdf\", \"index\": 1}}");
        view.customEvent("custom_scanner", "scanner_uploadFinish", "{\"data\": {\"imagesNum\": \"2\"}}");
        view.customEvent("progressBar_customcontrol", "dialog", "scanner");
        assertTrue(shown(view).contains("上传2个文件，处理成功2个"), shown(view));
        assertEquals("BX-8001", view.getModel().getValue("expense_num", 0));
        assertEquals("R-6002", view.getModel().getValue("serial_no", 1));
    }

    @Test
    void uncheckedListChecksEditsAndDeletes() {
        // The page is cast to ListView so rows can be selected by primary key; these ids are the
        // rows the assertions below read as U-5101 and U-5102.
        kd.bos.mvc.list.ListView view = (kd.bos.mvc.list.ListView) page("rim_invoice_uncheck_list");
        view.select(5101L, 5102L);
        item(view, "btn_check");
        // a wrong amount (0006) and an invoice the bureau lacks (0009) are failures
        assertTrue(shown(view).contains("选择2个发票，查验成功0"), shown(view));
        // A failed check sets the row's status to 2 and stores the error code as its check result.
        assertEquals("2", field("rim_invoice_uncheck", "check_status", "U-5102"));
        assertEquals("0006", field("rim_invoice_uncheck", "check_result", "U-5101"));
        assertEquals("0009", field("rim_invoice_uncheck", "check_result", "U-5102"));
        // The invoice number link opens the collection editor for that row.
        view.hyperLinkClick("invoice_no", 5102L);
        assertTrue(shown(view).contains("show form rim_inv_collect_edit"), shown(view));
        view.select(5102L);
        item(view, "btn_del");
        // Deletion asks for confirmation first. Answering Yes for btn_del removes the row from the
        // store.
        view.answer("btn_del", kd.bos.form.MessageBoxResult.Yes, null);
        assertEquals(null, QueryServiceHelper.queryOne("rim_invoice_uncheck", "id", new QFilter("serial_no", "=", "U-5102").toArray()));
    }

    @Test
    void uncheckedInvoiceEditedAndChecked() {
        run(DATA);
        // The first OK keeps the amount the check does not confirm, so a 0006 tip appears and
        // nothing is returned to the parent. After the amount is set to 1000.00, the check passes
        // and the editor returns success.
        run("open rim_invoice_uncheck_edit {\"invoiceId\": 5101}", "click btnok");
        assertTrue(output().contains("tip: 查验失败：0006-发票信息不一致") && !output().contains("return to parent"), output());
        run("set invoice_amount 1000.00", "click btnok");
        assertTrue(output().contains("return to parent: success"), output());
        // The checked invoice is saved to rim_invoice under the unchecked row's serial.
        assertEquals("1", field("rim_invoice", "check_status", "U-5101"));
    }

    @Test
    void uploadedInvoiceFailingItsCheckIsCheckedOnceCorrected() {
        // COL-22/23: an upload whose amount the bureau doesn't confirm (150.00, the register says 200.00) is kept unchecked;
        // its amount corrected in the editor, it is checked
        FormView view = page("rim_inv_collect");
        run("outside examples/h5-outside.json", "file examples/h5-invoice.xml /kdtest/rim/upload/inv.xml");
        upload(view, "/kdtest/rim/upload/inv.xml");
        // The unchecked row is found by invoice number because its serial is assigned during the
        // upload.
        kd.bos.dataentity.entity.DynamicObject uncheck = QueryServiceHelper.queryOne("rim_invoice_uncheck", "id,serial_no",
            new QFilter("invoice_no", "=", "12345678").toArray());
        assertEquals("2", field("rim_invoice", "check_status", uncheck.getString("serial_no")));
        run("open rim_invoice_uncheck_edit {\"invoiceId\": " + uncheck.getLong("id") + "}", "set invoice_amount 200.00", "click btnok");
        assertTrue(output().contains("return to parent: success"), output());
        assertEquals("1", field("rim_invoice", "check_status", uncheck.getString("serial_no")));
    }

    @Test
    void headDownloadRunsInTheBackgroundAndDealsTheBatch() {
        FormView view = page("rim_invoice_down_shuipan");
        view.getModel().setValue("org", 100000L);
        view.getModel().setValue("invoice_date_start", kd.imc.rim.common.utils.DateUtils.stringToDate("2024-04-01"));
        view.getModel().setValue("invoice_date_end", kd.imc.rim.common.utils.DateUtils.stringToDate("2024-04-30"));
        // btn_down starts the download in the background. After that work ends, a progress event
        // is raised on the plugin so it reads the outcome, and any work this starts is awaited
        // again before the messages are read.
        item(view, "btn_down");
        ThreadPools.awaitIdle(30000);
        ((kd.bos.form.control.events.ProgresssListener) plugin(view)).onProgress(new kd.bos.form.control.events.ProgressEvent(view));
        ThreadPools.awaitIdle(30000);
        assertTrue(shown(view).contains("下载成功"), shown(view));
        // Three input table rows end with status 1, and invoice H-7002 is stored with its full
        // number.
        assertEquals(3, QueryServiceHelper.query("rim_input_table", "id", new QFilter("status", "=", "1").toArray()).size());
        assertEquals("24312000000000017002", field("rim_invoice", "invoice_no", "H-7002"));
    }

    @Test
    void warningTaskCountsRisksAndTheListKeepsToLiveInvoices() {
        run(DATA);
        // Running the task writes per-invoice details into rim_inv_warning_detail, which the query
        // filters by warning type.
        run("task kd.imc.rim.formplugin.collector.InvoiceWarningTask");
        // the global blacklist counts though the org has no compliance scheme of its own
        run("query rim_inv_warning_detail serial_no warning_type = 1");
        assertTrue(output().contains("S-4101"), output());
        // a deleted invoice with a stale risk detail is not listed
        kd.bos.dataentity.entity.DynamicObject stale = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
        stale.set("serial_no", "S-4103");
        stale.set("org", 100000L);
        stale.set("warning_type", "1");
        stale.set("detail_period", "1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {stale});
        run("open rim_inv_warning_list {\"warningType\": \"黑名单\", \"dataPeriod\": \"1\", \"isShowTips\": true, \"orgList\": [100000]}", "print");
        // One row totalling ¥113 is listed, and the text 00004103 must not appear anywhere in the
        // output.
        assertTrue(output().contains("共1条数据，合计金额 ¥113") && !output().contains("00004103"), output());
        // COL-25: the dashboard shows the counts in its pie chart and opens the list from a bar; this month holds S-4101 and
        // U-5101 (created today) but not S-4102 (created 40 days ago), on any day of the month
        FormView board = page("rim_inv_warning");
        // The pie series must count 2 under 异常发票, matching the two invoices named in the comment
        // above. Clicking the 黑名单 entry then opens the warning list.
        assertTrue(String.valueOf(board.getState("piechartap", "series")).contains("异常发票=2"), String.valueOf(board.getState("piechartap", "series")));
        plugin(board).click(new kd.bos.form.control.events.ChartClickEvent(board, "黑名单"));
        assertTrue(shown(board).contains("show form rim_inv_warning_list"), shown(board));
    }

    @Test
    void warningTaskFlagsAnInvoiceExpensedTheNextYearAfterTheSetMonth() {
        run(DATA);
        // issued in December, expensed in April of the next year: past the set month (3) though within the 365 days
        run("load {\"rim_verify\": [{\"name\": \"方案\", \"status\": \"1\", \"scope\": \"2\", \"org_entry\": [{\"org\": 100000}],"
                + " \"base_config\": \"{\\\"deadline_date\\\": \\\"365\\\", \\\"expense_next_year\\\": \\\"1\\\", \\\"next_year_month\\\": \\\"3\\\"}\"}],"
                + " \"rim_invoice\": [{\"serial_no\": \"S-4106\", \"org\": 100000, \"delete\": \"1\", \"check_status\": \"1\", \"expense_status\": \"60\","
                + " \"invoice_date\": \"2024-12-20\", \"expense_time\": \"2025-04-10\", \"total_amount\": 106, \"createtime\": \"today\"}]}",
            "task kd.imc.rim.formplugin.collector.InvoiceWarningTask", "query rim_inv_warning_detail serial_no warning_type = 5");
        // The task runs on a scheme with deadline_date 365, expense_next_year 1 and
        // next_year_month 3 for org 100000. S-4106 was issued 2024-12-20 and expensed 2025-04-10,
        // which is 111 days later and so within 365, but falls in month 4, past 3. Its type 5
        // detail row shows the rule fired.
        assertTrue(output().contains("{\"serial_no\":\"S-4106\"}"), output());
    }

    @Test
    void warningTaskFindsASensitiveWordInTheLineOfASyncedInvoice() {
        run(DATA);
        // MSG-51: the assistant's sync from the cloud stores the line and the type row's createtime, where the warning looks for the word
        run("load {\"rim_verify\": [{\"name\": \"方案\", \"status\": \"1\", \"scope\": \"2\", \"sensitive_word\": \"[\\\"餐费\\\"]\", \"org_entry\": [{\"org\": 100000}]}]}",
            "outside {\"invoices\": [{\"serialNo\": \"C-1\", \"invoiceType\": \"1\", \"invoiceCode\": \"044031900111\", \"invoiceNo\": \"12345678\", \"checkStatus\": \"1\","
                + " \"totalAmount\": 212.00, \"items\": [{\"goodsName\": \"*餐饮服务*餐费\"}]}], \"taxpayers\": []}",
            "service imc.rim FpzsAwsService syncInvoiceFromAws [100000L, [\"C-1\"], {}]",
            "task kd.imc.rim.formplugin.collector.InvoiceWarningTask", "query rim_inv_warning_data data_period,data_value data_type = sensitive_words");
        // The scheme's sensitive word 餐费 occurs in the synced line *餐饮服务*餐费. The service command
        // passes org 100000, serial C-1 and an empty map, and the warning data then counts one hit
        // in both period 1 and period 0.
        assertTrue(output().contains("{\"data_period\":\"1\",\"data_value\":1.0000000000}") && output().contains("{\"data_period\":\"0\",\"data_value\":1.0000000000}"), output());
    }

    @Test
    void inputBoardChartsTheBoardDetail() {
        FormView view = page("rim_input_data_board");
        // The job runs after the page is built, so the refresh below is what reads the job's
        // output.
        run("load {\"rim_invoice\": [{\"serial_no\": \"S-4104\", \"invoice_type\": 961639304377984000, \"org\": 100000, \"delete\": \"1\", \"check_status\": \"1\", \"createtime\": \"today-1\"}]}",
            "task kd.imc.rim.schedule.inputdata.InputDataBoardJob");
        // Both filter values are set before refresh, which reads them to build the charts.
        view.getModel().setValue("statistics_type", "2");
        view.getModel().setValue("radiogroup", "4");
        item(view, "refresh");
        // the invoice created yesterday (the job's default day) is counted into rim_idb_detail and charted
        assertEquals("[数量=[1]]", String.valueOf(view.getState("barchartap", "series")));
        // The expected value is the Integer 1, so the model value must be that boxed type; a Long
        // 1 would not be equal.
        assertEquals(1, view.getModel().getValue("total_inv_count"));
    }

    @Test
    void inputBoardChartsTaxInTenThousandYuan() {
        FormView view = page("rim_input_data_board");
        // S-4105 has 30000 total tax of which 20000 is effective, leaving 30000 − 20000 = 10000
        // undeducted.
        run("load {\"rim_invoice\": [{\"serial_no\": \"S-4105\", \"invoice_type\": 961639304377984000, \"org\": 100000, \"delete\": \"1\", \"check_status\": \"1\", \"createtime\": \"today-1\","
            + " \"deduction_flag\": \"1\", \"deduction_purpose\": \"1\", \"authenticate_flag\": \"2\", \"total_tax_amount\": 30000, \"effective_tax_amount\": 20000}]}",
            "task kd.imc.rim.schedule.inputdata.InputDataBoardJob");
        view.getModel().setValue("statistics_type", "2");
        view.getModel().setValue("radiogroup", "4");
        item(view, "refresh");
        // the axis says 万元: 20000 deducted and 10000 undeducted tax are 2 and 1
        assertEquals("[已抵扣=[2.00], 未抵扣=[1.00]]", String.valueOf(view.getState("barchartap2", "series")));
        // The pie shows the same 20000 as 2.00 under the VAT special invoice type.
        assertTrue(String.valueOf(view.getState("piechartap1", "series")).contains("增值税专用发票=2.00"), String.valueOf(view.getState("piechartap1", "series")));
    }

    @Test
    void billNumberEditGoesBackToTheSignPage() {
        run(DATA);
        // The invoice arrives as a JSON string. OK returns the entered bill number together with
        // the invoice's serial to the parent.
        run("open rim_expense_edit {\"invoice\": \"{\\\"serialNo\\\": \\\"C-1\\\", \\\"invoiceType\\\": \\\"4\\\"}\"}", "set expense_num BX-9001", "click btnok");
        assertTrue(output().contains("return to parent: {expenseNum=BX-9001, serialNo=C-1}"), output());
    }

    @Test
    void billNumberEditOfATypeWithoutFieldsGoesBackToo() {
        run(DATA);
        run("open rim_expense_edit {\"invoice\": \"{\\\"serialNo\\\": \\\"C-2\\\", \\\"invoiceType\\\": \\\"99\\\"}\"}", "set expense_num BX-9002", "click btnok");
        assertTrue(output().contains("return to parent: {expenseNum=BX-9002, serialNo=C-2}"), output());
    }

    @Test
    void tagsAreKeptWhenUsedAddedDisabledAndApplied() {
        run(DATA);
        // With invoice 4101 open, deleting rows 1 and 2 is refused because the 差旅 tag is used by
        // an invoice.
        run("open rim_invoice_class_chose {\"mainIds\": [4101]}", "select entryentity 1 2", "item advcontoolbarap del");
        assertTrue(output().contains("【差旅】 已被发票使用中"), output());
        // Row 2 alone is then deleted, a tag 报销 is added, and rows 0 and 2 are chosen and saved.
        // The invoice's tags are queried, and row 1 is disabled from a fresh chooser.
        run("select entryentity 2", "item advcontoolbarap del", "item advcontoolbarap add", "set name 报销 2", "select entryentity 0 2", "click btnok",
            "query rim_invoice serial_no,mul_class serial_no = S-4101", "open rim_invoice_class_chose {}", "select entryentity 1", "item advcontoolbarap unuse");
        // Deleting row 2 removed c_old from the store.
        assertEquals(null, QueryServiceHelper.queryOne("rim_invoice_class", "id", new QFilter("number", "=", "c_old").toArray()));
        // Splitting on S-4101's serial gives 3 pieces, so it appears in two printed rows, one of
        // which holds tag 7001.
        assertTrue(output().contains("\"mul_class\":7001") && output().split("\"serial_no\":\"S-4101\"").length == 3, output());
        assertEquals("0", QueryServiceHelper.queryOne("rim_invoice_class", "enable", new QFilter("number", "=", "c_travel").toArray()).getString("enable"));
    }

    @Test
    void tagsChosenForSeveralInvoicesKeepEachInvoicesSystemTags() {
        run(DATA);
        // S-4100 carries a system tag; a new row left without a name is chosen too
        run("load {\"rim_invoice\": [{\"id\": 4100, \"serial_no\": \"S-4100\", \"invoice_type\": 961639304377984000, \"delete\": \"1\", \"org\": 100000,"
            + " \"ext_info\": \"{\\\"sys_mulclass\\\": \\\"7001\\\"}\"}]}",
            "open rim_invoice_class_chose {\"mainIds\": [4100, 4102]}", "item advcontoolbarap add", "select entryentity 2 3", "click btnok");
        // Collects an invoice's mul_class values as a sorted list, so the expected text does not
        // depend on row order.
        java.util.function.Function<String, String> tags = serialNo -> String.valueOf(QueryServiceHelper.query("rim_invoice", "mul_class",
            new QFilter("serial_no", "=", serialNo).toArray()).stream().map(r -> r.getLong("mul_class")).sorted().collect(java.util.stream.Collectors.toList()));
        // S-4100 keeps its system tag 7001 beside the chosen 7003, while S-4102 has 7003 alone.
        assertEquals("[7001, 7003]", tags.apply("S-4100"));
        assertEquals("[7003]", tags.apply("S-4102"));
    }

    @Test
    void historySyncRunsTasksBillsAndBulkRowsEachUnderItsClient() {
        run(DATA);
        run("file examples/collector-more-sync.json /kdtest/rim/upload/sync.json", "open rim_his_sync", "select entryentity 0",
            "set data_start_time 2024-04-01 0", "item toolbarap submit");
        // The sync log row, read without a filter, records status 1 for the run.
        assertEquals("1", QueryServiceHelper.queryOne("rim_his_sync_log", "status", null).getString("status"));
        // from the start date on: the invoice updated 2024-04-11 is synced, the one updated 2024-03-20 (U-5101, amount 999) is not
        assertEquals("24312000000000017001", field("rim_invoice", "invoice_no", "H-7001"));
        assertEquals(0, QueryServiceHelper.queryOne("rim_invoice", "invoice_amount", new QFilter("serial_no", "=", "U-5101").toArray())
            .getBigDecimal("invoice_amount").compareTo(new java.math.BigDecimal("999")));
        // The bill dialog syncs ER-7001 for client CL-1 and org 100000. The data list then uploads
        // sync.json and starts, reporting one invoice downloaded.
        run("open rim_his_sync_bill {\"clientId\": \"CL-1\"}", "set org 100000", "set expenseid ER-7001", "click btnok", "open rim_his_sync_data_list",
            "upload toolbarap upload /kdtest/rim/upload/sync.json", "item toolbarap start");
        assertTrue(output().contains("成功下载1个发票"), output());
        // H-7001 ends up related to bill BX-7001 through the bill sync.
        assertEquals("BX-7001", field("rim_expense_relation", "expense_num", "H-7001"));
        // the invoice of the second client is asked for under that client's id
        assertEquals("24312000000000017002", field("rim_invoice", "invoice_no", "H-7002"));
    }

    @Test
    void snapshotsAndInvoiceFilesAreRegenerated() {
        run(DATA);
        // Files for S-4101 and S-4102 are put under /kdtest/rim/file before the snapshot and file
        // lists act on them.
        run("file examples/recognition-invoice.pdf /kdtest/rim/file/s4101.pdf", "file examples/recognition-invoice.ofd /kdtest/rim/file/s4102.ofd",
            "open rim_invoice_snapshot_list", "select 6201", "item toolbarap createimage");
        assertEquals("1", field("rim_invoice_snapshot", "status", "S-4101"));
        // reset sets the snapshot back to status 0. Choosing two files at once is refused as too
        // many, and choosing one succeeds.
        run("select 6201", "item toolbarap reset", "open rim_invoice_file_list", "select 6101 6102", "item toolbarap createimage", "select 6102",
            "item toolbarap createimage");
        assertEquals("0", field("rim_invoice_snapshot", "status", "S-4101"));
        assertTrue(output().contains("tip: 选择文件太多") && output().contains("tip: 操作成功"), output());
        // Regenerating from the OFD writes both a JPG and a PDF beside it in the file service.
        assertTrue(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().exists("/kdtest/rim/file/s4102.jpg")
            && kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().exists("/kdtest/rim/file/s4102.pdf"));
    }
}
