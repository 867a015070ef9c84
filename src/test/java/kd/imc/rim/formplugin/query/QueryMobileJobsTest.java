/*
 * Drives the host's mobile invoice-query forms with scripted command strings and checks each
 * result in one of two ways: the text the host prints, or a count of stored rows read back
 * afterwards. Most tests call data() first to load the example records and the outside register.
 * They then run commands, take only the newly printed slice with after(), and use count() to test
 * which rows exist. The selected-list tests build a cache key from the index page id "idx9" plus
 * an AbstractOperateService constant. They seed that key before opening the form, which must carry
 * the same indexPageId so the form reads and edits that entry.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * The mobile invoice folder, its selected lists, action sheet, WeChat card list and the test form (QRY-39..45).
 */
class QueryMobileJobsTest extends HostTestSupport {

    /**
     * FOLDER passes indexPageId idx9, the same prefix the selection tests use for their cache
     * keys.
     */
    private static final String FOLDER = "open rim_inv_collect_mobile {\"indexPageId\": \"idx9\", \"invoiceBox\": \"1\"}";
    /**
     * The tests expect these ids in the loaded example data: INV1 and INV3 show under the folder's
     * date choice, INV4 is one of the relayed invoices, and ATT2 is attachment row 1.
     */
    private static final long INV1 = 170000000000007001L;
    private static final long INV3 = 170000000000007003L;
    private static final long INV4 = 170000000000007004L;
    private static final long ATT1 = 170000000000008001L;
    private static final long ATT2 = 170000000000008002L;

    private void data() {
        // Loads both the form data and the outside register;
        // actionSheetNeedsARowAndHidesOtherButtons does not call it.
        run("load examples/query-mobile.json", "outside examples/query-mobile-outside.json");
    }

    /** What the commands print. */
    private String after(String... commands) {
        // The output is read as one growing text, so recording its length first lets the substring
        // keep only what these commands printed; this works only while nothing trims the output
        // between the two reads.
        int mark = output().length();
        run(commands);
        return output().substring(mark);
    }

    private static int count(String entity, QFilter filter) {
        // Selects only id with the filter turned into an array and counts the rows; an assertion
        // of 0 therefore checks that a row is gone or was never written.
        return QueryServiceHelper.query(entity, "id", filter.toArray()).size();
    }

    @Test
    void folderFiltersTagsAndDeletes() {
        data();
        // After "set invoice_date_drop 2", the printed list must hold invoices 7001 and 7003 and
        // must not hold 7002.
        String week = after(FOLDER, "set invoice_date_drop 2", "print");
        assertTrue(week.contains("Q-170000000000007001") && week.contains("Q-170000000000007003") && !week.contains("Q-170000000000007002"), week);
        // Tags the two selected invoices by ticking check_default_2 in the class form and
        // confirming, then returns to the folder and deletes row 0, answering Yes to the bar_del
        // question.
        run("select entryentity 0 1", "item mtoolbarap1 label_btn", "view rim_mobile_inv_class", "set check_default_2 true", "click item_ok",
                "view rim_inv_collect_mobile", "select entryentity 0", "click del_btn1", "answer bar_del Yes");
        assertEquals(2, count("rim_invoice", new QFilter("mul_class.fbasedataid_id", "=", 11L)));
        // The folder delete is checked through INV1's collect-user entry for user 100001 reaching
        // zero, not through the invoice row itself.
        assertEquals(0, count("rim_invoice", new QFilter("id", "=", INV1).and("collect_user_entry.collect_user", "=", 100001L)));
        // The attachment tab has its own list (entryentity1) and delete button (del_btn2); its row
        // 1 is expected to be ATT2.
        run("tab tabap attachment_collect", "select entryentity1 1", "click del_btn2", "answer bar_del Yes");
        assertEquals(0, count("rim_attach", new QFilter("id", "=", ATT2)));
    }

    @Test
    void folderRefusesEmptyChoicesAndInvoicesInUse() {
        data();
        // Saving with nothing selected and relaying row 1 must each print their own tip into the
        // one captured output.
        String out = after(FOLDER, "click save_btn1", "select entryentity 1", "item mtoolbarap1 relay_invoice");
        assertTrue(out.contains("tip: 请先选择发票") && out.contains("tip: 非未用发票不能指派"), out);
    }

