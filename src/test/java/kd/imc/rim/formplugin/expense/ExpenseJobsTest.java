/*
 * Drives the expense bill form and its list through HostTestSupport's in-process host, and checks
 * what reaches the stored tables after toolbar clicks, callbacks, imports and scans. Before each
 * test the config cache is dropped and the example expense report is loaded, so every test starts
 * from the same data. The page helper builds and opens a form, and the value helper reads one
 * field back from the store. newBillWithInvoice prepares the unsaved bill that several tests go on
 * to submit, save or delete.
 */
package kd.imc.rim.formplugin.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.utils.CacheHelper;

/** The expense bill and its list are licence-gated: they are built and opened behind the gate. */
class ExpenseJobsTest extends HostTestSupport {

    @BeforeEach
    void data() {
        // Dropping the cached config makes the next read take its settings from the data loaded
        // below, not from what an earlier test left in the cache.
        CacheHelper.remove("rim_config");
        run("load examples/expense-report.json");
    }

    private static FormView page(String formId, Object pk) {
        // A null pk opens a new form with a plain FormShowParameter. A pk opens a stored bill,
        // which needs a BillShowParameter to carry the id, hence the cast below.
        FormShowParameter p = pk == null ? new FormShowParameter() : new BillShowParameter();
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        p.setFormId(formId);
        FormView view = FormView.create(p, null);
        // The tests read control states and model data that are set while these open events run,
        // so they must be raised before the view is returned.
        view.raiseOpenEvents();
        return view;
    }

