/*
 * Drives the invoice folders, attachment list and editor, bill-attachment removal, the invoice and
 * attachment viewers and the test console through the host's command scripts. Each test passes
 * commands to run in order, then checks the accumulated output text or queries the store through
 * QueryServiceHelper. A later run call in the same test continues the same host session, so
 * selections and open forms carry over. Most tests start from the shared fixture in DATA and add
 * their own rows with inline load commands.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

/**
 * Folders, attachment and image viewers, console (FPZ-27..32, FPZ-34) through the host, on examples/fpzs-folders.json.
 */
class FpzsFoldersJobsTest extends HostTestSupport {

    /**
     * Fixture shared by most tests; tests that omit it work only on rows they load themselves.
     */
    private static final String DATA = "load examples/fpzs-folders.json";
    /**
     * Opens the company-invoice list in its personal mode; reused by the first test and by the
     * final rules test.
     */
    private static final String PERSON = "open rim_fpzs_company_invoice {\"listType\": \"operate_person_invoice\", \"isPerson\": \"1\"}";
    /**
     * Bill parameters shared by the attachment-removal form and the viewer; the fixture's expense
     * relations link invoices to this bill under resource fpzs.
     */
    private static final String BILL = "{\"billId\": \"B-7001\", \"entityId\": \"er_dailyreimbursebill\", \"resource\": \"fpzs\"}";

    /**
     * Turns the filter into the array form that QueryServiceHelper.exists takes, so each assertion
     * can build its filter with chained and calls.
     */
    private static boolean exists(String entity, QFilter filter) {
        return QueryServiceHelper.exists(entity, filter.toArray());
    }

    @Test
    void personalFolderFiltersDeletesAndImports() {
        // The donothing operation raises the bardelete confirmation that removes invoice 4001.
        // After that, selecting 4002 and pressing baritemap1 hands the selection back to the
        // caller.
        run(DATA, PERSON, "set status 0", "print", "select 4001", "op donothing", "answer bardelete Yes", "select 4002", "item toolbarap baritemap1");
        String out = output();
        // Print runs after status is set to 0, so the printed rows must start with 40010001 and
        // leave out 40020002.
        assertTrue(out.contains("rows=[{invoice_no=40010001,") && !out.contains("invoice_no=40020002"), out);
        // The check joins the invoice with collector 100001's entry: a delete here only needs that
        // user's relation to disappear.
        assertFalse(exists("rim_invoice", new QFilter("id", "=", 4001L).and("collect_user_entry.collect_user", "=", 100001L)));
        assertTrue(out.contains("return to parent: {invoiceIds=[4002], isPerson=1}"), out);
    }

    @Test
    void personalFolderOfTheOperateUserDeletesThatUsersRelation() {
        // Invoice 4005 has two collectors, and the list opens for operate user 100002, so the
        // delete should touch only that user's entry.
        run(DATA, "load {\"rim_invoice\": [{\"id\": 4005, \"serial_no\": \"F-4005\", \"delete\": \"1\", \"createtime\": \"today\", "
                + "\"collect_user_entry\": [{\"collect_user\": 100001}, {\"collect_user\": 100002}]}]}",
                "open rim_fpzs_company_invoice {\"listType\": \"operate_person_invoice\", \"isPerson\": \"1\", \"operate_user_id\": 100002}",
                "select 4005", "op donothing", "answer bardelete Yes");
        assertFalse(exists("rim_invoice", new QFilter("id", "=", 4005L).and("collect_user_entry.collect_user", "=", 100002L)));
        assertTrue(exists("rim_invoice", new QFilter("id", "=", 4005L).and("collect_user_entry.collect_user", "=", 100001L)));
    }

    @Test
    void attachmentFolderDeletesAndImports() {
        // the delete only asks: No keeps the attachment, Yes removes it with its relations
        run(DATA, "open rim_fpzs_attach_list {}", "select 5003", "op delete", "answer delete No");
        assertTrue(exists("rim_attach", new QFilter("id", "=", 5003L)));
        // No new select is needed, because 5003 stays selected from the earlier run call.
        // Importing 5001 and 5002 then closes the list.
        run("op delete", "answer delete Yes", "select 5001 5002", "op import");
        assertFalse(exists("rim_attach", new QFilter("id", "=", 5003L)));
        assertFalse(exists("rim_attach_relation", new QFilter("attach_id", "=", 5003L)));
        assertTrue(output().contains("[rim_fpzs_attach_list] closed"), output());
    }