    @Test
    void relayAssignsUnusedInvoicesPastRowsWithoutUser() {
        data();
        run(FOLDER, "select entryentity 0 3", "item mtoolbarap1 relay_invoice", "view rim_inv_relay_mb", "set relay_user 100002", "click ok_btn");
        // Together the two counts require exactly two invoices assigned to user 100002, with INV4
        // one of them.
        assertEquals(2, count("rim_invoice", new QFilter("collect_user_entry.collect_user", "=", 100002L)));
        assertEquals(1, count("rim_invoice", new QFilter("id", "=", INV4).and("collect_user_entry.collect_user", "=", 100002L)));
        // Opening the relay form directly with INV1 alone must print the failure tip and must not
        // return to the parent form.
        String none = after("open rim_inv_relay_mb {\"ids\": [" + INV1 + "]}", "set relay_user 100002", "click ok_btn");
        assertTrue(none.contains("tip: 指派失败") && !none.contains("return to parent"), none);
    }

    @Test
    void selectedInvoiceRemovedFromTheHomeSelection() {
        data();
        // The invoice selection is cached as a JSON object from invoice id to a number; deleting
        // row 1 (INV3) must leave only INV1's entry, compared as exact text, so key order and
        // spacing matter.
        CacheHelper.put("idx9" + AbstractOperateService.CACHE_SELECTED_INVOICE, "{\"" + INV1 + "\":106,\"" + INV3 + "\":53}");
        run("open rim_inv_selected_mobile {\"data\": [" + INV1 + ", " + INV3 + "], \"indexPageId\": \"idx9\"}", "row entryentity 1",
                "click operation", "view rim_bill_operation_mobile", "click delete", "answer bar_save Yes");
        assertEquals("{\"" + INV1 + "\":106}", CacheHelper.get("idx9" + AbstractOperateService.CACHE_SELECTED_INVOICE));
    }

    @Test
    void selectedAttachmentRemovedFromTheHomeSelection() {
        data();
        // The attachment selection is cached as a JSON array of ids; deleting row 1 (ATT2) must
        // leave exactly "[ATT1]".
        CacheHelper.put("idx9" + AbstractOperateService.CACHE_SELECTED_ATTACH, "[" + ATT1 + "," + ATT2 + "]");
        run("open rim_attach_selected_mobile {\"data\": [" + ATT1 + ", " + ATT2 + "], \"indexPageId\": \"idx9\"}", "select entryentity 1",
                "click operation", "view rim_bill_operation_mobile", "click delete", "answer bar_save Yes");
        assertEquals("[" + ATT1 + "]", CacheHelper.get("idx9" + AbstractOperateService.CACHE_SELECTED_ATTACH));
    }

    @Test
    void actionSheetNeedsARowAndHidesOtherButtons() {
        // Only "delete" is passed in the operation list, so print must show toolbar mtoolbarap1
        // hidden. Clicking delete with no row must give a tip that ends in the "tips" value: 附件
        // becomes 请先选择附件.
        String out = after("open rim_bill_operation_mobile {\"operation\": [\"delete\"], \"tips\": \"附件\"}", "print", "click delete");
        assertTrue(out.contains("[mtoolbarap1] {visible=false}") && out.contains("tip: 请先选择附件"), out);
    }