    private static String value(String entity, String field, String key, Object value) {
        // Filters key = value and fetches only the requested field. It returns null when no row
        // matches, which the delete tests use to show that a row is gone.
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter(key, "=", value).toArray());
        return row == null ? null : row.getString(field);
    }

    /** A new bill with S-1 and the attachment 3001 added through the invoice assistant (EXP-2). */
    private static FormView newBillWithInvoice() {
        FormView view = page("rim_expense_manage", null);
        // Head fields are set before the assistant opens. Reimburser 100001 is what the first test
        // expects to find in the assistant's show parameters.
        view.getModel().setValue("org", 100000L);
        view.getModel().setValue("expense_type", 8001L);
        view.getModel().setValue("reimburser", 100001L);
        view.getModel().setValue("creator", 100001L);
        // The click only records a show-form request and nothing comes back by itself, so the
        // assistant's return is fed to the plugin's callback below.
        view.itemClick("tbmain", "open_fpzs");
        // the assistant is licence-gated: what it returns is raised on the bill's callback
        ((kd.bos.form.plugin.IFormPlugin) view.getPlugins().get(0)).closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(view, "rim_fpzs_main",
                JSON.parse("{\"invoiceData\": [{\"serialNo\": \"S-1\", \"totalAmount\": 1130, \"org\": 100000}],"
                + " \"attachData\": [{\"attachId\": \"3001\", \"attachName\": \"合同\", \"attachType\": \"pdf\"}]}")));
        return view;
    }

    @Test
    void assistantReturnFillsTheGridAndAttachmentsAndLocksTheHead() {
        FormView view = newBillWithInvoice();
        // The first shown entry is the assistant's open request, and it carries the reimburser
        // chosen on the head.
        assertTrue(view.getShown().get(0).contains("show form rim_fpzs_main") && view.getShown().get(0).contains("reimburser=100001"), view.getShown().toString());
        assertTrue(view.getState("customcontrol_import", "data").toString().contains("S-1"));
        assertEquals(3001L, view.getModel().getEntryEntity("attach_entity").get(0).getLong("attach_id"));
        // Once invoices are in the grid, the reimburser field is disabled.
        assertEquals(Boolean.FALSE, view.getState("reimburser", "enable"));
    }

    @Test
    void submitNumbersTheBillSetsItsQrCodeAndRelatesInvoicesAndAttachments() {
        FormView view = newBillWithInvoice();
        // Submitting the new bill gives it the first number from the code rule, BXD-0001, and the
        // query below finds the bill by that number.
        view.itemClick("tbmain", "bar_submit");
        DynamicObject bill = QueryServiceHelper.queryOne("rim_expense_manage", "id,billno,billstatus,invoice_num,invoice_total_amount,qrcode",
                new QFilter("billno", "=", "BXD-0001").toArray());
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(1, bill.getInt("invoice_num"));
        // compareTo is used rather than equals, so a scale difference such as 1130 against 1130.00
        // still passes.
        assertEquals(0, bill.getBigDecimal("invoice_total_amount").compareTo(new java.math.BigDecimal("1130")));
        // After submit, the QR code link ends with the bill's own number.
        assertTrue(bill.getString("qrcode").startsWith("https://m.rim.example/m4-web/thirdApp/wap/register?companyKey=")
                && bill.getString("qrcode").endsWith("&type=expense&expenseNo=BXD-0001"), bill.getString("qrcode"));
        // After submit, invoice S-1 carries expense status 30, and attachment 3001 is related to
        // the new bill's id.
        assertEquals("30", value("rim_invoice", "expense_status", "serial_no", "S-1"));
        assertEquals("3001", value("rim_attach_relation", "attach_id", "expense_id", bill.getString("id")));
        assertTrue(view.getShown().contains("success: 提交成功"), view.getShown().toString());
    }

    @Test
    void openedBillShowsItsInvoicesCheckedAndItsAttachments() {
        // Bill 5001 comes from the loaded example and opens in a state where audit is offered and
        // submit is not.
        FormView view = page("rim_expense_manage", 5001L);
        assertEquals(Boolean.TRUE, view.getState("bar_audit", "visible"));
        assertEquals(Boolean.FALSE, view.getState("bar_submit", "visible"));
        String grid = view.getState("customcontrol_import", "data").toString();
        assertTrue(grid.contains("S-3") && grid.contains("\"errorLevel\":\"0\""), grid);
        assertEquals("合同", view.getModel().getEntryEntity("attach_entity").get(0).getString("attach_name"));
        // Clicking viewInvoice on row S-3 marks that row, so the toolbar button then opens the
        // collector edit form for serial S-3 alone.
        view.customEvent("customcontrol_import", "datagrid_click", "{\"clickkey\": \"viewInvoice\", \"rowkey\": \"S-3\"}");
        view.itemClick("tbmain", "view_invoice_btn");
        String shown = view.getShown().toString();
        assertTrue(shown.contains("show form rim_inv_collect_edit") && shown.contains("serialList=[S-3]"), shown);
    }

    @Test
    void auditIsRefusedUntilSignedAndAuditAndSignSignsAndMarksUsed() {
        FormView view = page("rim_expense_manage", 5001L);
        // Audit is refused while S-3 is unsigned, and the relation stays at status 30.
        view.itemClick("tbmain", "bar_audit");
        assertTrue(view.getShown().toString().contains("1个发票未签收"), view.getShown().toString());
        assertEquals("30", value("rim_expense_relation", "status", "serial_no", "S-3"));
        // audit_receive signs the invoice (original_state 1) and moves the relation, the bill and
        // the invoice to 60 in the same click.
        view.itemClick("tbmain", "audit_receive");
        assertEquals("1", value("rim_invoice", "original_state", "serial_no", "S-3"));
        assertEquals("60", value("rim_expense_relation", "status", "serial_no", "S-3"));
        assertEquals("60", value("rim_expense", "status", "expense_id", "5001"));
        assertEquals("60", value("rim_invoice", "expense_status", "serial_no", "S-3"));
    }

    @Test
    void deleteFromTheListReleasesTheInvoicesAndRemovesTheBill() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_expense_manage_list");
        ListView list = (ListView) FormView.create(p, null);
        list.raiseOpenEvents();
        list.select(5001L);
        // Deleting 5001 from the list removes the bill and its relations, resets S-3 to expense
        // status 1, clears the selection and refreshes the list.
        list.itemClick("toolbarap", "delete_selected");
        assertEquals(null, value("rim_expense_manage", "billno", "id", 5001L));
        assertEquals(null, value("rim_expense_relation", "serial_no", "expense_id", "5001"));
        assertEquals("1", value("rim_invoice", "expense_status", "serial_no", "S-3"));
        assertEquals(0, list.getSelectedRows().size());
        assertTrue(list.getShown().contains("refresh"));
    }

    @Test
    void deleteFromTheFormGivesBackTheNumberAndNeedsRelationsToSign() {
        FormView view = newBillWithInvoice();
        // The bill is saved first so that bar_del has a stored row to delete. The delete gives
        // back BXD-0001, so the code rule's next counter is 1 again.
        view.itemClick("tbmain", "bar_save");
        view.itemClick("tbmain", "bar_del");
        assertEquals(null, value("rim_expense_manage", "billno", "billno", "BXD-0001"));
        assertEquals("1", value("rim_invoice", "expense_status", "serial_no", "S-1"));
        assertEquals("1", value("bos_coderule", "next", "entity", "rim_expense_manage"));
        // A fresh, empty bill has no invoices to sign, so audit_receive only shows an error and no
        // operation entry is recorded.
        FormView empty = page("rim_expense_manage", null);
        empty.itemClick("tbmain", "audit_receive");
        assertTrue(empty.getShown().contains("error: 找不到需要签收的发票信息"), empty.getShown().toString());
        assertTrue(empty.getShown().stream().noneMatch(s -> s.startsWith("operation")));
    }

    @Test
    void importedRowsGetTheirQrCode() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(new HashMap<>());
        rows.get(0).put("billno", "BX-77");
        FormView view = page("rim_expense_manage", null);
        ((ExpenseManagePlugin) view.getPlugins().get(0)).initImportData(new InitImportDataEventArgs(view, rows));
        // The company key in the link must be exactly 32 word characters.
        assertTrue(rows.get(0).get("qrcode").toString().matches("https://m\\.rim\\.example/m4-web/thirdApp/wap/register\\?companyKey=\\w{32}&type=expense&expenseNo=BX-77"));
    }

    @Test
    void scanningABillNumberOpensThatBill() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_expense_manage_list");
        FormView list = FormView.create(p, null);
        list.raiseOpenEvents();
        // BXD-0900 is the number of bill 5001, which opens in view mode in a new tab. BX-404
        // matches no bill and only produces a tip.
        for (String number : new String[] {"BXD-0900", "BX-404"}) {
            list.itemClick("scan_expense_detail", "scan_gun");
            FormView gun = list.getChildren().get(0);
            // Returning the scanned number from the gun form to the list triggers the lookup. The
            // gun is then closed before the next scan.
            gun.returnDataToParent(JSON.parse("{\"expenseNo\": \"" + number + "\"}"));
            gun.close();
        }
        String shown = list.getShown().toString();
        assertTrue(shown.contains("show form rim_san_gun (Modal) {resource=expense_manage}"), shown);
        assertTrue(shown.contains("show form rim_expense_manage (MainNewTabPage) {} pk 5001 VIEW"), shown);
        assertTrue(shown.contains("tip: 找不到单据BX-404"), shown);
    }

    @Test
    void resentNoticesArePostedToTheImageSystemAndLogged() throws Exception {
        List<String> received = new ArrayList<>();
        // Binding to loopback on port 0 lets the system pick a free port, and the notify URL
        // stored below is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notify", exchange -> {
            received.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // A content length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            run("load {\"invsm_param_configuration\": [{\"config_type\": \"rim_config\", \"config_key\": \"rim_config_image_notify_url\", \"config_value\": \"http://"
                    + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/notify\"}]}");
            // Dropped again so that the notify URL just loaded is read instead of a cached config.
            CacheHelper.remove("rim_config");
            // Retrying log row 7001 posts its notice to this server exactly once.
            run("open rim_image_notify_log", "select 7001", "item toolbarap retry");
        } finally {
            // The server is stopped and the cache cleared in finally, so a failing run leaves
            // neither the server nor the test URL behind.
            server.stop(0);
            CacheHelper.remove("rim_config");
        }
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("\"billNo\":\"BXD-0900\""));
        // The retried log row is stored with status 1 and the server's "ok" as its result.
        assertEquals(1, QueryServiceHelper.query("rim_image_notify_log", "id", new QFilter("status", "=", "1").and("result", "=", "ok").toArray()).size());
        assertTrue(output().contains("success: 已完成通知。"), output());
    }

    @Test
    void notifyLogToolbarFollowsTheSetting() {
        run("open rim_image_notify_log");
        assertEquals(Boolean.TRUE, host.current().getState("toolbarap", "visible"));
        // After a reset that loads only a user, and with the cache cleared, the same log form
        // opens with its toolbar hidden.
        run("reset", "load {\"bos_user\": [{\"id\": 100001, \"name\": \"管理员\"}]}");
        CacheHelper.remove("rim_config");
        run("open rim_image_notify_log");
        assertEquals(Boolean.FALSE, host.current().getState("toolbarap", "visible"));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies 4096-byte chunks until read reports no more bytes.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
