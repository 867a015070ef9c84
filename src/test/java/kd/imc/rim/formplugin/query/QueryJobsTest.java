/*
 * Drives the invoice list and the rim_invoice_query main page through scripted commands passed to
 * run from HostTestSupport. Each test first loads the fixture data, then opens the list in one
 * query type, selects rows by id, clicks toolbar items and fills or closes dialogs. It then checks
 * either the text returned by output() or the stored rim_invoice fields read back through
 * QueryServiceHelper. Commands act in sequence on the page state left by earlier ones, so a later
 * "select" with no open command works on the list already opened. mainPage builds the main page
 * directly for tests that inspect the page rather than the list.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.utils.DateUtils;

/**
 * The invoice query page and the toolbar operations of its list (QRY-1..22) on examples/query.json.
 */
class QueryJobsTest extends HostTestSupport {

    /**
     * Open commands for the three query types used most here, all with invoicetype "0"; other
     * types are opened inline where a test needs them.
     */
    private static final String POOL = "open rim_invoice_list {\"querytype\": \"ticket_pool\", \"invoicetype\": \"0\"}";
    private static final String DEDUCTION = "open rim_invoice_list {\"querytype\": \"deduction\", \"invoicetype\": \"0\"}";
    private static final String PERSON = "open rim_invoice_list {\"querytype\": \"person_ticket\", \"invoicetype\": \"0\"}";

    /**
     * Every test calls this first so the fixture rows (ids 5001 to 5004 and their serial numbers
     * Q-5001 and so on) exist before any page is opened.
     */
    private void data() {
        run("load examples/query.json", "outside examples/query-outside.json");
    }

    /**
     * Reads back only the comma-separated fields asked for, which may name entry subfields such as
     * mul_class.fbasedataid, so each assertion sees what the operation stored rather than the page
     * state.
     */
    private static DynamicObject invoice(long id, String fields) {
        return QueryServiceHelper.queryOne("rim_invoice", fields, new QFilter("id", "=", id).toArray());
    }