    @Test
    void attachmentIsEditedAndSavedAndSalesListIsReadOnly() {
        // The first form edits 5001: download opens its URL, then the remark is set and submitted.
        // The print comes from the second form, opened for 5002.
        run(DATA, "open rim_fpzs_attach_edit {\"attachid\": 5001}", "click download", "set attach_remark 已核对", "click submitbutton",
                "open rim_fpzs_attach_edit {\"attachid\": 5002}", "print");
        assertTrue(exists("rim_attach", new QFilter("id", "=", 5001L).and("remark", "=", "已核对")));
        // The hidden submit button is printed for attachment 5002's form, which is what makes that
        // attachment read-only.
        assertTrue(output().contains("open url /kdtest/rim/attach/trip.pdf") && output().contains("[submitbutton] {visible=false}"), output());
    }

    @Test
    void billAttachmentsAreRemovedOnSubmit() {
        // row 1 is the sales list of the bill's invoice F-4002 (relation type 3)
        run(DATA, "open rim_fpzs_attach_delete " + BILL, "item toolbarap_attach del_attach", "select entry_attach 0 1",
                "item toolbarap_attach del_attach", "answer delMulti Yes", "click submitbutton");
        assertTrue(output().contains("tip: 请先选择需要删除的附件。") && output().contains("return to parent: {optType=submit}"), output());
        // The two selected rows are attachments 5003 and 5002; only their relations go, and 5001
        // stays linked.
        assertFalse(exists("rim_attach_relation", new QFilter("attach_id", "in", new Long[] {5003L, 5002L})));
        assertTrue(exists("rim_attach_relation", new QFilter("attach_id", "=", 5001L)));
    }

    @Test
    void viewerBuildsMenusAndGeneratesTheInvoiceImage() {
        // Clicking the F-4002 panel selects that invoice, so the image is generated for it and its
        // file row gains a non-empty snapshot_url.
        run(DATA, "open rim_view_invoice " + BILL, "print", "click typeflexpanel1_1_1001F-4002", "click create_image_file_v");
        // Menu captions carry counts: two domestic invoices and two attachments for the bill.
        assertTrue(output().contains("name=国内发票(2张)") && output().contains("name=附件(2张)"), output());
        assertTrue(exists("rim_invoice_file", new QFilter("serial_no", "=", "F-4002").and("snapshot_url", "!=", "")));
    }

    @Test
    void viewerTotalsTheBillsInvoicesAboveAThousand() {
        run(DATA, "load {\"rim_invoice\": [{\"id\": 4004, \"serial_no\": \"F-4004\", \"invoice_type\": 961634333825754112, \"total_amount\": 1942, "
                + "\"total_tax_amount\": 242, \"org\": 100000}], \"rim_expense_relation\": [{\"expense_id\": \"B-7001\", \"entityid\": "
                + "\"er_dailyreimbursebill\", \"resource\": \"fpzs\", \"serial_no\": \"F-4004\"}]}", "open rim_view_invoice " + BILL, "print");
        // The added invoice contributes 1942 and 242, so the bill's fixture invoices must account
        // for 636 of the 2578 total and 36 of the 278 tax.
        assertTrue(output().contains("invoice_total_amount = 2578") && output().contains("total_tax_amount = 278"), output());
    }

    @Test
    void viewerOfSeveralBillsStepsFromTheFirstBillIntoTheNext() {
        // B-7002 is linked to F-4003 only. After the attachment panel is clicked, "next" steps
        // past B-7001's last image into B-7002's invoice.
        run(DATA, "load {\"rim_expense_relation\": [{\"expense_id\": \"B-7002\", \"entityid\": \"er_dailyreimbursebill\", \"resource\": \"fpzs\", "
                + "\"serial_no\": \"F-4003\"}]}", "open rim_view_invoice {\"expenseIdList\": [{\"expenseId\": \"B-7001\"}, {\"expenseId\": \"B-7002\"}], "
                + "\"entityId\": \"er_dailyreimbursebill\", \"resource\": \"fpzs\"}", "click typeflexpanel1_1_10015003",
                "custom invoice_customcontrolap imageIndex {\"type\":\"next\"}");
        // l_value_2 shows the invoice number of the invoice reached by the step.
        assertEquals("40030003", host.current().getState("l_value_2", "text"));
    }

    @Test
    void viewerByEventCodeTakesTheBillAndItsResource() {
        // E-0 is never cached, so it yields the error. E-1 is put under the rim_event_code: key
        // with resource other before the viewer is opened.
        run(DATA, "open rim_view_invoice {\"eventCode\": \"E-0\"}",
                "call kd.imc.rim.common.utils.CacheHelper put [\"rim_event_code:E-1\", \"{\\\"billId\\\": \\\"B-7001\\\", \\\"resource\\\": \\\"other\\\"}\"]",
                "open rim_view_invoice {\"eventCode\": \"E-1\"}", "print");
        assertTrue(output().contains("error: eventCode已失效"), output());
        // the bill's invoices were linked under resource fpzs: none of them is shown for another resource
        assertFalse(output().contains("国内发票"), output());
    }

