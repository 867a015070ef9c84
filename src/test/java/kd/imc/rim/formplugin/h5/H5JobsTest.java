/*
 * Scripts the mobile H5 pages through the host and checks the printed output and the stored rows.
 * Each test gives run an ordered list of commands: load fixtures, place files, open a page with
 * JSON parameters, set fields, click, answer dialogs, switch to a child page with view, and print
 * page state. Tests that call run twice rely on the second call acting on what the first left
 * behind. Checks are plain substring matches on output(), so the expected text must match the
 * printed form exactly.
 */
package kd.imc.rim.formplugin.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

/**
 * H5 pages H5-1..13, all through the host on the data of examples/h5.json.
 */
class H5JobsTest extends HostTestSupport {

    /**
     * DATA starts most scripts. A1 is the attachment id most sheet tests act on; it is kept as
     * text so it can be spliced into JSON parameters and read back with Long.valueOf.
     */
    private static final String DATA = "load examples/h5.json";
    private static final String RECEIPT = "file examples/mobile-receipt.pdf /kdtest/rim/attach/receipt.pdf";
    private static final String A1 = "1500000000000000001";
    /** Uploads examples/h5-invoice.xml (amount 150.00; the register says 200.00) to the open upload list. */
    private static final String XML_UPLOAD = "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"success\", \"url\": \"/h5/inv.xml\", \"name\": \"inv.xml\"}]}";
    /**
     * Opens the verify list with one imported invoice and two filtered ones. The filtered ones
     * fill illegal_entity, where row 0 is H5-S-3 and H5-S-4 follows it.
     */
    private static final String LIST = "open rim_h5_inv_verify_list {\"indexPageId\": \"i\", \"importInvoice\": [{\"id\": 1800000000000000002, \"serial_no\": \"H5-S-2\"}],"
            + " \"filterInvoice\": [{\"id\": 1800000000000000003, \"serial_no\": \"H5-S-3\", \"total_amount\": 53}, {\"id\": 1800000000000000004, \"serial_no\": \"H5-S-4\"}]}";

