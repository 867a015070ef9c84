/*
 * Drives the deduction forms, lists and services end to end against a loaded example data set.
 * Each test builds a view, clicks, uploads or fires callbacks on it, then checks stored rows
 * through queries passed to run and the messages or forms the view has shown. The two helpers load
 * the example data and register the outside replies before building the view. Tests that call run
 * directly load the data themselves. Each assertion passes the output or the shown list as its
 * failure message, so a mismatch shows what was actually stored.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.imc.rim.HostTestSupport;

class DeductionReadyJobsTest extends HostTestSupport {

    /**
     * Loads the example records that most tests query, such as invoices R-4001, R-4002 and R-5001,
     * org 100000 and the download logs.
     */
    private static final String DATA = "load examples/deduction-ready.json";
    /**
     * Registers the canned outside-service replies the gated views depend on.
     */
    private static final String REGISTER = "outside examples/deduction-ready-outside.json";

    /** A licence-gated list built behind the gate. */
    private ListView gatedList(String formId) {
        // The data and replies are loaded before the view is created, so its plugins see them as
        // soon as they register.
        run(DATA, REGISTER);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        ListView view = (ListView) FormView.create(param, null);
        // List plugins are only registered and hooked up as toolbar item-click listeners, with no
        // initialize or afterCreateNewData. The cast expects each plugin to be an
        // ItemClickListener.
        view.getPlugins().forEach(p -> {
            p.registerListener(new EventObject(view));
            ((Toolbar) view.getControl("toolbarap")).addItemClickListener((ItemClickListener) p);
        });
        return view;
    }

    /** A licence-gated form built behind the gate. */
    private FormView gatedForm(String formId) {
        run(DATA, REGISTER);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        FormView view = FormView.create(param, null);
        // Replays the form lifecycle in order: initialize, listener registration, then
        // afterCreateNewData, which fills the model before a test reads it.
        view.getPlugins().forEach(p -> {
            p.initialize();
            p.registerListener(new EventObject(view));
            p.afterCreateNewData(new EventObject(view));
        });
        return view;
    }

    @Test
    void readySelectConfirmSumsEveryOrgPushesToTheBureauAndDrillsDown() {
        FormView view = gatedForm("rim_ready_select_confirm");
        // an org without a tax number (金蝶测试分部) no longer hides the orgs after it
        String rows = view.getModel().getEntryEntity("entryentity").toString();
        assertTrue(rows.contains("91440300MA5G000003") && rows.contains("8.96%"), rows);
        ((AbstractGrid) view.getControl("entryentity")).hyperLinkClick("selected_deduct_num", 0);
        view.itemClick("toolbarap1", "select_confirm");
        run("query rim_invoice serial_no,authenticate_flag");
        // Confirming moves R-4002 to authenticate_flag 1.
        assertTrue(output().contains("{\"serial_no\":\"R-4002\",\"authenticate_flag\":\"1\"}"), output());
        // The expected list filter uses the id looked up at run time rather than a literal.
        assertTrue(view.getShown().toString().contains("\"抵扣勾选\" list rim_invoice [id in [" + kd.bos.servicehelper.QueryServiceHelper.queryOne("rim_invoice", "id",
                new kd.bos.orm.query.QFilter("serial_no", "=", "R-4002").toArray()).get("id") + "]]")
                && view.getShown().toString().contains("发票勾选确认成功1份"), view.getShown().toString());
    }

    @Test
    void workbenchListsTheOrgsInvoicesByTypeSubmitPreSelectsWithTheirOwnTaxAndExports() {
        FormView view = gatedForm("rim_deduct_select");
        // With the creation dates cleared, the tax period 2024-03-01 is the filter. R-5001 must
        // then be absent from the listed rows.
        view.getModel().setValue("create_startdate", null);
        view.getModel().setValue("create_enddate", null);
        view.getModel().setValue("tax_period", java.sql.Date.valueOf("2024-03-01"));
        view.itemClick("toolbarap", "query");
        String rows = view.getModel().getEntryEntity("entryentity4").toString();
        assertTrue(rows.contains("R-4001") && rows.contains("R-4002") && !rows.contains("R-5001"), rows);
        ((EntryGrid) view.getControl("entryentity4")).selectRows(new int[] {0}, 0);
        // Submitting row 0 is expected to store R-4001 with flag 4 and an effective tax amount of
        // 100.
        view.itemClick("toolbarap", "submit");
        run("query rim_invoice serial_no,authenticate_flag,effective_tax_amount,tax_period serial_no = R-4001");
        assertTrue(output().contains("{\"serial_no\":\"R-4001\",\"authenticate_flag\":\"4\",\"effective_tax_amount\":100"), output() + view.getShown());
    }

    @Test
    void workbenchCancelsAPreSelectionAfterConfirmingAndExportsTheListAsXlsx() {
        FormView view = gatedForm("rim_deduct_select");
        view.getModel().setValue("create_startdate", null);
        view.getModel().setValue("create_enddate", null);
        view.itemClick("toolbarap", "query");
        ((EntryGrid) view.getControl("entryentity4")).selectRows(new int[] {1}, 0);
        // Cancel asks for confirmation, and the Yes answer to "cancel" carries it out. R-4002 must
        // then be back at flag 0, and the export must open an xlsx URL from the temp file area.
        view.itemClick("toolbarap", "cancel");
        view.answer("cancel", MessageBoxResult.Yes, null);
        view.itemClick("toolbarap", "export");
        run("query rim_invoice serial_no,authenticate_flag,tax_period serial_no = R-4002");
        assertTrue(output().contains("{\"serial_no\":\"R-4002\",\"authenticate_flag\":\"0\"}"), output());
        assertTrue(view.getShown().toString().matches("(?s).*open url \\S*/tempfile/\\S*\\.xlsx.*"), view.getShown().toString());
    }

    @Test
    void workbenchPreSelectsByExcelFromItsTemplateAndHandsBackTheResultFile() {
        FormView view = gatedForm("rim_deduct_select");
        view.itemClick("toolbarap", "download");
        // The uploaded sheet is expected to move R-4001 to flag 4. The page cache key
        // "exportResult_" plus the upload path must hold the result file's name.
        run("file examples/deduction-ready-select.xlsx /upload/select.xlsx");
        ((Toolbar) view.getControl("toolbarap")).upload("excel_submit", new Object[] {"/upload/select.xlsx"});
        run("query rim_invoice serial_no,authenticate_flag serial_no = R-4001");
        assertTrue(output().contains("\"authenticate_flag\":\"4\"") && view.getShown().toString().matches("(?s).*open url \\S*预勾选模板\\.xlsx.*"), output() + view.getShown());
        assertTrue(view.getPageCache().get("exportResult_/upload/select.xlsx").contains("select.xlsx"), view.getShown().toString());
    }

    @Test
    void workbenchPreSelectsAScannedInvoiceAndCachesTheResult() {
        FormView view = gatedForm("rim_deduct_select");
        run("outside examples/recognition-outside.json", "file examples/recognition-invoice.pdf /scan/a.pdf");
        // The custom event carries the scanner's JSON with the file URL and name. The cached
        // result is then read back for that path.
        view.customEvent("scanner_control", "scanner_success", "{\"data\": {\"url\": \"/scan/a.pdf\", \"name\": \"a.pdf\"}}");
        run("call kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask queryCacheFileResult [\"/scan/a.pdf\"]",
                "query rim_invoice serial_no,transport_deduction serial_no = R-6002");
        // The scan is expected to report pre-deduction success and to set transport_deduction 2 on
        // R-6002.
        assertTrue(output().contains("预抵扣成功") && output().contains("{\"serial_no\":\"R-6002\",\"transport_deduction\":\"2\"}"), output());
    }

    @Test
    void workbenchOutputTaxEstimateRecomputesTheSumsAndVoucherLinkOpensTheVoucher() {
        FormView view = gatedForm("rim_deduct_select");
        // DED-14: the estimate form stores the period's row (updating the stored one) and returns the amounts to the page
        view.click("barchartap1");
        FormView add = view.getChildren().get(0);
        add.getModel().setValue("sale_tax_amount", new java.math.BigDecimal("1000"));
        add.getModel().setValue("sale_amount", new java.math.BigDecimal("4000"));
        // A sale tax of 1000 on a sale amount of 4000 gives 1000 / 4000 = 0.25, shown as "25.00%"
        // on the parent form.
        add.click("btnok");
        assertTrue(view.getShown().toString().contains("show form rim_current_tax_add") && "25.00%".equals(view.getModel().getValue("tax_rate")),
                view.getModel().getValue("tax_rate") + " " + view.getShown() + add.getShown());
        run("query rim_current_tax_add org,tax_period,sale_tax_amount");
        // "(1 rows)" checks that period 202404 keeps a single stored row. getCurrentTaxAmount must
        // also return the 4000 sale amount.
        assertTrue(output().contains("{\"org\":100000,\"tax_period\":\"202404\",\"sale_tax_amount\":1000.0") && output().contains("(1 rows)"), output());
        assertTrue(new java.math.BigDecimal("4000").compareTo(kd.imc.rim.common.constant.DeductionConstant.getCurrentTaxAmount(100000L,
                (java.util.Date) view.getModel().getValue("tax_period")).get("sale_amount")) == 0, output());
        view.getModel().setValue("create_startdate", null);
        view.getModel().setValue("create_enddate", null);
        view.itemClick("toolbarap", "query");
        ((AbstractGrid) view.getControl("entryentity4")).hyperLinkClick("vouch_no4", 0);
        assertTrue(view.getShown().toString().contains("show form rim_vouch_list"), view.getShown().toString());
    }

    @Test
    void preSelectQueryShowsTheOrgsInvoicesIssuedUpToThePeriodEnd() {
        // The first argument is the period end date, filled in by String.format. Apart from the
        // org id, tax number and field list, the other positions are null.
        String query = "call kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive queryInvoice [\"%s\",null,null,null,null,100000,\"91440300MA5G000001\",null,"
                + "\"serial_no,invoice_type.id as invoice_type,authenticate_flag,transport_deduction\"]";
        // R-4009 failed its check (check_status 2): not offered for pre-selection
        run(DATA, "load {\"rim_invoice\": [{\"serial_no\": \"R-4009\", \"invoice_type\": 961639304377984000, \"invoice_date\": \"2024-03-01\","
                + " \"buyer_tax_no\": \"91440300MA5G000001\", \"check_status\": \"2\", \"delete\": \"1\", \"org\": 100000}]}", String.format(query, "2024-03-04"));
        // With an end date of 2024-03-04 only R-4001 appears, grouped under key "4". R-4002
        // appears only once the end date moves to 2024-04-30.
        assertTrue(output().contains("{\"4\":[{") && output().contains("R-4001") && !output().contains("R-4002") && !output().contains("R-5001")
                && !output().contains("\"serial_no\":\"R-4009\""), output());
        run(String.format(query, "2024-04-30"));
        assertTrue(output().contains("R-4002"), output());
    }

    @Test
    void preSelectQueryLeavesOutAuthenticatedInvoices() {
        // R-4010 is already authenticated (authenticate_flag 2): only transport invoices take 2 as pre-deducted
        run(DATA, "load {\"rim_invoice\": [{\"serial_no\": \"R-4010\", \"invoice_type\": 961639304377984000, \"invoice_date\": \"2024-03-01\","
                + " \"buyer_tax_no\": \"91440300MA5G000001\", \"check_status\": \"1\", \"delete\": \"1\", \"org\": 100000, \"authenticate_flag\": \"2\"}]}",
                "call kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive queryInvoice [\"2024-04-30\",null,null,null,null,100000,\"91440300MA5G000001\",null,"
                + "\"serial_no,invoice_type.id as invoice_type,authenticate_flag,transport_deduction\"]");
        // R-4001 and R-4002 stay listed while the loaded R-4010 at flag 2 is left out.
        assertTrue(output().contains("R-4001") && output().contains("R-4002") && !output().contains("\"serial_no\":\"R-4010\""), output());
    }

    @Test
    void taxExcelImportNeedsThePeriodThenMakesDeductionInvoices() {
        // The first OK without a tax period must give the empty-period message. The second pass
        // sets 2024-04-01 and uploads the bureau file before saving.
        run(DATA, "open deduct_invoice_import {\"excelType\": \"import_deduct_excel\"}", "click btnok", "open deduct_invoice_import {\"excelType\": \"import_deduct_excel\"}",
                "set tax_period 2024-04-01", "file examples/deduction-ready-deduct.xlsx /upload/deduct.xlsx", "upload btn_file_upload /upload/deduct.xlsx",
                "click btnok", "query rim_invoice authenticate_flag,deduction_purpose,tax_period invoice_no = 00018001");
        // the row's 勾选状态 已勾选: stored as selected
        assertTrue(output().contains("税期不能为空") && output().contains("{\"authenticate_flag\":\"1\",\"deduction_purpose\":\"1\",\"tax_period\":\"2024-04-01 00:00:00\"}"), output());
    }

    @Test
    void deductConfigResetRestoresTheDefaultsWhichSaveStores() {
        // air_person_identity is changed to 2, reset and saved. The stored value must be 1 again,
        // along with the default custom config list.
        run(DATA, "open rim_deduct_config", "print", "set air_person_identity 2", "item tbmain barreset", "op save",
                "query rim_deduct_config air_person_identity,custom_config_tag");
        assertTrue(output().contains("\"air_person_identity\":\"1\"") && output().contains("港澳台") && output().contains("invoice_date [67, 59, 58, 60, 19, 21, 36, 65], items.goods_name [67, 59, 58, 60],"), output());
    }

    @Test
    void scannerResultsEditedInvoiceTakesOverThePreSelection() {
        // The scanned R-4002 is edited into R-4001. R-4001 then takes flag 4 in period 2024-04,
        // and R-4002 returns to flag 0.
        editScannedInvoice("R-4002", "00014002", "");
        assertTrue(output().contains("处理成功1个") && output().contains("show form rim_inv_collect_edit"), output());
        assertTrue(output().contains("{\"serial_no\":\"R-4001\",\"authenticate_flag\":\"4\",\"tax_period\":\"2024-04-01 00:00:00\"}")
                && output().contains("{\"serial_no\":\"R-4002\",\"authenticate_flag\":\"0\"}"), output());
    }

    @Test
    void scannerResultsEditedInvoiceIsPreSelectedWhenTheScannedOneIsNotStored() {
        // The scanned R-4099 is not stored, so only R-4001's new pre-selection is checked, through
        // the appended filter.
        editScannedInvoice("R-4099", "00014099", " serial_no = R-4001");
        assertTrue(output().contains("{\"serial_no\":\"R-4001\",\"authenticate_flag\":\"4\",\"tax_period\":\"2024-04-01 00:00:00\"}"), output());
    }

    /** Caches one scanned invoice, edits its row on the scanner results page into R-4001 and queries the invoices. */
    private void editScannedInvoice(String scannedSerialNo, String scannedInvoiceNo, String invoiceFilter) {
        String cache = "call kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask ";
        // The result page opens with lastPageId P1, the same page id the cache was saved under, so
        // it reads that cached result. invoiceFilter is appended to the query as is, so it must be
        // empty or start with a space.
        run(DATA, cache + "saveCacheFile [\"P1\",\"/scan/a.pdf\",\"success\"]", cache + "saveCacheFileResult [\"/scan/a.pdf\",[{\"errcode\":\"0000\",\"tax_period\":\"2024-04\","
                + "\"org_id\":100000,\"invoice_info\":{\"serialNo\":\"" + scannedSerialNo + "\",\"invoiceType\":\"4\",\"invoiceNo\":\"" + scannedInvoiceNo + "\"}}]]",
                "open rim_scanner_select_result {\"lastPageId\": \"P1\"}", "custom progress_control dialog", "select entryentity 0", "op select_edit",
                "callback editCallback {\"row\": 0, \"invoice\": {\"serialNo\": \"R-4001\", \"invoiceType\": 961639304377984000}}",
                "query rim_invoice serial_no,authenticate_flag,tax_period" + invoiceFilter);
    }

    @Test
    void leqiSyncTakesThePurposeOfTheAddedInvoicesFromTheRegister() {
        // Org 100001 has its invoice added and started. The log row must reach handle_status 1 and
        // R-5001 flag 1 with purpose 1.
        run(DATA, REGISTER, "open rim_leqi_purpose_list", "item toolbarap addinvoice", "view rim_leqi_add_invoice", "close {\"orgId\": 100001}",
                "item toolbarap start", "query rim_leqi_purpose invoice_no,handle_status", "query rim_invoice serial_no,authenticate_flag,deduction_purpose");
        assertTrue(output().contains("添加了1张发票") && output().contains("{\"invoice_no\":\"00015001\",\"handle_status\":\"1\"}"), output());
        assertTrue(output().contains("{\"serial_no\":\"R-5001\",\"authenticate_flag\":\"1\",\"deduction_purpose\":\"1\"}"), output());
    }

    @Test
    void leqiOrgsRefreshOfSelectedInvoicesAsksTheLeqiGateway() {
        FormView view = gatedForm("rim_deduct_statistics");
        view.getModel().setValue("org", 100001L);
        // The operation runs on a thread pool, so the test waits up to 5000 ms for idle before
        // querying R-5001.
        view.invokeOperation("query_lq_invoices");
        kd.bos.threads.ThreadPools.awaitIdle(5000);
        run("query rim_invoice serial_no,authenticate_flag,deduction_purpose,invoice_status serial_no = R-5001");
        assertTrue(output().contains("{\"serial_no\":\"R-5001\",\"authenticate_flag\":\"1\",\"deduction_purpose\":\"1\",\"invoice_status\":\"0\"}"),
                output() + view.getShown());
    }

    @Test
    void leqiRefreshWithOnlyTheTaxOrgChosenRefreshesThatOrgsInvoices() {
        FormView view = gatedForm("rim_deduct_statistics");
        // With org cleared, the chosen tax org alone must select org 100001's invoices.
        view.getModel().setValue("org", null);
        view.getModel().setValue("taxorg", 100001L);
        view.invokeOperation("query_lq_invoices");
        kd.bos.threads.ThreadPools.awaitIdle(5000);
        run("query rim_invoice serial_no,authenticate_flag,deduction_purpose serial_no = R-5001");
        assertTrue(output().contains("{\"serial_no\":\"R-5001\",\"authenticate_flag\":\"1\",\"deduction_purpose\":\"1\"}"), output() + view.getShown());
    }

    @Test
    void leqiTestRepliesReplaceThePlatformAndAnOrgWithoutLeqiFails() {
        run(DATA, REGISTER, "open rim_leqi_purpose_list", "item toolbarap addinvoice", "view rim_leqi_add_invoice", "close {\"orgId\": 100000}",
                "item toolbarap start", "query rim_leqi_purpose handle_status,response");
        // Org 100000 is not on the Lq channel, so its run must record the channel error in the
        // log.
        assertTrue(output().contains("收票通道非乐企平台"), output());
        // The saved FPZTXXCX reply has fpyt 4, which updateLqInvoice turns into authenticate_flag
        // 2. R-5001 must therefore end with flag 2, purpose 2 and status 2.
        run("open rim_leqi_test", "set service FPZTXXCX", "set largetextfield_tag {\"errcode\":\"0000\",\"description\":\"ok\",\"data\":{\"fpzt\":\"02\",\"fpyt\":\"4\"}}",
                "item toolbarap save", "open rim_leqi_purpose_list", "item toolbarap addinvoice", "view rim_leqi_add_invoice", "close {\"orgId\": 100001}",
                "item toolbarap start", "query rim_invoice serial_no,authenticate_flag,deduction_purpose,invoice_status");
        assertTrue(output().contains("{\"serial_no\":\"R-5001\",\"authenticate_flag\":\"2\",\"deduction_purpose\":\"2\",\"invoice_status\":\"2\"}"), output());
    }

    @Test
    void leqiReplyOfAnAbnormalVoucherWritesTheRiskLevelToTheInvoice() {
        // The reply's ycpzzt 02 must be stored on R-5001 as risk_level 1.
        run(DATA, REGISTER, "open rim_leqi_test", "set service FPZTXXCX",
                "set largetextfield_tag {\"errcode\":\"0000\",\"description\":\"ok\",\"data\":{\"fpzt\":\"01\",\"fpyt\":\"1\",\"ycpzzt\":\"02\"}}",
                "item toolbarap save", "open rim_leqi_purpose_list", "item toolbarap addinvoice", "view rim_leqi_add_invoice", "close {\"orgId\": 100001}",
                "item toolbarap start", "query rim_invoice serial_no,risk_level serial_no = R-5001");
        assertTrue(output().contains("{\"serial_no\":\"R-5001\",\"risk_level\":\"1\"}"), output());
    }

    @Test
    void downloadLogsDownloadOnlyUnfinishedOnesResetAndDrillDown() {
        ListView view = gatedList("rim_down_log_list");
        view.select(7002L);
        // Log 7002 alone must be refused with the select-status message before log 7001 is
        // downloaded, reset and drilled into.
        view.itemClick("toolbarap", "down");
        assertTrue(view.getShown().toString().contains("请先选择同步状态"), view.getShown().toString());
        view.select(7001L);
        view.itemClick("toolbarap", "down");
        view.invokeOperation("reset_status");
        view.hyperLinkClick("batch_no", 7001L);
        run("query rim_down_log id,gov_status");
        // After reset, log 7001 must be at gov_status 6 and the drill-down must list
        // rim_down_account_layout rows.
        assertTrue(output().contains("{\"id\":7001,\"gov_status\":\"6\"}"), output());
        assertTrue(view.getShown().toString().contains("list rim_down_account_layout [id in"), view.getShown().toString());
    }

    @Test
    void aDownloadedLogDrillsDownToItsInvoicesWhichStayJoinedToTheirProcessedRows() {
        ListView view = gatedList("rim_down_log_list");
        // Log 7002 is applied again and reset before its download runs on the thread pool.
        run("call kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService againApply [7002]");
        view.select(7002L);
        view.invokeOperation("reset_status");
        view.select(7002L);
        view.itemClick("toolbarap", "down");
        kd.bos.threads.ThreadPools.awaitIdle(5000);
        view.hyperLinkClick("batch_no", 7002L);
        java.util.List<Object> ids = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys("rim_down_account",
                new kd.bos.orm.query.QFilter("batch_no", "=", "B-7002").and("status", "=", "1").toArray(), "id", -1);
        // Exactly the two processed accounts (status 1) of batch B-7002 must be the ids in the
        // drill-down filter. Double-clicking one must open rim_down_input.
        assertTrue(ids.size() == 2 && view.getShown().toString().contains("list rim_down_account_layout [id in " + ids + "]"), ids + " " + view.getShown());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_down_account_list");
        ListView accounts = (ListView) FormView.create(param, null);
        accounts.rowDoubleClick(ids.get(0));
        assertTrue(accounts.getShown().toString().contains("show form rim_down_input"), accounts.getShown().toString());
    }

    @Test
    void downloadedInvoicesAreProcessedIntoTheInvoiceTable() {
        ListView view = gatedList("rim_down_account_list");
        view.rowDoubleClick(7101L);
        assertTrue(view.getShown().toString().contains("show form rim_down_input"), view.getShown().toString());
        view.select(7101L);
        // Batch handling row 7101 must set sync_status 1 and create invoice 00016001.
        view.invokeOperation("batch_handle");
        run("query rim_down_input sync_status,serial_no", "query rim_invoice invoice_no");
        assertTrue(output().contains("\"sync_status\":\"1\"") && output().contains("\"invoice_no\":\"00016001\""), output() + view.getShown());
    }

    @Test
    void downloadConfigsAreEnabledAndImportTheBureausExcelForTheirTaxpayers() {
        ListView view = gatedList("rim_down_init_list");
        view.select(6001L);
        view.itemClick("toolbarap", "enable");
        // Enable is clicked twice. The second click, on a config already enabled, must show the
        // disabled-data message.
        view.itemClick("toolbarap", "enable");
        run("file examples/deduction-ready-tax.xlsx /upload/tax.xlsx");
        ((Toolbar) view.getControl("toolbarap")).upload("import", new Object[]{"/upload/tax.xlsx"});
        view.answer("show_result", MessageBoxResult.Yes, null);
        run("query rim_down_init usestate", "query rim_down_input invoice_no,org,sync_status");
        assertTrue(output().contains("{\"usestate\":true}") && view.getShown().toString().contains("请先选择已禁用的数据"), output() + view.getShown());
        // Only 00017001 is imported, for org 100000 with sync_status 2. 00017002 must not appear.
        assertTrue(output().contains("{\"invoice_no\":\"00017001\",\"org\":100000,\"sync_status\":\"2\"}") && !output().contains("00017002"), output());
        assertTrue(view.getShown().toString().contains("导入发票文件成功1条") && view.getShown().toString().contains("list rim_down_account_layout [batch_no in"),
                view.getShown().toString());
    }

    @Test
    void anEnabledDownloadConfigAppliesMonthByMonthFromItsStart() {
        // The start date is 40 days before today, so the saved config spans more than one month.
        String begin = kd.imc.rim.common.utils.DateUtils.format(kd.imc.rim.common.utils.DateUtils.addDay(new java.util.Date(), -40));
        run(DATA, REGISTER, "open rim_down_init", "print", "open rim_down_init {\"pkId\": 6001}", "set usestate true", "set output_download 1", "set invoice_type 4",
                "set begin " + begin, "op save", "query rim_down_apply_log start_date,status");
        // The apply log batch number must be "FPYDW", today's yyyyMMdd and "001", and its
        // start_date must equal the chosen begin date with status 1.
        assertTrue(output().contains("FPYDW" + kd.imc.rim.common.utils.DateUtils.format(new java.util.Date(), "yyyyMMdd") + "001"), output());
        assertTrue(output().contains("{\"start_date\":\"" + begin + " 00:00:00\",\"status\":\"1\"}"), output());
    }
}