    @Test
    void invoiceAttachmentsShowTheSalesListFirst() {
        // The sales list (category 14) is given second but must be listed first. Selecting row 1
        // moves to the trip document, which is why both paths appear.
        run(DATA, "open rim_view_attach {\"attachArray\": [{\"attachName\": \"行程单\", \"attachCategory\": 10, \"fileType\": \"1\", "
                + "\"localUrl\": \"/kdtest/rim/attach/trip.pdf\"}, {\"attachName\": \"销货清单\", \"attachCategory\": 14, \"fileType\": \"2\", "
                + "\"localUrl\": \"/kdtest/rim/attach/list.jpg\"}]}", "print", "row entryentity 1", "print");
        String out = output();
        assertTrue(out.indexOf("attach_name=销货清单") < out.indexOf("attach_name=行程单"), out);
        assertTrue(out.contains("path=/kdtest/rim/attach/list.jpg") && out.contains("path=/kdtest/rim/attach/trip.pdf"), out);
    }

    @Test
    void consoleRunsItsItemsAgainstTheStoreAndTheStandIns() {
        // The invoice log holds one row 200 days old and one from today; the schedule method runs
        // ClearJob against it. The file command copies the sample PDF to the path that the upload
        // item then reads.
        run(DATA, "outside examples/outside.json",
                "load {\"rim_invoice_log\": [{\"bill_id\": \"B-1\", \"create_time\": \"today-200\"}, {\"bill_id\": \"B-2\", \"create_time\": \"today\"}]}",
                "open rim_fpzs_test {}", "set expenseid B-7001", "set method schedule", "set param kd.imc.rim.schedule.invoicehisdata.ClearJob",
                "item toolbarap operate", "item toolbarap send_bds", "item toolbarap query",
                "file examples/recognition-invoice.pdf /kdtest/rim/test/i.pdf", "upload toolbarap upload /kdtest/rim/test/i.pdf");
        // Only one log row survives the clear job, the one created today.
        assertEquals(1, QueryServiceHelper.query("rim_invoice_log", "bill_id", null).size());
        String out = output();
        assertTrue(out.contains("[imc.bds] received bill B-7001") && out.contains("message: {\"errcode\":\"0000\",\"data\":["), out);
        assertTrue(out.contains("\"invoiceNo\":\"12345678\"") && out.contains("\"imageUrl\":\"/kdtest/rim/snapshot/"), out);
    }

    @Test
    void consoleQueriesOnlyAnEntityTheUserMayQuery() {
        // The qd method takes a JSON with table t, select fields s and filters f. The same query
        // form is refused for rim_invoice.
        run(DATA, "open rim_fpzs_test {}", "set method qd", "set param {\"t\":\"rim_attach\",\"s\":\"id,attach_name\",\"f\":[]}", "item toolbarap operate",
                "set param {\"t\":\"rim_invoice\",\"s\":\"id,invoice_no\",\"f\":[]}", "item toolbarap operate");
        String out = output();
        assertTrue(out.contains("\"attach_name\":") && out.contains("tip: 没有查询权限") && !out.contains("\"invoice_no\":"), out);
    }

    @Test
    void consoleQueuesPdfDownloadsOfTheSerialNumbers() {
        // No fixture is loaded, so every queued row comes from this call.
        run("open rim_fpzs_test {}", "set method createPdfUrl", "set param {\"serialNos\":\"CS-1,CS-2\",\"invoiceType\":\"4\",\"downType\":\"pdf\"}",
                "item toolbarap operate");
        // One pending row per serial number in the comma list, with invoiceType stored as
        // attachment_name and downType as down_type: 2 rows.
        assertEquals(2, QueryServiceHelper.query("rim_invoice_file_aws", "serial_no", new QFilter("status", "=", "0").and("attachment_name", "=", "4")
                .and("down_type", "=", "pdf").and("serial_no", "in", new String[] {"CS-1", "CS-2"}).toArray()).size());
    }

    @Test
    void consoleAddsTheEnterprisesOfAuthType4ToTheGdTaxNumbers() {
        // Of the two enterprises, only the one with authtype 4 may become a config_key.
        run("load {\"bdm_enterprise_baseinfo\": [{\"number\": \"91330100GD0000001A\", \"authtype\": \"4\"}, {\"number\": \"91330100GD0000002B\", "
                + "\"authtype\": \"1\"}]}", "open rim_fpzs_test {}", "set method gdTaxNoConfig", "set param {\"initData\":\"1\"}", "item toolbarap operate");
        assertEquals("[91330100GD0000001A]", QueryServiceHelper.query("invsm_param_configuration", "config_key",
                new QFilter("config_type", "=", "rim_gd_taxno").toArray()).stream().map(r -> r.getString("config_key")).collect(Collectors.toList()).toString());
    }