    @Test
    void wechatCardInvoicesCheckedSavedAndPushed() {
        data();
        // The card template has one %s for the billing number. Its quotes are escaped twice
        // because each card sits inside the cardData string, which is itself inside the command's
        // JSON.
        String card = "{\\\"user_info\\\":{\\\"billing_code\\\":\\\"044031900411\\\",\\\"billing_no\\\":\\\"%s\\\",\\\"billing_time\\\":1709856000,"
                + "\\\"fee\\\":10600,\\\"fee_without_tax\\\":10000,\\\"check_code\\\":\\\"11223344556677889900\\\"}}";
        String out = after("open rim_mobile_check_list {\"indexPageId\": \"idx9\", \"cardData\": \"[" + String.format(card, "22220001") + ","
                + String.format(card, "22229999") + "]\"}", "print", "click bar_push");
        long saved = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("invoice_no", "=", "22220001").toArray()).getLong("id");
        assertTrue(out.contains("error_info=[0009]") && out.contains("invoiceIds={" + saved + "=0}"), out);
        assertEquals(0, count("rim_invoice", new QFilter("invoice_no", "=", "22229999")));
    }

    @Test
    void testFormSavesCheckedAndUncheckedInvoicesAndUpdatesFields() {
        data();
        // The first payload, with errcode 0000, holds two invoices, checkStatus 1 and 0, and is
        // saved by baritemap. The second payload names table rim_invoice and gives tag and remark
        // for INV1, applied by baritemap1.
        run("open rim_invoice_save_test", "set largetextfield_tag {\"errcode\":\"0000\",\"data\":[{\"invoiceType\":\"1\",\"serialNo\":\"T-1\",\"invoiceNo\":\"1\","
                + "\"checkStatus\":\"1\"},{\"invoiceType\":\"4\",\"serialNo\":\"T-2\",\"invoiceNo\":\"2\",\"checkStatus\":\"0\"}]}", "item toolbarap baritemap",
                "set largetextfield_tag {\"tab\":\"rim_invoice\",\"data\":[{\"id\":" + INV1 + ",\"tag\":\"t\",\"remark\":\"r\"}]}", "item toolbarap baritemap1");
        assertEquals(1, count("rim_invoice", new QFilter("serial_no", "=", "T-1")));
        // The unchecked invoice T-2 must be kept out of rim_invoice and stored only in
        // rim_invoice_uncheck with check_status 0.
        assertEquals(0, count("rim_invoice", new QFilter("serial_no", "=", "T-2")));
        assertEquals(1, count("rim_invoice_uncheck", new QFilter("serial_no", "=", "T-2").and("check_status", "=", "0")));
        assertEquals(1, count("rim_invoice", new QFilter("id", "=", INV1).and("tag", "=", "t")));
        // An update aimed at bos_user must be refused with the tip 操作错误1.
        String refused = after("set largetextfield_tag {\"tab\":\"bos_user\",\"data\":[]}", "item toolbarap baritemap1");
        assertTrue(refused.contains("tip: 操作错误1"), refused);
    }

    @Test
    void testFormUpdatesNothingWithoutTheModifyPermissionOfTheEntity() {
        data();
        // Removes the user-permission rows of this permission item; the same update that works in
        // the previous test must then print the no-permission tip and leave INV1's tag unset.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("perm_user_perm", new QFilter("permitem", "=", "47156aff000000ac").toArray());
        String refused = after("open rim_invoice_save_test", "set largetextfield_tag {\"tab\":\"rim_invoice\",\"data\":[{\"id\":" + INV1 + ",\"tag\":\"t\",\"remark\":\"r\"}]}",
                "item toolbarap baritemap1");
        assertTrue(refused.contains("tip: 没有修改权限"), refused);
        assertEquals(0, count("rim_invoice", new QFilter("id", "=", INV1).and("tag", "=", "t")));
    }

    @Test
    void testFormSavesTypeFieldsUnderTheProductsNamesAndGivesThemBack() {
        data();
        // Loads an invoice type numbered 9 first. The three invoices of types 9, 10 and 17 must
        // land in rim_inv_train, rim_inv_air and rim_inv_road under their stored field names: for
        // example, seat is stored as seat_grade, printingSequenceNo as sequence_no and
        // electronicTicketNum as eticket_no.
        run("load {\"bd_invoicetype\": [{\"id\": 961641064953820160, \"number\": \"9\", \"name\": \"火车票\"}]}", "open rim_invoice_save_test",
                "set largetextfield_tag {\"errcode\":\"0000\",\"data\":[{\"invoiceType\":\"9\",\"serialNo\":\"TR-1\",\"trainNum\":\"G1234\","
                + "\"passengerName\":\"张三\",\"seat\":\"二等座\",\"printingSequenceNo\":\"21076000010304D\"},{\"invoiceType\":\"10\",\"serialNo\":\"AIR-1\","
                + "\"electronicTicketNum\":\"7812345678901\",\"printNum\":\"12345678\",\"customerName\":\"王五\"},{\"invoiceType\":\"17\","
                + "\"serialNo\":\"RD-1\",\"invoiceNo\":\"17000001\",\"entrance\":\"深圳南\",\"exit\":\"广州北\"}]}", "item toolbarap baritemap");
        assertEquals(1, count("rim_inv_train", new QFilter("train_num", "=", "G1234").and("passenger_name", "=", "张三")
                .and("seat_grade", "=", "二等座").and("sequence_no", "=", "21076000010304D")));
        assertEquals(1, count("rim_inv_air", new QFilter("eticket_no", "=", "7812345678901").and("customer_name", "=", "王五")));
        assertEquals(1, count("rim_inv_road", new QFilter("invoice_no", "=", "17000001").and("entrance", "=", "深圳南").and("exit", "=", "广州北")));
        long id = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("serial_no", "=", "TR-1").toArray()).getLong("id");
        // Following the invoice_no link in the ticket-pool list must show the train invoice again
        // under its incoming names, printingSequenceNo and seat.
        String shown = after("open rim_invoice_list {\"querytype\": \"ticket_pool\", \"invoicetype\": \"0\"}", "link billlistap invoice_no " + id);
        assertTrue(shown.contains("\"printingSequenceNo\":\"21076000010304D\"") && shown.contains("\"seat\":\"二等座\""), shown);
    }
}
