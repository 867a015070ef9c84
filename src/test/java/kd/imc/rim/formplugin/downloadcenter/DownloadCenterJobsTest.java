/*
 * Tests the download-centre jobs by calling the services in this package by name through the host,
 * opening their forms, and checking the stored tasks and files. Files live in the attachment file
 * service held in FILES. put writes one-byte files that the jobs are expected to zip or purge, and
 * entries lists a stored zip's contents. Before every test, data clears two cache keys and reloads
 * the schedule fixture plus one invoice file whose XML comes from a local example.
 */
package kd.imc.rim.formplugin.downloadcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Jobs DLC-1..6: zipping invoice files, the Excel export, the legacy download-centre list and its multi-file dialog,
 * the purge of old files and the cloud file download, on examples/download-schedule.json.
 */
class DownloadCenterJobsTest extends HostTestSupport {

    /**
     * Prefix for host commands that call classes of this package by simple name.
     */
    private static final String PKG = "call kd.imc.rim.formplugin.downloadcenter.";
    /**
     * One attachment file service is shared by the helpers and the assertions, so files put here
     * are the ones the jobs read and delete.
     */
    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();

    @BeforeEach
    void data() {
        // Both keys are removed before each test, so a cached rim_config or a stop flag set by an
        // earlier test does not carry over.
        CacheHelper.remove("rim_config");
        CacheHelper.remove("stop-downAwsFile");
        // S-3002's XML URL points at a local example file, so the zip in dlc1 can include that
        // XML.
        run("load examples/download-schedule.json", "load {\"rim_invoice_file\": [{\"serial_no\": \"S-3002\", \"xml_url\": \"file:examples/download-files/24442000000000031003.xml\"}]}");
    }