    /**
     * Reads one row through a single equality filter. Tests use a null result to show that a row
     * is gone.
     */
    private static DynamicObject one(String entity, String fields, String field, Object value) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter(field, "=", value).toArray());
    }

    /** Uploads the invoice PDF (recognised date 2024-02-01; the register says 2024-02-02) and opens its card's pager. */
    private void uploadAndOpenCard() {
        // The interval event drives processing of the upload. Then row opens the first card and
        // view switches to its pager, so later commands act on the pager.
        run(DATA, "outside examples/h5-outside.json", "file examples/recognition-invoice.pdf /h5/inv.pdf", "open rim_h5_inv_upload_list {}",
                "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"success\", \"url\": \"/h5/inv.pdf\", \"name\": \"inv.pdf\"}]}",
                "custom custom_interval interval", "print", "row invoice_entity 0", "view rim_h5_inv_update", "print");
    }

    @Test
    void h5_1ConfirmShowsTheMessageAndReturnsTheButton() {
        // The confirm page prints its msg parameter and returns the id of the button clicked.
        run("open rim_h5_common_confirm {\"msg\": \"确定吗\"}", "print", "click left_button");
        assertTrue(output().contains("msg = 确定吗") && output().contains("return to parent: left_button"), output());
    }

    @Test
    void h5_2OperateMenuShowsTheAskedOperationsAndReturnsTheChosenOne() {
        // Only the operations listed in showOperate stay visible, so delete is hidden, and a click
        // on cancel returns CANCEL.
        run("open rim_h5_common_operate {\"showOperate\": [\"cancel\"]}", "print", "click cancel");
        assertTrue(output().contains("[delete] {visible=false}") && output().contains("return to parent: CANCEL"), output());
    }

    @Test
    void h5_3SheetDeletesTheAttachmentAfterTheConfirmDialog() {
        // The delete click first opens the common confirm page, and right_button confirms it. The
        // attachment row is then removed, and the parent gets type delete with the row index and
        // attachment id.
        run(DATA, "open rim_h5_attach_operate {\"attachId\": 1500000000000000002, \"rowIndex\": 1, \"serialNo\": \"H5-S-1\"}", "click delete",
                "view rim_h5_common_confirm", "click right_button");
        assertNull(one("rim_attach", "id", "id", 1500000000000000002L));
        assertTrue(output().contains("{\"rowIndex\":1,\"attachId\":1500000000000000002,\"type\":\"delete\"}"), output());
    }

    @Test
    void h5_4EditorSavesNameAndRemarkWithTheIntRowIndexOfTheSheet() {
        // rowIndex 2 passes from the operate sheet through the editor and comes back as a JSON int
        // in the returned attachment.
        run(DATA, "open rim_h5_attach_operate {\"attachId\": " + A1 + ", \"rowIndex\": 2, \"serialNo\": \"H5-S-1\"}", "click edit",
                "view rim_h5_attach_edit", "set remark 二月", "click confirm");
        assertEquals("二月", one("rim_attach", "remark", "id", Long.valueOf(A1)).getString("remark"));
        assertTrue(output().contains("[rim_h5_attach_operate] return to parent: {\"attach_name\":\"发票清单\",\"remark\":\"二月\",\"rowIndex\":2"), output());
    }

    @Test
    void h5_5DetailEditsThenDeletesTheAttachment() {
        // The open command is reused: the second run reopens the detail page on the same data, and
        // deleting with Yes removes the attachment's relations.
        String open = "open rim_h5_attach_detail {\"id\": " + A1 + ", \"allowEdit\": true, \"rowIndex\": 0, \"serialNo\": \"H5-S-1\"}";
        run(DATA, open, "click edit_button", "set remark 三月", "click confirm");
        assertEquals("三月", one("rim_attach", "remark", "id", Long.valueOf(A1)).getString("remark"));
        run(open, "click delete", "answer delCallBack Yes");
        assertFalse(QueryServiceHelper.exists("rim_attach_relation", new QFilter("attach_id", "=", Long.valueOf(A1)).toArray()));
    }

    @Test
    void h5_6CameraAttachmentsAreSavedListedAndReturned() {
        // The saved attachment name drops the .pdf of the uploaded name. The parent receives the
        // new id in a list.
        run(DATA, RECEIPT, "open rim_h5_attach_upload {}",
                "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"success\", \"url\": \"/kdtest/rim/attach/receipt.pdf\", \"name\": \"停车票.pdf\"}]}",
                "click submit_button");
        long id = one("rim_attach", "id", "attach_name", "停车票").getLong("id");
        assertTrue(output().contains("return to parent: [" + id + "]"), output());
    }

    @Test
    void h5_7MarkedAttachmentsOfTheBillAreDeletedOnConfirm() {
        // Row 1 is marked and the deletion confirmed; the relation still found for BILL-1 points
        // to attachment 1500000000000000003.
        run(DATA, "open rim_h5_attach_delete {\"billId\": \"BILL-1\", \"entityId\": \"er_dailyreimbursebill\"}", "select entryentity 1",
                "click del_btn", "click confirm_del");
        assertEquals(1500000000000000003L, one("rim_attach_relation", "attach_id", "expense_id", "BILL-1").getLong("attach_id"));
    }

    @Test
    void h5_8CoverGetsItsSnapshotOnFirstView() {
        // The file placed at the cover path is what the first view renders. A .jpg snapshot url is
        // then saved, and the page shows it as cuteImage.
        run(DATA, "file examples/mobile-receipt.pdf /kdtest/rim/cover/FM-001.pdf", "open rim_h5_cover_detail {\"coverId\": 1700000000000000001}", "print");
        String snapshot = one("rim_cover", "snapshot_url", "cover_no", "FM-001").getString("snapshot_url");
        assertTrue(snapshot.endsWith(".jpg") && output().contains("\"displayFlag\":\"cuteImage\""), output());
    }

    @Test
    void h5_9UploadedPdfIsRecognisedCheckedAndCardedAsFailedWhenTheBureauDiffers() {
        uploadAndOpenCard();
        // The register's date differs from the recognised one, so the check result starts with
        // [0006] and the invoice stays in rim_invoice_uncheck. The card's localUrl is the download
        // URL of the uploaded path.
        assertTrue(one("rim_invoice_uncheck", "check_result", "invoice_no", "12345678").getString("check_result").startsWith("[0006]"));
        // kept as an unchecked invoice: the card shows the check failure (red_toast1)
        assertTrue(output().contains("row0 visible [red_toast1]=true"), output());
        assertTrue(output().contains("\"localUrl\":\"http://localhost/ierp/attachment/download.do?path=/h5/inv.pdf\""), output());
    }

    @Test
    void h5_9ASecondUploadMakesItsOwnCardWhoseImageIsTheFile() {
        // another invoice than the XML's (the same invoice uploaded again keeps its one card)
        run(DATA, "outside examples/h5-outside.json", "file examples/recognition-invoice.ofd /h5/inv.ofd", "open rim_h5_inv_upload_list {}",
                "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"success\", \"url\": \"/h5/inv.ofd\", \"name\": \"inv.ofd\"}]}",
                "custom custom_interval interval");
        // The second run continues on the list opened above. The OFD and the XML are different
        // invoices, so the count reaches 2 and the new card's image is the XML's download URL.
        run("file examples/h5-invoice.xml /h5/inv.xml", XML_UPLOAD, "custom custom_interval interval", "print");
        assertTrue(output().contains("[invoicecount_label] {text=2}"), output());
        assertTrue(output().contains("imageap=http://localhost/ierp/attachment/download.do?path=/h5/inv.xml}"), output());
    }

    @Test
    void h5_9OnlyTheFailedFileOfABatchGetsAnErrorCard() {
        // The batch holds the XML invoice and a receipt PDF. The failed file gets its own card
        // beside the invoice card, which makes two cards.
        run(DATA, "outside examples/h5-outside.json", "file examples/h5-invoice.xml /h5/inv.xml", "file examples/mobile-receipt.pdf /h5/receipt.pdf",
                "open rim_h5_inv_upload_list {}", "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"success\", \"url\": \"/h5/inv.xml\", \"name\": \"inv.xml\"},"
                + " {\"status\": \"success\", \"url\": \"/h5/receipt.pdf\", \"name\": \"receipt.pdf\"}]}", "custom custom_interval interval", "print");
        assertTrue(output().contains("[invoicecount_label] {text=2}"), output());
    }

    @Test
    void h5_9TheCardSheetDeletesTheCard() {
        // The card sheet is closed with row 0 and operate del, which empties invoice_entity and
        // sets the count label to 0.
        run(DATA, "outside examples/h5-outside.json", "file examples/h5-invoice.xml /h5/inv.xml", "open rim_h5_inv_upload_list {}", XML_UPLOAD,
                "custom custom_interval interval", "select invoice_entity 0", "click operation", "view rim_h5_operate_list",
                "close {\"row\": 0, \"operate\": \"del\"}", "print");
        assertTrue(output().contains("invoice_entity = []") && output().contains("[invoicecount_label] {text=0}"), output());
    }

    @Test
    void h5_10PagerTagsAndDeletesAStoredInvoice() {
        // Ticking check_default_1 and confirming with item_ok sets the mul_class tag, which is
        // read back by name. Deleting with Yes then removes H5-S-2 and returns the row with an
        // empty invoice list.
        run(DATA, "open rim_h5_inv_update {\"serialNos\": \"H5-S-2\", \"row\": 0}", "print", "click flex_invoice_class", "view rim_mobile_inv_class",
                "set check_default_1 true", "click item_ok", "view rim_h5_inv_update");
        assertTrue(output().contains("invoiceno_1 = 22220002"), output());
        assertEquals("其他", one("rim_invoice", "mul_class.fbasedataid.name", "serial_no", "H5-S-2").getString("mul_class.fbasedataid.name"));
        run("click del_invoice", "answer delCallBack Yes");
        assertNull(one("rim_invoice", "id", "serial_no", "H5-S-2"));
        assertTrue(output().contains("return to parent: {row=0, invoices=[]}"), output());
    }

    @Test
    void h5_11EditedDateIsRecheckedAndTheInvoiceSaved() {
        uploadAndOpenCard();
        // Setting the date to the register's 2024-02-02 lets the recheck pass, so check_status
        // becomes 1 and the pager shows the success tip.
        run("click edit_invoice", "view rim_h5_inv_edit", "set invoicedate_1 2024-02-02", "click save_invoice");
        assertEquals("1", one("rim_invoice", "check_status", "invoice_no", "12345678").getString("check_status"));
        assertTrue(output().contains("[rim_h5_inv_update] tip: 保存成功！"), output());
    }

    @Test
    void h5_11AFailedRecheckShowsTheFailureAndKeepsTheEditedFields() {
        // 2024-02-03 matches neither the recognised nor the register date, so the recheck fails
        // with [0006] while the pager keeps the edited date.
        run(DATA, "outside examples/h5-outside.json", "file examples/h5-invoice.xml /h5/inv.xml", "open rim_h5_inv_upload_list {}", XML_UPLOAD,
                "custom custom_interval interval", "row invoice_entity 0", "view rim_h5_inv_update", "click edit_invoice", "view rim_h5_inv_edit",
                "set invoicedate_1 2024-02-03", "click save_invoice", "view rim_h5_inv_update", "print");
        assertTrue(output().contains("invoicedate_1 = 2024-02-03") && output().contains("text=[0006]"), output());
    }

    @Test
    void h5_12OperateMenuRemovesARefusedInvoiceFromTheListOnly() {
        // Deleting from the operate menu removes only the list row; H5-S-3 stays stored.
        run(DATA, LIST, "row illegal_entity 0", "click operation_1", "view rim_h5_common_operate", "click delete", "answer delCallBack Yes",
                "view rim_h5_inv_verify_list", "print");
        assertTrue(output().contains("illegal_entity = [{id=1800000000000000004"), output());
        assertTrue(QueryServiceHelper.exists("rim_invoice", new QFilter("serial_no", "=", "H5-S-3").toArray()));
    }

    @Test
    void h5_13DetailDeleteRemovesTheInvoiceAndItsOwnAttachment() {
        // The detail page's delete removes the invoice and also attachment 1500000000000000005,
        // which belongs to it.
        run(DATA, LIST, "row illegal_entity 0", "view rim_h5_inv_verify_detail", "click del_invoice", "answer delCallBack Yes");
        assertNull(one("rim_invoice", "id", "serial_no", "H5-S-3"));
        assertNull(one("rim_attach", "id", "id", 1500000000000000005L));
    }

    @Test
    void invoicesUsedByABillAreNeitherDeletedNorDroppedFromThePager() {
        // A relation to BILL-1 makes the delete fail: the invoice stays, a failure tip shows, and
        // no empty invoice list is returned.
        run(DATA, "load {\"rim_expense_relation\": [{\"id\": 1900000000000000001, \"expense_id\": \"BILL-1\", \"serial_no\": \"H5-S-2\"}]}",
                "open rim_h5_inv_update {\"serialNos\": \"H5-S-2\", \"row\": 0}", "click del_invoice", "answer delCallBack Yes");
        assertTrue(QueryServiceHelper.exists("rim_invoice", new QFilter("serial_no", "=", "H5-S-2").toArray()));
        assertTrue(output().contains("tip: 删除失败!") && !output().contains("invoices=[]"), output());
    }

    @Test
    void aRefusedDeleteKeepsTheUncheckedRowOfTheInvoice() {
        // With the same relation in place, the refused delete must also leave the invoice's
        // unchecked row in place.
        run(DATA, "load {\"rim_expense_relation\": [{\"id\": 1900000000000000001, \"expense_id\": \"BILL-1\", \"serial_no\": \"H5-S-2\"}],"
                + " \"rim_invoice_uncheck\": [{\"serial_no\": \"H5-S-2\", \"check_status\": \"0\"}]}",
                "open rim_h5_inv_update {\"serialNos\": \"H5-S-2\", \"row\": 0}", "click del_invoice", "answer delCallBack Yes");
        assertTrue(QueryServiceHelper.exists("rim_invoice_uncheck", new QFilter("serial_no", "=", "H5-S-2").toArray()), output());
    }

    @Test
    void anAllElectronicInvoiceNumberOfOtherThanTwentyDigitsIsNotSaved() {
        // Type 26 requires a 20-digit number, and the number here has 16 digits. Save is refused
        // with an error, nothing returns to the parent and no unchecked row is written.
        run(DATA, "outside examples/h5-outside.json", "open rim_h5_inv_edit {\"invoice\": {\"invoiceType\": \"26\", \"invoiceNo\": \"2444200000001234\","
                + " \"invoiceDate\": \"2024-05-20\", \"totalAmount\": 565}}", "click save_invoice");
        assertTrue(output().contains("error: 全电发票的长度为20位") && !output().contains("return to parent"), output());
        assertFalse(QueryServiceHelper.exists("rim_invoice_uncheck", new QFilter("invoice_no", "=", "2444200000001234").toArray()));
    }

    @Test
    void attachmentRulesOfTheSheetsAndUploads() {
        // an empty name is refused, an attachment shared with another invoice only loses the deleted relation, failed uploads are refused
        run(DATA, "load {\"rim_attach_relation\": [{\"id\": 1600000000000000009, \"attach_id\": " + A1 + ", \"relation_id\": \"H5-S-9\", \"relation_type\": \"3\"}]}",
                "open rim_h5_attach_edit {\"id\": " + A1 + "}", "set attach_name null", "click confirm",
                "open rim_h5_attach_operate {\"attachId\": " + A1 + ", \"rowIndex\": 0, \"serialNo\": \"H5-S-1\"}", "click delete",
                "view rim_h5_common_confirm", "click right_button",
                "open rim_h5_attach_upload {}", "custom customcontrolap cameraUpload {\"fileArray\": [{\"status\": \"fail\"}]}");
        assertTrue(output().contains("error: 附件名称不能为空") && output().contains("error: 不支持的文件类型"), output());
        // The relation to H5-S-9 is still found and the attachment row survives the sheet delete.
        assertEquals("H5-S-9", one("rim_attach_relation", "relation_id", "attach_id", Long.valueOf(A1)).getString("relation_id"));
        assertTrue(QueryServiceHelper.exists("rim_attach", new QFilter("id", "=", Long.valueOf(A1)).toArray()));
    }
}
