/*
 * Covers hyperlinks clicked in the invoice list, the expense list, the rim_invoice_debinding page,
 * an abnormal sign-in page built directly, and the deduction login toolbar items, all driven
 * through the same run commands from HostTestSupport. The deduction login items take their input
 * from values placed in the page cache by "cache" commands, keyed deduct_tax_no and mapped by tax
 * number. The value helper reads one stored field back by any key, so each test can check the
 * status columns the operations write in rim_invoice, rim_select_log, rim_down_log and the log
 * tables.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

/**
 * Hyperlinks, expense links, unbinding, the abnormal sign-in list and the deduction login operations (QRY-23..38).
 */
class QueryLinkJobsTest extends HostTestSupport {

    private static final String POOL = "open rim_invoice_list {\"querytype\": \"ticket_pool\", \"invoicetype\": \"0\"}";
    private static final String DEDUCTION = "open rim_invoice_list {\"querytype\": \"deduction\", \"invoicetype\": \"0\"}";
    /**
     * The taxpayer number the cached deduction inputs are keyed by; it must be the one the fixture
     * registers, unlike the second number used in the batch test.
     */
    private static final String TAX_NO = "91440300MA5D000001";

    private void data() {
        run("load examples/query.json", "outside examples/query-outside.json");
    }

    /**
     * Queries the first row of the entity whose key equals value and returns that one field as a
     * string, so numeric and text statuses are compared the same way.
     */
    private static String value(String entity, String field, String key, Object value) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter(key, "=", value).toArray()).getString(field);
    }

    @Test
    void invoiceAuditAndVoucherLinksOpenTheirViews() {
        data();
        // Three links in turn: invoice_no on 5001 opens the collect edit form, audit_result shows
        // the audit message, and vouch_no on 5003 opens the voucher list.
        run(POOL, "link billlistap invoice_no 5001", "link billlistap audit_result 5001", "link billlistap vouch_no 5003");
        assertTrue(output().contains("show form rim_inv_collect_edit") && output().contains("\"invoiceNo\":\"00051001\""), output());
        assertTrue(output().contains("message: 审核通过") && output().contains("show form rim_vouch_list") && output().contains("vouch_no=记-0001"), output());
    }

    @Test
    void ledgerVoucherLinkOpensTheVoucherOrTheirList() {
        data();
        // First pass: a relation to voucher 880001 exists but no gl_voucher row does, so a tip is
        // shown. Second pass: with 880001 loaded, the single voucher opens in view mode. Third
        // pass: a second relation and voucher make two, so a gl_voucher list filtered on both ids
        // opens instead.
        run("load {\"rim_vouch_relation\": [{\"billid\": \"Q-5001\", \"vouchid\": \"880001\", \"resource\": \"0\"}]}", POOL,
                "link billlistap vouch_no 5001", "load {\"gl_voucher\": [{\"id\": 880001}]}", "link billlistap vouch_no 5001",
                "load {\"gl_voucher\": [{\"id\": 880002}], \"rim_vouch_relation\": [{\"billid\": \"Q-5001\", \"vouchid\": \"880002\", \"resource\": \"0\"}]}",
                "link billlistap vouch_no 5001");
        assertTrue(output().contains("tip: 没有凭证单信息") && output().contains("show form gl_voucher (MainNewTabPage) {} pk 880001 VIEW")
                && output().contains("list gl_voucher [id in [880001, 880002]]"), output());
    }

    @Test
    void expenseLinkListsTheBillsAndOpensTheBillReadOnly() {
        data();
        // The expense_num link opens the expense list, and the link on its first entry row opens
        // the detail page, which embeds the reimbursement bill with pk 9001 in view mode.
        run(POOL, "link billlistap expense_num 5003", "view rim_expense_list", "link entryentity expense_num 0");
        assertTrue(output().contains("show form rim_expense_detail") && output().contains("show form er_dailyreimbursebill (InContainer in flexpanelap) {appId=exp}")
                && output().contains("pk 9001 VIEW"), output());
    }

    @Test
    void manualExpenseLinkIsDeletedFromTheExpenseList() {
        data();
        // Binds BX-2 manually, follows its link, then deletes the entry after a Yes answer. The
        // relation row must be gone and 5001 back to expense_status "1".
        run(POOL, "select 5001", "item toolbarap add_expense", "view rim_add_expense", "set expense_num BX-2", "click btnok",
                "view rim_invoice_list", "link billlistap expense_num 5001", "view rim_expense_list",
                "select entryentity 0", "op delete", "answer deleteCallBack Yes");
        assertTrue(!QueryServiceHelper.exists("rim_expense_relation", new QFilter("expense_num", "=", "BX-2").toArray()));
        assertEquals("1", value("rim_invoice", "expense_status", "id", 5001L));
    }

    @Test
    void unbindingRemovesTheLinkLogsItAndPreviewsTheInvoice() {
        data();
        // Queries by invoice type and expense number, previews the first row, then unbinds it.
        // This removes the relation for Q-5003 and logs operate_type "delete".
        run("open rim_invoice_debinding", "set invoice_type 961634333825754112", "set expense_num_tag BX-9001", "item toolbarap query",
                "link entryentity2 view_invoice2 0", "select entryentity2 0", "item toolbarap unbunding", "answer bar_save Yes");
        assertTrue(output().contains("show form rim_inv_collect_edit") && output().contains("\"serialNo\":\"Q-5003\""), output());
        assertTrue(!QueryServiceHelper.exists("rim_expense_relation", new QFilter("serial_no", "=", "Q-5003").toArray()));
        assertEquals("delete", value("rim_expense_status_log", "operate_type", "serial_no", "Q-5003"));
    }

    @Test
    void unbindingFindsAnInvoiceOfEachTypeByTheFieldsItsPageShows() {
        data();
        // Adds four invoice types and six invoices with their per-type detail rows. TT-2 shares
        // TT-1's type and date but differs in train number, sequence and passenger, so the search
        // fields must narrow the result to one row.
        run("load {\"bd_invoicetype\": [{\"id\": 961640926684439552}, {\"id\": 961644108978311168}, {\"id\": 961644263446138880}, {\"id\": 961644583471538176}],"
                + " \"rim_invoice\": [" + invoice("TT-1", 961641064953820160L) + ", " + invoice("TT-2", 961641064953820160L) + ", " + invoice("TA-1", 961640926684439552L)
                + ", " + invoice("TR-1", 961644108978311168L) + ", " + invoice("TP-1", 961644263446138880L) + ", " + invoice("TF-1", 961644583471538176L) + "],"
                + " \"rim_inv_train\": [{\"serial_no\": \"TT-1\", \"train_num\": \"G1234\", \"sequence_no\": \"S-1\", \"passenger_name\": \"张三\", \"invoice_date\": \"2026-01-05\"},"
                + " {\"serial_no\": \"TT-2\", \"train_num\": \"G1235\", \"sequence_no\": \"S-2\", \"passenger_name\": \"李四\", \"invoice_date\": \"2026-01-05\"},"
                + " {\"serial_no\": \"TF-1\", \"number\": \"R-1\"}],"
                + " \"rim_inv_air\": [{\"serial_no\": \"TA-1\", \"eticket_no\": \"7812345678901\", \"print_num\": \"12345678\", \"customer_name\": \"王五\", \"invoice_date\": \"2026-01-06\"}],"
                + " \"rim_inv_road\": [{\"serial_no\": \"TR-1\", \"invoice_no\": \"17000001\", \"invoice_date\": \"2026-01-07\", \"exit\": \"广州北\"}],"
                + " \"rim_inv_tax_proof\": [{\"serial_no\": \"TP-1\", \"tax_paid_proof_no\": \"330001\"}]}");
        // Layout of each row: index 0 is the invoice type id, 1 the expected serial number, 2 the
        // expected passenger_name2 (empty for types without one), and index 3 onward are "field
        // value" pairs typed into the page.
        String[][] searches = {
            {"961641064953820160", "TT-1", "张三", "passenger_name 张三", "train_num G1234", "sequence_no S-1", "invoice_date4 2026-01-05"},
            {"961640926684439552", "TA-1", "王五", "passenger_name 王五", "eticket_no 7812345678901", "print_num 12345678", "invoice_date3 2026-01-06"},
            {"961644108978311168", "TR-1", "", "invoice_no 17000001", "invoice_date 2026-01-07", "exit 广州北"},
            {"961644263446138880", "TP-1", "", "tax_paid_proof_no 330001"},
            {"961644583471538176", "TF-1", "", "number R-1"}};
        for (String[] search : searches) {
            run("open rim_invoice_debinding", "set invoice_type " + search[0]);
            for (int i = 3; i < search.length; i++) {
                run("set " + search[i]);
            }
            run("item toolbarap query");
            // host is inherited from HostTestSupport, and current() is the page the last command
            // left open, so the model read is the debinding page just queried.
            FormView page = host.current();
            assertEquals(1, page.getModel().getEntryRowCount("entryentity2"), search[1] + output());
            assertEquals(search[1], page.getModel().getValue("serial_no2", 0));
            assertEquals(search[2], page.getModel().getValue("passenger_name2", 0));
        }
    }

    private static String invoice(String serialNo, long type) {
        // Builds a minimal invoice row with delete "1", org 100000 and tenant kdtest, the same
        // tenant and delete values the list filter expects in the main-page test.
        return "{\"serial_no\": \"" + serialNo + "\", \"invoice_type\": " + type + ", \"delete\": \"1\", \"org\": 100000, \"tenant_no\": \"kdtest\"}";
    }

    @Test
    void unbindingListsEachBillOfAnInvoiceFoundByItsNumberOrByBills() {
        data();
        // One invoice bound to two bills, BX-9407 and BX-9408. Searching by its code and number
        // must list both rows, with BX-9408 in row 1.
        run("load {\"rim_invoice\": [{\"serial_no\": \"DB-VAT\", \"invoice_type\": 961639304377984000, \"invoice_code\": \"4403241130\", \"invoice_no\": \"00094007\","
                + " \"delete\": \"1\", \"org\": 100000, \"tenant_no\": \"kdtest\"}], \"rim_expense_relation\": [{\"serial_no\": \"DB-VAT\", \"expense_num\": \"BX-9407\", \"status\": \"30\", \"create_time\": \"2026-01-06\"},"
                + " {\"serial_no\": \"DB-VAT\", \"expense_num\": \"BX-9408\", \"status\": \"30\", \"create_time\": \"2026-01-07\"}]}",
                "open rim_invoice_debinding", "set invoice_type 961639304377984000", "set invoice_code 4403241130", "set invoice_no 00094007", "item toolbarap query");
        FormView page = host.current();
        assertEquals(2, page.getModel().getEntryRowCount("entryentity2"), output());
        assertEquals("BX-9408", page.getModel().getValue("expense_num2", 1));
        // A comma-separated expense tag filters the rows, and BX-9999 matches nothing, so only
        // BX-9407 remains, with its status and a non-empty create time shown.
        run("set expense_num_tag BX-9407,BX-9999", "item toolbarap query");
        assertEquals(1, page.getModel().getEntryRowCount("entryentity2"), output());
        assertEquals("30", page.getModel().getValue("status2", 0));
        assertEquals("BX-9407", page.getModel().getValue("expense_num2", 0));
        assertTrue(!"".equals(page.getModel().getValue("create_time2", 0)), output());
    }

    @Test
    void abnormalSignInListBehindTheGateShowsBillsNotAllSignedAndIgnoresThem() {
        data();
        // The page is built directly, then its listener registration and afterCreateNewData are
        // raised before querying. The query must find one bill holding two invoices, of which one
        // is signed in.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_abnormal_sign_in_list");
        FormView view = FormView.create(param, null);
        IFormPlugin plugin = view.getPlugins().get(0);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        view.itemClick("toolbarap", "query");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(2, view.getModel().getValue("invoice_cnt", 0));
        assertEquals(1, view.getModel().getValue("sign_in_cnt", 0));
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.itemClick("toolbarap", "ignore");
        // Ignoring the selected bill asks for confirmation; the Yes answer logs "ignore" for
        // expense 9001 and removes the row from the grid.
        view.answer("expense_ignore", kd.bos.form.MessageBoxResult.Yes, null);
        assertEquals("ignore", value("rim_expense_status_log", "operate_type", "expense_id", "9001"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void loginCheckAndBatchSelectUseTheTaxNumbersPutByTheCaller() {
        data();
        // The cache holds two tax numbers. The first, with invoice 00051001, succeeds; the second
        // is not registered with the tax bureau, so the summary reads one success and one failure.
        run(DEDUCTION, "cache deduct_title 批量勾选",
                "cache deduct_tax_no {\"" + TAX_NO + "\": {\"taxNo\": \"" + TAX_NO + "\", \"orgId\": 100000, \"queryType\": \"deduction\", "
                        + "\"invoices\": [{\"invoiceCode\": \"4403241130\", \"invoiceNo\": \"00051001\", \"isselect\": \"1\"}]}, "
                        + "\"91440300MA5D000009\": {\"taxNo\": \"91440300MA5D000009\", \"invoices\": [{\"invoiceNo\": \"1\", \"isselect\": \"1\"}]}}",
                "item toolbarap deduct_login_select");
        assertTrue(output().contains("批量勾选：成功1条，失败1条") && output().contains("未在电子税务局登记"), output());
        assertEquals("1", value("rim_invoice", "authenticate_flag", "id", 5001L));
    }

    @Test
    void asyncResultIsFetchedForTheLog() {
        data();
        // The api call submits an async selection for invoice 00051002. The cached log id 7001
        // then tells the fetch item which result to collect, setting handle_status to "1".
        run("api kd.imc.rim.formplugin.message.fpdk.FpdkGxInvoicesPlugin {\"taxNo\": \"" + TAX_NO + "\", \"asyncFlag\": \"1\", "
                + "\"authenticateFlag\": \"1\", \"deductionPurpose\": \"1\", \"invoices\": [{\"invoiceCode\": \"4403241130\", \"invoiceNo\": \"00051002\", \"invoiceDate\": \"2026-11-25\"}]}",
                DEDUCTION, "cache deduct_tax_no {\"" + TAX_NO + "\": {\"data\": [{\"id\": 7001}]}}", "item toolbarap deduct_login_get_async_result");
        assertEquals("1", value("rim_select_log", "handle_status", "id", 7001L));
    }

    @Test
    void readySelectionIsConfirmedThenTheBatchDeductionConfirmsTheTable() {
        data();
        // The ready cache key ends with org id 100000 and lists invoice 5001. Ready-select reads
        // orgIds, then batch deduct reads taxpayer_org, leaving authenticate_flag "2" and the
        // select log with operate_type "9" at statistics_status "05".
        run(DEDUCTION, "cache ready_deduct_cache_100000 5001",
                "cache deduct_tax_no {\"" + TAX_NO + "\": {\"orgIds\": [{\"orgId\": 100000, \"orgName\": \"一部\"}]}}",
                "item toolbarap deduct_login_ready_select",
                "cache deduct_tax_no {\"" + TAX_NO + "\": {\"taxpayer_org\": 100000}}", "item toolbarap deduct_login_batch_deduct");
        assertTrue(output().contains("成功1条，失败0条"), output());
        assertEquals("2", value("rim_invoice", "authenticate_flag", "id", 5001L));
        assertEquals("05", value("rim_select_log", "statistics_status", "operate_type", "9"));
    }

    @Test
    void downloadLogInvoicesAreDownloadedAndDealt() {
        data();
        // againApply on log 7101 runs before the list opens. The cached id then points the
        // download item at that log, which ends with gov_status "2" and the downloaded input row
        // at sync_status "1".
        run("call kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService againApply [7101]", DEDUCTION,
                "cache deduct_tax_no {\"" + TAX_NO + "\": {\"data\": [{\"id\": 7101}]}}", "item toolbarap deduct_login_down_invoice");
        assertEquals("2", value("rim_down_log", "gov_status", "id", 7101L));
        assertEquals("1", value("rim_down_input", "sync_status", "invoice_no", "00051001"));
    }
}