    private static List<String> entries(String path) throws IOException {
        List<String> names = new ArrayList<>();
        // Entry names are returned in zip order, and try-with-resources closes the stream even
        // when reading fails.
        try (ZipInputStream zip = new ZipInputStream(FILES.getInputStream(path))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    private static DynamicObject center(String entity, long pk) {
        // Returns the record with that primary key; dlc3 expects null once the record is deleted.
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    private static void put(String path) {
        // Uploads a one-byte file at the path, enough for zipping and for the exists checks.
        FILES.upload(new FileItem("f", path, new ByteArrayInputStream(new byte[]{1})));
    }

    @Test
    void dlc1FilesAreZippedAtOnceOrThroughTheQueue() throws IOException {
        // Three invoice ids are asked for, but only two entries, one PDF and one XML, must come
        // out.
        run(PKG + "InvoiceFileDownloadService getInvoiceList [[3001, 3002, 3003], null]",
            PKG + "InvoiceFileDownloadService downloadTemp [\"$\", \"发票\"]");
        assertEquals("[4403241130_00031001.pdf, _24442000000000031003.xml]", entries((String) host.lastResult()).toString());
        // more than ten selected in the invoice list: queued as a download-centre task, zipped, and the user sent to the centre
        run("load examples/download-list.json");
        // PDFs for S-3011 to S-3020 are uploaded so that the queued zip can include them.
        for (int id = 3011; id <= 3020; id++) {
            put("/rim/invoice/S-" + id + ".pdf");
        }
        run("open rim_invoice_list {\"querytype\": \"1\", \"invoicetype\": \"961639304377984000\"}",
            "select 3001 3002 3011 3012 3013 3014 3015 3016 3017 3018 3019 3020", "item toolbarap download_invoice", "answer download_invoice Yes");
        assertTrue(output().contains("show form bos_list (MainNewTabPage) {} list bdm_download_center_v1"), output());
        DynamicObject task = BusinessDataServiceHelper.loadSingle("bdm_download_center", "id", new QFilter("source", "=", "发票文件下载").toArray());
        assertEquals("2", task.getString("handlestate"));
        String url = task.getDynamicObjectCollection("file_detail").get(0).getString("detail_url");
        // The stored URL must end in 1.zip without a doubled extension.
        assertTrue(url.endsWith("1.zip") && !url.endsWith(".zip.zip"), url);
        List<String> zipped = entries(url);
        // Twelve invoices are selected and twelve entries must be zipped. The twelfth
        // invoice_detail row must record deal_result 10.
        assertEquals(12, zipped.size(), zipped.toString());
        assertTrue(zipped.contains("_24442000000000031003.xml") && zipped.contains("4403241130_00031020.pdf"), zipped.toString());
        assertEquals("10", task.getDynamicObjectCollection("invoice_detail").get(11).getString("deal_result"));
    }

    @Test
    void dlc2InvoicesAreExportedWithTheUsersColumnsAtOnceOrQueued() throws IOException {
        // Builds the workbook directly for invoice 3001 under user 100001 using the export_head
        // columns.
        run(PKG + "InvoiceExportService buildXSSFWorkbook [\"1\", \"961639304377984000\", \"export_head\", [3001], null, 100001]");
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream((byte[]) host.lastResult()))) {
            XSSFRow head = wb.getSheet("发票信息").getRow(0);
            XSSFRow row = wb.getSheet("发票信息").getRow(1);
            assertEquals(6, head.getLastCellNum());
            // The six cells are joined with | so a single comparison covers the whole row,
            // including the masked tax number and the amount with thousands separator.
            assertEquals("00031001|2024-04-02|1,130.00|91******1A|查验成功|四月服务费", String.join("|", row.getCell(0).getStringCellValue(),
                row.getCell(1).getStringCellValue(), row.getCell(2).getStringCellValue(), row.getCell(3).getStringCellValue(),
                row.getCell(4).getStringCellValue(), row.getCell(5).getStringCellValue()));
        }
        // dealSync processes the queued task 701. It must finish with handlestate 2 and a zip
        // holding 1.xlsx.
        run(PKG + "DownLoadService dealSync []");
        DynamicObject task = center("bdm_download_center", 701);
        assertEquals("2", task.getString("handlestate"));
        try (ZipInputStream zip = new ZipInputStream(FILES.getInputStream(task.getDynamicObjectCollection("file_detail").get(0).getString("detail_url")))) {
            assertEquals("1.xlsx", zip.getNextEntry().getName());
        }
    }

    @Test
    void dlc2AnExportWithoutColumnsOrInvoicesFails() {
        // Task 703 uses an invoice type whose direct build fails. Task 704 has no invoice_detail
        // rows.
        run("load {\"bdm_download_center\": [{\"id\": 703, \"file_type\": \"1\", \"handlestate\": \"1\", \"appid\": \"rim\", \"filename\": \"x.zip\", "
            + "\"exp_param\": \"1|1376129725579325440|export_head\", \"invoice_detail\": [{\"serial_no\": \"3002\", \"deal_result\": \"0\"}]}, "
            + "{\"id\": 704, \"file_type\": \"1\", \"handlestate\": \"1\", \"appid\": \"rim\", \"filename\": \"y.zip\", \"exp_param\": \"1|961639304377984000|export_head\"}]}");
        // host.run returns false for the failed direct build, and the output must contain the
        // expected missing-fields message.
        assertFalse(host.run(PKG + "InvoiceExportService buildXSSFWorkbook [\"1\", \"1376129725579325440\", \"export_head\", [3002], null, 100001]"));
        assertTrue(output().contains("未配置导出字段"));
        // The queue run must mark both broken tasks with handlestate 3.
        run(PKG + "DownLoadService dealSync []");
        assertEquals("3", center("bdm_download_center", 703).getString("handlestate"));
        assertEquals("3", center("bdm_download_center", 704).getString("handlestate"));
    }

    @Test
    void dlc3LegacyListShowsTheUsersTasksOpensFilesAndDeletesThem() {
        put("/rim/downtemp/发票导出.zip");
        // Four filename links are clicked. Together they must produce the applicant filter, one
        // opened file, two tips and the modal batch dialog.
        run("open rim_download_center", "link billlistap filename 802", "link billlistap filename 803", "link billlistap filename 805",
            "link billlistap filename 801");
        String out = output();
        assertTrue(out.contains("filter [applicant.id = 100001]"));
        assertTrue(out.contains("open url /rim/downtemp/发票导出.zip"));
        assertTrue(out.contains("tip: 文件已清理，请重新下载") && out.contains("tip: 正在处理中，请耐心等待"));
        assertTrue(out.contains("show form rim_download_batch (Modal)"));
        // Deleting task 802 must remove both its zip and its record.
        run("view rim_download_center", "select 802", "item toolbarap delete");
        assertFalse(FILES.exists("/rim/downtemp/发票导出.zip"));
        assertTrue(center("rim_download_center", 802) == null);
    }

    @Test
    void dlc4MultiFileDialogOpensTheChosenFilesByTheirFullAddress() {
        // The configured attachment URL is prepended to the zip paths.
        run("load {\"invsm_param_configuration\": [{\"config_type\": \"rim_config\", \"config_key\": \"rim_config_attachment_url\", \"config_value\": \"http://files.example/\"}]}",
            "open rim_download_batch {\"type\": \"zip\", \"fileDetail\": {\"a.zip\": \"/rim/downtemp/a.zip\", \"b.zip\": \"/rim/downtemp/b.zip\"}}",
            "click download_btn", "select entryentity 1", "click download_btn", "link entryentity filename 0",
            "open rim_download_batch {\"type\": \"excel\", \"fileDetail\": {\"c.xlsx\": \"/tempfile/c.xlsx\"}}", "link entryentity filename 0");
        String out = output();
        assertTrue(out.contains("error: 请至少选择一条任务进行下载！"));
        assertTrue(out.contains("open url http://files.example/rim/downtemp/b.zip") && out.contains("open url http://files.example/rim/downtemp/a.zip"));
        assertTrue(out.contains("open url /tempfile/c.xlsx"));
    }

    @Test
    void dlc5FilesOlderThanAWeekArePurged() {
        put("/rim/downtemp/旧下载1.zip");
        put("/rim/downtemp/过期.zip");
        // The purge must remove both files, set delstate 2 on 702, set state 4 and empty the
        // detail on 806, and leave 801 at state 2.
        run(PKG + "DownLoadService clear []");
        assertEquals("2", center("bdm_download_center", 702).getString("delstate"));
        assertEquals("4", center("rim_download_center", 806).getString("state"));
        assertTrue(center("rim_download_center", 806).getDynamicObjectCollection("detail").isEmpty());
        assertFalse(FILES.exists("/rim/downtemp/旧下载1.zip") || FILES.exists("/rim/downtemp/过期.zip"));
        assertEquals("2", center("rim_download_center", 801).getString("state"));
    }

    @Test
    void dlc6CloudFileDownloadStopsStartsAndResets() throws IOException {
        // The stop click comes before the job runs. Record 852 must end with deal_times 2.
        run("open rim_invoice_file_aws", "item toolbarap stop", "task kd.imc.rim.schedule.invoicehisdata.InvoiceHisDataFailJob");
        assertEquals(2, center("rim_invoice_file_aws", 852).getInt("deal_times"));
        // After start, 851 is marked 1, S-3002's XML can be read, and 852 is marked 2.
        run("item toolbarap start");
        assertEquals("1", center("rim_invoice_file_aws", 851).getString("status"));
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "id", new QFilter("serial_no", "=", "S-3002").toArray());
        try (InputStream in = FILES.getInputStream(file.getString("xml_url"))) {
            assertNotNull(in);
        }
        assertEquals("2", center("rim_invoice_file_aws", 852).getString("status"));
        // Reset on 852 sets deal_times and status back to 0.
        run("select 852", "item toolbarap reset");
        assertEquals(0, center("rim_invoice_file_aws", 852).getInt("deal_times"));
        assertEquals("0", center("rim_invoice_file_aws", 852).getString("status"));
    }

    @Test
    void downloadedFileGetsItsOwnSnapshotInTheEditor() {
        // S-3003's PDF is downloaded before both editors open. Each file must get its own
        // snapshot, and S-3003's must be a .jpg.
        run("load {\"rim_invoice_file_aws\": [{\"id\": 854, \"serial_no\": \"S-3003\", \"file_type\": \"pdf\", \"file_url\": \"file:examples/recognition-invoice.pdf\", \"status\": \"0\"}]}",
                "call kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService startDownAwsFile [\"0\"]",
                "open rim_inv_collect_edit {\"serialNo\": \"S-3001\", \"editAllow\": true}", "open rim_inv_collect_edit {\"serialNo\": \"S-3003\", \"editAllow\": true}");
        String first = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "snapshot_url", new QFilter("serial_no", "=", "S-3001").toArray()).getString("snapshot_url");
        String second = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "snapshot_url", new QFilter("serial_no", "=", "S-3003").toArray()).getString("snapshot_url");
        assertTrue(second.endsWith(".jpg"), second);
        assertNotEquals(first, second);
    }
}