    @Test
    void consoleSetsTheCompanySealThatTheInvoiceFileShows(@TempDir Path dir) throws IOException {
        // Each invoice file is an XML whose CompanySeal element carries the seal flag; the serial
        // list is one serial number per line.
        Files.write(dir.resolve("s1.xml"), "<Invoice><InvoiceNumber>81000001</InvoiceNumber><CompanySeal>1</CompanySeal></Invoice>".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("s2.xml"), "<Invoice><InvoiceNumber>81000002</InvoiceNumber><CompanySeal>0</CompanySeal></Invoice>".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("serials.txt"), "SEAL-1\nSEAL-2\n".getBytes(StandardCharsets.UTF_8));
        // Both invoices start with company_seal 0 and point at their XML files, which the file
        // commands place at those image_url paths.
        run("outside examples/outside.json", "load {\"rim_invoice\": [{\"serial_no\": \"SEAL-1\", \"company_seal\": \"0\"}, {\"serial_no\": \"SEAL-2\", "
                + "\"company_seal\": \"0\"}], \"rim_invoice_file\": [{\"serial_no\": \"SEAL-1\", \"image_url\": \"/kdtest/rim/seal/s1.xml\"}, "
                + "{\"serial_no\": \"SEAL-2\", \"image_url\": \"/kdtest/rim/seal/s2.xml\"}]}",
                "file " + dir.resolve("s1.xml") + " /kdtest/rim/seal/s1.xml", "file " + dir.resolve("s2.xml") + " /kdtest/rim/seal/s2.xml",
                "file " + dir.resolve("serials.txt") + " /kdtest/rim/seal/serials.txt",
                "open rim_fpzs_test {}", "set method updateCompanySeal", "set param /kdtest/rim/seal/serials.txt", "item toolbarap operate");
        // SEAL-1's XML says 1, so its flag changes; SEAL-2's says 0, so it stays 0.
        assertTrue(exists("rim_invoice", new QFilter("serial_no", "=", "SEAL-1").and("company_seal", "=", "1")));
        assertTrue(exists("rim_invoice", new QFilter("serial_no", "=", "SEAL-2").and("company_seal", "=", "0")));
    }

    @Test
    void consoleSocketSendsTheFirstCompanyRowAddedInTheGrid() {
        // The trailing 0 addresses grid row 0. The socket item sends that row's tax number and
        // company name to the socket channel keyed by the tax number.
        run("open rim_fpzs_test {}", "set tax_no 91330100SOCKET001A 0", "set company_name 杭州样例科技有限公司 0", "item toolbarap socket");
        assertTrue(output().contains("[websocket 91330100SOCKET001A] 杭州样例科技有限公司")
                && output().contains("message: 91330100SOCKET001A  杭州样例科技有限公司"), output());
    }

    @Test
    void companyFolderListsAnInvoiceCollectedForTheOrg() {
        // the manual entry's save records the org it collects for (collect_org_entry), as it records the user
        run("load examples/collector.json", "outside examples/outside.json",
                "open rim_inv_collect_enter {\"businessParam\": \"{\\\"org_id\\\": 100000, \\\"collect_type\\\": \\\"4\\\"}\"}",
                "set invoicecode 4403194130", "set invoiceno 00012345", "set invoicedate 2024-01-10", "set invoiceamount 1000.00", "click submitbutton",
                "open rim_fpzs_company_invoice {\"listType\": \"operate_company_invoice\", \"orgId\": 100000}");
        String rows = host.current().getState("billlistap", "rows").toString();
        // Exactly one row: the list must start with the new invoice and contain no second row.
        assertTrue(rows.startsWith("[{invoice_no=00012345,") && !rows.contains("}, {"), rows);
    }

    @Test
    void folderRulesDatesRefusalsAndEmptySelections() {
        // Nothing is selected on any of these lists, and the company list refuses the delete that
        // donothing raises. baritemap1 and the attachment list's import both need a selection, so
        // they only tip.
        run(DATA, "open rim_fpzs_company_invoice {\"listType\": \"operate_company_invoice\", \"orgId\": 100000}", "print", "op donothing",
                "item toolbarap baritemap1", "open rim_fpzs_attach_list {}", "op import", "op delete", PERSON, "op donothing");
        String out = output();
        // a year back to today's end: the invoice collected 500 days ago is out
        assertTrue(out.contains("invoice_no=40020002") && !out.contains("invoice_no=40030003"), out);
        // The printed list filter carries the upper createtime bound.
        assertTrue(out.contains("createtime < "), out);
        assertTrue(out.contains("tip: 企业票夹列表不支持删除发票") && out.contains("tip: 请选择至少一条数据再执行导入操作"), out);
        // nothing chosen: no current row, so the lists ask for one instead of confirming a delete
        assertTrue(out.contains("tip: 请先选择附件") && out.contains("tip: 请先选择发票") && !out.contains("删除后数据无法查看"), out);
    }
}
