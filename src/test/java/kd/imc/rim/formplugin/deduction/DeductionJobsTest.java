/*
 * Exercises the deduction and refund statistics forms against example data plus a simulated
 * tax-bureau side loaded by the outside command, checking model values, the persisted
 * rim_select_log and rim_invoice rows, and what each view shows. gated loads both data sets, runs
 * any extra commands such as a selection API call, and then builds the page. page creates the form
 * directly and raises initialize, registerListener and afterCreateNewData on each plugin in that
 * order. Tests then call invokeOperation and answer the confirmation with Yes before checking the
 * result. Some operations run on thread pools, so those tests wait with ThreadPools.awaitIdle
 * before reading what was shown.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

class DeductionJobsTest extends HostTestSupport {

    /** A licence-gated page built behind the gate, its opening events raised. */
    private FormView gated(String formId, String... commands) {
        // Local data and bureau data are loaded before the caller's commands run, so commands such
        // as an API selection act on both.
        run("load examples/deduction.json", "outside examples/deduction-bureau.json");
        run(commands);
        // The page is built only after the commands, so its opening events see any selection those
        // commands wrote.
        return page(formId);
    }

    /** Another licence-gated page on the same data. */
    private static FormView page(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        FormView view = FormView.create(param, null);
        // Every plugin gets the same three opening events that a normal open raises; checks such
        // as the tax_no value read right after creation rely on them having run.
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
            plugin.registerListener(new EventObject(view));
            plugin.afterCreateNewData(new EventObject(view));
        }
        return view;
    }

    @Test
    void batchDeductionConfirmsTheStatisticsAtTheBureau() {
        // One batch deduction for record 8001 against the bureau data; the log row must record
        // operate type 9, handle status 1 and statistics status 05, and its result JSON must carry
        // a deductible tax of 130.00.
        run("load examples/deduction.json", "outside examples/deduction-bureau.json", "open rim_batch_deduct", "select 8001", "op batch_deduct",
                "query rim_select_log operate_type,handle_status,statistics_status,result_json_tag");
        assertTrue(output().contains("\"operate_type\":\"9\",\"handle_status\":\"1\",\"statistics_status\":\"05\""), output());
        // result_json_tag holds JSON as a string, so the expected quotes appear escaped inside the
        // query output.
        assertTrue(output().contains("\\\"deductibleTax\\\":130.00"), output());
    }

    @Test
    void batchDeductionThatStillNeedsAManualLoginRecordsTheFailure() {
        // The inline bureau data flags the taxpayer as needing a manual login, so the batch does
        // not go through and the log records handle status 2 with that description.
        run("load examples/deduction.json", "outside {\"taxpayers\": [{\"taxNo\": \"91440300MA5G000001\", \"needLogin\": true}]}", "open rim_batch_deduct",
                "select 8001", "op batch_deduct", "query rim_select_log handle_status,description");
        assertTrue(output().contains("{\"handle_status\":\"2\",\"description\":\"登录失败,需要手工登录\"}"), output());
    }

    @Test
    void currentStatisticsQueryCreateCancelConfirm() {
        // The API call selects one invoice with purpose 2 and a not-deductible type before the
        // page is built, and the page fills tax_no from the same taxpayer.
        FormView view = gated("rim_deduct_statistics", "api kd.imc.rim.formplugin.message.fpdk.FpdkGxInvoicesPlugin {\"taxNo\": \"91440300MA5G000001\", "
                + "\"authenticateFlag\": \"1\", \"deductionPurpose\": \"2\", \"invoices\": [{\"invoiceCode\": \"4403201130\", \"invoiceNo\": \"00013003\", "
                + "\"invoiceDate\": \"2024-03-08\", \"notDeductibleType\": \"1\"}]}");
        assertEquals("91440300MA5G000001", view.getModel().getValue("tax_no"));
        view.invokeOperation("query_current_statistics");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_cur"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 130 and 130.00 would count as different.
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) view.getModel().getValue("c_deducteffectiveamount", 0)));
        assertEquals(0, new BigDecimal("26").compareTo((BigDecimal) view.getModel().getValue("c_undeducteffectiveamount", 0)));
        // Traced flow: create sets tjbb_status to 04, and confirm sets it to 05 and moves the
        // invoice's authenticate_flag to 2.
        view.invokeOperation("create_statistics");
        view.answer("create_statistics", MessageBoxResult.Yes, null);
        assertEquals("04", view.getModel().getValue("tjbb_status"));
        view.invokeOperation("confirm_statistics");
        view.answer("confirm_statistics", MessageBoxResult.Yes, null);
        assertEquals("05", view.getModel().getValue("tjbb_status"));
        run("query rim_invoice serial_no,authenticate_flag", "query rim_select_log operate_type,handle_status");
        assertTrue(output().contains("{\"serial_no\":\"D-3001\",\"authenticate_flag\":\"2\"}"), output());
        // Export is invoked without an assertion of its own; the cancel that follows must allow a
        // second create to bring the status back to 04.
        view.invokeOperation("export");
        view.invokeOperation("cance_statistics");
        view.answer("cance_statistics", MessageBoxResult.Yes, null);
        view.invokeOperation("create_statistics");
        view.answer("create_statistics", MessageBoxResult.Yes, null);
        assertEquals("04", view.getModel().getValue("tjbb_status"), view.getShown().toString());
        view.invokeOperation("query_lq_invoices");
        // query_lq_invoices works on a thread pool, so the test waits up to 5000 ms for idle
        // before expecting a temp file link and an invoice list filtered by type.
        kd.bos.threads.ThreadPools.awaitIdle(5000);
        String shown = view.getShown().toString();
        assertTrue(shown.contains("open url /tempfile/") && shown.contains("list rim_invoice [invoice_type in"), shown);
    }

    @Test
    void deductionCancelLeavesTheConfirmedRefundInvoice() {
        // A refund confirm runs first on the drawback page, so D-3002 is already confirmed before
        // the deduction page runs its own cycle.
        FormView drawback = gated("rim_drawback_statistics");
        drawback.invokeOperation("query_current_statistics");
        drawback.invokeOperation("confirm_statistics");
        drawback.answer("confirm_statistics", MessageBoxResult.Yes, null);
        FormView view = page("rim_deduct_statistics");
        view.invokeOperation("query_current_statistics");
        // create, confirm and cancel are each invoked and answered Yes in turn; ending on cancel
        // returns D-3001 to flag 1 while D-3002 keeps flag 2.
        for (String op : new String[] {"create_statistics", "confirm_statistics", "cance_statistics"}) {
            view.invokeOperation(op);
            view.answer(op, MessageBoxResult.Yes, null);
        }
        run("query rim_invoice serial_no,authenticate_flag");
        // the deduction cancel takes back its own purposes (1, 2) only: the refund (3) stays confirmed
        assertTrue(output().contains("{\"serial_no\":\"D-3001\",\"authenticate_flag\":\"1\"}")
                && output().contains("{\"serial_no\":\"D-3002\",\"authenticate_flag\":\"2\"}"), output() + view.getShown());
    }

    @Test
    void currentPeriodListShowsTheInvoicesSelectedInThePeriod() {
        // The selection uses purpose 1; the list checked below is the page's first child view.
        FormView view = gated("rim_deduct_statistics", "api kd.imc.rim.formplugin.message.fpdk.FpdkGxInvoicesPlugin {\"taxNo\": \"91440300MA5G000001\", "
                + "\"authenticateFlag\": \"1\", \"deductionPurpose\": \"1\", \"invoices\": [{\"invoiceCode\": \"4403201130\", \"invoiceNo\": \"00013003\", \"invoiceDate\": \"2024-03-08\"}]}");
        // D-3001 and D-3003, whose period 202404 the selection wrote; not D-3002 (refund)
        assertEquals(2, ((ListView) view.getChildren().get(0)).getCurrentListAllRowCollection().size());
    }

    @Test
    void historyStatisticsOfAConfirmedPeriodAndTheirExport() {
        // The batch deduction runs before the history page is built, so a confirmed period exists
        // when the page queries it.
        FormView view = gated("rim_history_statistics", "open rim_batch_deduct", "select 8001", "op batch_deduct");
        // The period is set as a Date parsed with pattern yyyyMM, the form in which the period is
        // stored.
        view.getModel().setValue("his_tax_period", kd.imc.rim.common.utils.DateUtils.stringToDate("202404", "yyyyMM"));
        view.invokeOperation("query_history_statistics");
        // Waits for the pool to go idle and then ticks the progress bar once by hand; the entry
        // counts are only read after both steps.
        kd.bos.threads.ThreadPools.awaitIdle(5000);
        ((kd.bos.form.control.ProgressBar) view.getControl("progressbarap")).tick();
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_his_invoice"), view.getShown().toString());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_his"));
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) view.getModel().getValue("c_deducteffectiveamount", 0)));
        // Exporting the history entries must show a temp file link.
        view.invokeOperation("export_history_entry");
        assertTrue(view.getShown().toString().contains("open url /tempfile/"), view.getShown().toString());
    }

    @Test
    void drawbackStatisticsSumTheRefundInvoicesAndConfirmThem() {
        // The batch deduction runs first; the refund statistics then hold one row totalling 52,
        // and confirming sets D-3002 to flag 2 and writes a log with operate type 10.
        FormView view = gated("rim_drawback_statistics", "open rim_batch_deduct", "select 8001", "op batch_deduct");
        view.invokeOperation("query_current_statistics");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_cur"));
        assertEquals(0, new BigDecimal("52").compareTo((BigDecimal) view.getModel().getValue("c_deducteffectiveamount", 0)));
        view.invokeOperation("confirm_statistics");
        view.answer("confirm_statistics", MessageBoxResult.Yes, null);
        run("query rim_invoice serial_no,authenticate_flag", "query rim_select_log operate_type,handle_status,tax_period");
        assertTrue(output().contains("{\"serial_no\":\"D-3002\",\"authenticate_flag\":\"2\"}") && output().contains("\"operate_type\":\"10\""), output());
        // A second confirm in the same period has nothing left to confirm, so it must show a
        // message instead.
        view.invokeOperation("confirm_statistics");
        view.answer("confirm_statistics", MessageBoxResult.Yes, null);
        assertTrue(view.getShown().toString().contains("当期没有待确认的退税勾选发票"), view.getShown().toString());
    }

    @Test
    void batchDeductionRetriedAfterAFailureThenExported() {
        // The bureau data is loaded only after the first batch run, so that run fails and leaves a
        // log to retry.
        run("load examples/deduction.json", "open rim_batch_deduct", "select 8001", "op batch_deduct", "outside examples/deduction-bureau.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_batch_deduct_log");
        kd.bos.mvc.list.ListView view = (kd.bos.mvc.list.ListView) FormView.create(param, null);
        // The list's first plugin is cast so itemClick can be called directly, the way a toolbar
        // click would reach it.
        kd.bos.form.plugin.AbstractFormPlugin plugin = (kd.bos.form.plugin.AbstractFormPlugin) view.getPlugins().get(0);
        Object logId = QueryServiceHelper.queryOne("rim_select_log", "id,handle_status", null).get("id");
        view.select(logId);
        // The retry now reaches the bureau data, so the log moves to handle status 1 and
        // statistics status 05.
        plugin.itemClick(new ItemClickEvent(view, "retry", "retry"));
        run("query rim_select_log handle_status,statistics_status");
        assertTrue(output().contains("{\"handle_status\":\"1\",\"statistics_status\":\"05\"}"), output());
        // Stop is clicked before the export, and the export output must show the completion texts
        // and a temp file link.
        plugin.itemClick(new ItemClickEvent(view, "stop", "stop"));
        view.invokeOperation("export_batch_deduct");
        String shown = view.getShown().toString();
        assertTrue(shown.contains("处理完成") && shown.contains("操作成功") && shown.contains("open url /tempfile/"), shown);
    }

    @Test
    void selectConfirmDialogReturnsTheSelectionAndRefusesAnInvoiceWithoutTax() {
        // %s takes the total tax amount, so the same invoice can be tried with tax 26 and with tax
        // 0.
        String invoice = "{\"serial_no\": \"D-3003\", \"invoice_code\": \"4403201130\", \"invoice_no\": \"00013003\", \"invoice_date\": \"2024-03-08\", "
                + "\"invoice_type\": 961639304377984000, \"invoice_amount\": \"200\", \"total_tax_amount\": \"%s\"}";
        run("open rim_deduct_select_confirm {\"deductionPurpose\": \"1\", \"querytype\": \"deduction\", \"invoicetype\": 961639304377984000, \"invoices\": ["
                + String.format(invoice, "26") + "]}", "click btnok");
        assertTrue(output().contains("\"deductibleMode\":\"1\"") && output().contains("\"effectiveTaxAmount\":26"), output());
        // With zero tax and invoicetype 0 the dialog must refuse the invoice with an error tip
        // instead of returning it.
        run("open rim_deduct_select_confirm {\"deductionPurpose\": \"1\", \"deductName\": \"勾选\", \"invoicetype\": 0, \"invoices\": ["
                + String.format(invoice, "0") + "]}", "click btnok");
        assertTrue(output().contains("免税或者红冲发票不能抵扣"), output());
    }

    @Test
    void selectionLogFetchesAsyncResultsAndOpensItsLedger() {
        // asyncFlag 1 leaves the selection pending, so its result has to be fetched later from the
        // log list.
        run("load examples/deduction.json", "outside examples/deduction-bureau.json",
                "api kd.imc.rim.formplugin.message.fpdk.FpdkGxInvoicesPlugin {\"taxNo\": \"91440300MA5G000001\", \"asyncFlag\": \"1\", \"authenticateFlag\": \"1\", "
                        + "\"deductionPurpose\": \"1\", \"invoices\": [{\"serialNo\": \"D-3003\", \"invoiceCode\": \"4403201130\", \"invoiceNo\": \"00013003\", \"invoiceDate\": \"2024-03-08\"}]}");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_select_log_list");
        kd.bos.mvc.list.ListView view = (kd.bos.mvc.list.ListView) FormView.create(param, null);
        // Only registerListener is raised on this list's plugin before its operations and links
        // are used.
        view.getPlugins().get(0).registerListener(new EventObject(view));
        // The null filter takes whichever log row queryOne returns; the test relies on the single
        // API call having written just one.
        Object logId = QueryServiceHelper.queryOne("rim_select_log", "id", null).get("id");
        view.select(logId);
        // Fetching the async result moves the log to handle status 1 and D-3003 to flag 1.
        view.invokeOperation("get_select_result");
        run("query rim_select_log handle_status", "query rim_invoice serial_no,authenticate_flag");
        assertTrue(output().contains("{\"handle_status\":\"1\"}") && output().contains("{\"serial_no\":\"D-3003\",\"authenticate_flag\":\"1\"}"), output());
        // The batch number link must open the ledger layout list filtered by id.
        view.hyperLinkClick("batch_no", logId);
        assertTrue(view.getShown().toString().contains("list rim_select_account_layout [id in"), view.getShown().toString());
        // The same parameter object is reused with another form id after the first list was
        // created.
        param.setFormId("rim_select_account_list");
        kd.bos.mvc.list.ListView ledger = (kd.bos.mvc.list.ListView) FormView.create(param, null);
        // Double-clicking a ledger row must show the invoice's serial number.
        ledger.rowDoubleClick(QueryServiceHelper.queryOne("rim_select_account", "id", null).get("id"));
        assertTrue(ledger.getShown().toString().contains("D-3003"), ledger.getShown().toString());
    }

    @Test
    void vatQueryShellAndExcelSelectResults() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_vat_deduct_query");
        // The drawback query type restricts the embedded invoice list to four invoice type ids.
        param.setCustomParam("querytype", "drawback");
        FormView view = FormView.create(param, null);
        view.getPlugins().get(0).afterCreateNewData(new EventObject(view));
        assertTrue(view.getShown().toString().contains("list rim_invoice [invoice_type in [961639304377984000, 961640097369875456, 1376129725579325440, 961643098478273536]"),
                view.getShown().toString());
        param = new FormShowParameter();
        param.setFormId("rim_select_excel_result");
        // Two result files are given, and the grid's first row is expected to hold b.xlsx, the
        // later upload, so rows come out newest first.
        param.setCustomParam("result", "[{\"fileName\": \"a.xlsx\", \"uploadTime\": \"2024-04-01 10:00:00\", \"path\": \"/f/a.xlsx\"},"
                + " {\"fileName\": \"b.xlsx\", \"uploadTime\": \"2024-04-02 10:00:00\", \"path\": \"/f/b.xlsx\"}]");
        view = FormView.create(param, null);
        view.getPlugins().get(0).afterCreateNewData(new EventObject(view));
        assertEquals("b.xlsx", view.getModel().getValue("filename", 0));
        // Row 0 is made current before downdetail, which opens that row's path.
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.invokeOperation("downdetail");
        assertTrue(view.getShown().toString().contains("open url /f/b.xlsx"), view.getShown().toString());
    }

    @Test
    void batchDeductionLogsAreTheSignedInUsersSoTheResultBadgeCountsThem() {
        // refresh and print run after the batch so the result badge appears in the output; the
        // log's creater is the signed-in user 100001, giving a count of 1.
        run("load examples/deduction.json", "outside examples/deduction-bureau.json", "open rim_batch_deduct", "select 8001", "op batch_deduct", "op refresh", "print",
                "query rim_select_log creater");
        assertTrue(output().contains("badge view_result={count=1,") && output().contains("{\"creater\":100001}"), output());
    }
}