    /** The licence-gated main page rim_invoice_query built behind the gate, its opening events raised. */
    private static FormView mainPage(String queryType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_invoice_query");
        param.setCustomParam("querytype", queryType);
        FormView view = FormView.create(param, null);
        // Only the first plugin is driven, and its events are raised in form-open order:
        // initialize, then registerListener, then afterCreateNewData, which is where the embedded
        // list is expected to be shown.
        IFormPlugin plugin = view.getPlugins().get(0);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    @Test
    void mainPageBehindTheGateOpensTheListOfTheFirstTypeNode() {
        data();
        FormView view = mainPage("ticket_pool");
        String shown = view.getShown().toString();
        // The shown record must hold the bos_list embedded in data_flex for rim_invoice, filtered
        // on tenant_no kdtest and delete 1, and exactly one child view must exist.
        assertTrue(shown.contains("show form bos_list (InContainer in data_flex)") && shown.contains("list rim_invoice")
                && shown.contains("tenant_no = kdtest") && shown.contains("delete = 1"), shown);
        assertEquals(1, view.getChildren().size());
    }

    @Test
    void personTicketPageBehindTheGateTreesTheUsersTagsAndRefreshes() {
        data();
        // Tags invoice 5001 with class 11 through the person folder first, so the user has a tag
        // for the type tree to show.
        run(PERSON, "select 5001", "item toolbarap class_invoice", "view rim_chose_invoice_class", "select 11", "close");
        FormView view = mainPage("person_ticket");
        assertTrue(String.valueOf(view.getState("typetree", "nodes")).contains("差旅"), String.valueOf(view.getState("typetree", "nodes")));
        // Simulates the embedded list closing with the "refresh" action; the tree must be rebuilt
        // with the tag still present and focus back on node "0".
        view.getPlugins().get(0).closedCallBack(new ClosedCallBackEvent(view, "bos_list", "refresh"));
        assertTrue(String.valueOf(view.getState("typetree", "nodes")).contains("差旅"));
        assertEquals("0", view.getState("typetree", "focus"));
    }

    @Test
    void listShowsConfiguredColumnsMaskedAndTheToolbarOfItsQueryType() {
        data();
        run(POOL, "print");
        // The seller tax number is printed masked, keeping only its leading and trailing
        // characters, alongside the configured resource and remark columns.
        assertTrue(output().contains("saler_tax_no=91******1A, resource=电脑上传, remark=五月服务费"), output());
        assertTrue(output().contains("key=item_import") && output().contains("key=delete_invoice"), output());
        run(PERSON, "print");
        // The person list is filtered to the current user 100001 through the collect-user entry
        // and gets its own toolbar item, relay_invoice.
        assertTrue(output().contains("filter [collect_user_entry.collect_user = 100001]") && output().contains("key=relay_invoice"), output());
    }

    @Test
    void expenseInfoIsSavedForUnusedInvoicesOnly() {
        data();
        // Invoice 5003 is not in the unused state, so add_expense stops with a prompt; 5001 is
        // accepted, and saving BX-1 sets expense_status to "30" and writes a rim_expense row.
        run(POOL, "select 5003", "item toolbarap add_expense");
        assertTrue(output().contains("请选择“未用”状态的发票"), output());
        run("select 5001", "item toolbarap add_expense", "view rim_add_expense", "set expense_num BX-1", "click btnok");
        assertEquals("30", invoice(5001, "expense_status").getString("expense_status"));
        assertTrue(QueryServiceHelper.exists("rim_expense", new QFilter("expense_num", "=", "BX-1").toArray()));
    }

    @Test
    void boundBillNumberShowsInTheBlacklistRiskList() {
        data();
        // Loads a blacklist entry, binds BX-0001 to invoice 5001, runs the warning task, then
        // opens the warning list for org 100000; the printed row must carry the bound expense
        // number.
        run("load {\"rim_black_list_data\": [{\"company_name\": \"深圳供应商\", \"black_list_type\": \"1\"}]}",
                POOL, "select 5001", "item toolbarap add_expense", "view rim_add_expense", "set expense_num BX-0001", "click btnok",
                "task kd.imc.rim.formplugin.collector.InvoiceWarningTask",
                "open rim_inv_warning_list {\"warningType\": \"黑名单\", \"dataPeriod\": \"1\", \"isShowTips\": true, \"orgList\": [100000]}", "print");
        assertTrue(output().contains("invoice_no=00051001, total_amount=1130.0000000000, expense_num=BX-0001"), output());
    }

    @Test
    void voucherInfoIsSavedAsAManualVoucher() {
        data();
        // Saving voucher 记-9 on invoice 5002 stores the number and moves expense_status to "65".
        run(POOL, "select 5002", "item toolbarap add_vouch", "view rim_add_vouch", "set vouch_no 记-9", "set account_date 2026-11-30", "click btnok");
        assertEquals("记-9", invoice(5002, "vouch_no").getString("vouch_no"));
        assertEquals("65", invoice(5002, "expense_status").getString("expense_status"));
    }

    @Test
    void exportAndDownloadGiveTempFiles() {
        data();
        // Export runs with no selection, while download works on invoice 5001; both must report an
        // .xlsx temp file.
        run(POOL, "item toolbarap export", "select 5001", "item toolbarap download_invoice");
        assertTrue(output().contains(".xlsx") && output().contains("全部发票"), output());
    }

    @Test
    void theOtherExportPermissionShowsTheExportWithoutLines() {
        data();
        // Removes the existing permission rows for that permission item, so only the one loaded
        // next decides which export button the list offers.
        DeleteServiceHelper.delete("perm_user_perm", new QFilter("permitem", "=", "4730fc9f000004ae").toArray());
        run("load {\"perm_user_perm\": [{\"user\": 100001, \"app\": \"rim\", \"entity\": \"rim_invoice\", \"permitem\": \"29ROM/MNM/2K\"}]}",
                "open rim_invoice_list {\"querytype\": \"ticket_pool\", \"invoicetype\": \"961639304377984000\"}", "print");
        assertTrue(output().contains("{key=export_head, name=不含明细导出, operationKey=export_head"), output());
    }

    @Test
    void changeOrgAndDeleteWorkOnTheSelection() {
        data();
        // Both change_org and change_taxorg pick org 100002 from the F7 list. The invoice org
        // changes, and so do org and tax_org on the rim_inv_special row with serial Q-5001, with
        // the current user 100001 recorded as modifier.
        run(POOL, "select 5001", "item toolbarap change_org", "view bos_listf7", "select 100002", "close",
                "select 5001", "item toolbarap change_taxorg", "view bos_listf7", "select 100002", "close");
        assertEquals(100002L, invoice(5001, "org").getLong("org"));
        DynamicObject type = QueryServiceHelper.queryOne("rim_inv_special", "org,tax_org,modifier", new QFilter("serial_no", "=", "Q-5001").toArray());
        assertEquals(100002L, type.getLong("org"));
        assertEquals(100002L, type.getLong("tax_org"));
        assertEquals(100001L, type.getLong("modifier"));
        // delete_invoice with nothing selected leaves delete at "1"; once 5004 is selected and the
        // confirmation is answered Yes, it becomes "2".
        run("view rim_invoice_list", "item toolbarap delete_invoice");
        assertEquals("1", invoice(5004, "delete").getString("delete"));
        run("select 5004", "item toolbarap delete_invoice", "answer delete_invoice Yes");
        assertEquals("2", invoice(5004, "delete").getString("delete"));
    }

    @Test
    void importVerifiesTheUploadedRowsNotInThePoolAndOffersTheTemplate() {
        data();
        // Copies the example workbook to the upload path before the upload command reads it. After
        // the import, row 00051005 must have check_status "1", and row 00059999 must not have been
        // added.
        run(POOL, "item toolbarap download_template", "file examples/query-import.xlsx /rim/up/i.xlsx",
                "upload toolbarap import_invoice /rim/up/i.xlsx");
        assertTrue(output().contains("全票池引入模板.xlsx") && output().contains("发票正在引入中"), output());
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status", new QFilter("invoice_no", "=", "00051005").toArray()).getString("check_status"));
        assertTrue(!QueryServiceHelper.exists("rim_invoice", new QFilter("invoice_no", "=", "00059999").toArray()));
    }

    @Test
    void signDetailsAndTagWorkOnTheSelectedInvoices() {
        data();
        run(POOL, "select 5001 5002", "item toolbarap invoice_sign", "item toolbarap invoice_detail",
                "select 5001", "item toolbarap invoice_tag", "view rim_edit_tag", "set tag 核对", "item toolbarap bar_save");
        // Signing two selected invoices sends invoiceCount 2, and the details call groups both
        // serial numbers under their invoice type id.
        assertTrue(output().contains("\"invoiceCount\":2") && output().contains("serialNoMapStr={961639304377984000:[\"Q-5001\",\"Q-5002\"]}"), output());
        assertEquals("核对", invoice(5001, "tag").getString("tag"));
    }

    @Test
    void closingTheTagDialogKeepsTheMark() {
        data();
        // The second tag click raises a question that is answered Yes, and the dialog is then
        // closed without saving; the tag saved the first time must remain.
        run(POOL, "select 5001", "item toolbarap invoice_tag", "view rim_edit_tag", "set tag 核对", "item toolbarap bar_save",
                "select 5001", "item toolbarap invoice_tag", "answer invoice_tag Yes", "view rim_edit_tag", "close");
        assertEquals("核对", invoice(5001, "tag").getString("tag"));
    }

    @Test
    void transportDeductionUsesTheChosenPeriodAndUndoes() {
        data();
        run("open rim_invoice_list {\"querytype\": \"taxdeduction\", \"invoicetype\": \"0\"}", "select 5003",
                "item toolbarap deduction_tax", "view rim_select_tax_period", "close \"2026-12-01\"");
        assertEquals(DateUtils.stringToDate("2026-12-01"), invoice(5003, "tax_period").getDate("tax_period"));
        run("select 5003", "item toolbarap undeduction_tax", "answer undeduction_tax Yes");
        assertEquals("0", invoice(5003, "transport_deduction").getString("transport_deduction"));
    }

    @Test
    void deductionSelectGoesThroughTheBureauAndRefusesWrongStates() {
        data();
        // deduction_select with no selection asks for one, and deduction_unselect on 5001 is
        // refused with its invoice number, since 5001 is not yet selected.
        run(DEDUCTION, "item toolbarap deduction_select", "select 5001", "item toolbarap deduction_unselect");
        assertTrue(output().contains("请先选择发票") && output().contains("00051001"), output());
        // A valid select goes through the bureau call, sets authenticate_flag to "1" and reports
        // one success and no failures.
        run("select 5001", "item toolbarap deduction_select");
        assertEquals("1", invoice(5001, "authenticate_flag").getString("authenticate_flag"));
        assertTrue(output().contains("抵扣勾选：成功1条，失败0条"), output());
    }

    @Test
    void notDeductSelectionStoresPurposeTwoWithTheExcelRowsReason() {
        data();
        // The row picked in the list and the row from the excel_select callback both get
        // deduction_purpose "2". Only the callback row carries undeductReason "1", which lands in
        // not_deductible_type.
        run("open rim_invoice_list {\"querytype\": \"undeduction\", \"invoicetype\": \"0\"}", "select 5001", "item toolbarap deduction_select",
                "callback excel_select {\"invoices\": [{\"serial_no\": \"Q-5002\", \"operateType\": \"deduction_select\", \"undeductReason\": \"1\"}]}");
        assertTrue(output().contains("不抵扣勾选：成功1条，失败0条"), output());
        assertEquals("2", invoice(5001, "deduction_purpose").getString("deduction_purpose"));
        DynamicObject excelRow = invoice(5002, "deduction_purpose,not_deductible_type");
        assertEquals("2", excelRow.getString("deduction_purpose"));
        assertEquals("1", excelRow.getString("not_deductible_type"));
    }

    @Test
    void excelSelectionOpensTheEditedRowsAndSelectsThem() {
        data();
        // The upload opens rim_deduct_edit with the workbook rows; closing it with a returned row
        // for Q-5002 selects that invoice.
        run(DEDUCTION, "file examples/query-select.xlsx /rim/up/s.xlsx", "upload toolbarap excel_select /rim/up/s.xlsx");
        assertTrue(output().contains("show form rim_deduct_edit") && output().contains("\"invoice_no\":\"00051002\""), output());
        run("view rim_deduct_edit", "close {\"invoices\": [{\"serial_no\": \"Q-5002\", \"operateType\": \"deduction_select\"}]}");
        assertEquals("1", invoice(5002, "authenticate_flag").getString("authenticate_flag"));
    }

    @Test
    void exportTemplateIsSavedForTheUser() {
        data();
        // The export config dialog returns the chosen fields when it closes. They are saved per
        // user under list key ticket_pool_export.
        run(POOL, "item toolbarap export_config", "view rim_export_config", "close [{\"fieldKey\": \"buyer_name\"}]");
        DynamicObject config = QueryServiceHelper.queryOne("rim_list_config", "config",
                new QFilter("list_key", "=", "ticket_pool_export").and("user", "=", 100001L).toArray());
        assertTrue(config.getString("config").contains("buyer_name"));
    }

    @Test
    void personFolderCollectsTagsRelaysChecksAndRemoves() {
        data();
        // In order, the collect callback adds 5003 to the folder, class 11 is put on 5003, 5001 is
        // relayed to user 100002, and the check on 5002 opens the personal-ticket check form.
        run(PERSON, "item toolbarap collect_invoice", "callback collect_invoice {\"invoiceData\": [{\"id\": 5003}]}",
                "select 5003", "item toolbarap class_invoice", "view rim_chose_invoice_class", "select 11", "close",
                "select 5001", "item toolbarap relay_invoice", "view bos_listf7", "select 100002", "close",
                "select 5002", "item toolbarap invoice_check");
        assertEquals(11L, invoice(5003, "mul_class.fbasedataid").getLong("mul_class.fbasedataid"));
        assertEquals(100002L, invoice(5001, "collect_user_entry.collect_user").getLong("collect_user_entry.collect_user"));
        assertTrue(output().contains("show form rim_personticket_check") && output().contains("\"invoiceNo\":\"00051002\""), output());
        // Removing 5003 from the folder after a Yes answer must leave no collect user on it, read
        // back as 0.
        run("select 5003", "item toolbarap delete_person_invoice", "answer delete_person_invoice Yes");
        assertEquals(0L, invoice(5003, "collect_user_entry.collect_user").getLong("collect_user_entry.collect_user"));
    }

    @Test
    void closeAndRefreshReturnToTheMainPage() {
        data();
        run(PERSON, "item toolbarap refresh", POOL, "item toolbarap refresh", "item toolbarap close");
        // Splitting into two pieces means the refresh line appears once in the output text, with
        // more text such as the close line after it.
        assertEquals(2, output().split("return to parent: refresh").length, output());
        assertTrue(output().contains("return to parent: close"), output());
    }

    @Test
    void tagsKeepSystemLabelsOnceAndReportOnlyThoseNotChosen() {
        data();
        // Step by step: choosing tags 10 and 11 gives two rows; reopening and keeping only 10
        // drops 11 with no refusal; keeping only 11 then adds 11 back, while 10 is refused and
        // kept, so the count is two again.
        run(PERSON, "select 5003", "item toolbarap class_invoice", "view rim_chose_invoice_class", "select 10 11", "close");
        assertEquals(2, QueryServiceHelper.query("rim_invoice", "mul_class.fbasedataid", new QFilter("id", "=", 5003L).toArray()).size());
        run("link billlistap mul_class_name 5003", "view rim_chose_invoice_class", "select 10", "close");
        assertTrue(output().contains("success: 操作成功") && !output().contains("[其他]不可取消"), output());
        run("link billlistap mul_class_name 5003", "view rim_chose_invoice_class", "select 11", "close");
        assertTrue(output().contains("[其他]不可取消"), output());
        assertEquals(2, QueryServiceHelper.query("rim_invoice", "mul_class.fbasedataid", new QFilter("id", "=", 5003L).toArray()).size());
    }
}
