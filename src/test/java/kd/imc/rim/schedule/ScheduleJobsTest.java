/*
 * Runs the invoice download, dealing, retry, board, clean-up and history jobs through the host's
 * task and call commands, and checks the rows and cache entries they leave. Before each test the
 * cache keys the jobs use are removed and the same store and outside data are loaded, so every
 * test starts alike. pipeline(n) runs the first n download tasks in PIPELINE order, since later
 * tasks read what earlier ones left in caches and logs. rows() and values() return rows sorted by
 * id, so list assertions follow id order.
 */
package kd.imc.rim.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Jobs SCH-1..17: the scheduled tasks (host command task) and the callables InvoiceCheckTask (through
 * UnCheckListCheckTask) and InvoiceHisDataTask (through InvoiceHisDataSyncService) on examples/download-schedule.json,
 * the tax bureau holding examples/download-outside.json: ..001 RPA account, ..002 Leqi (5), ..003 certificate (2).
 */
class ScheduleJobsTest extends HostTestSupport {

    /**
     * Tax numbers of the first and third taxpayers that the bureau holds.
     */
    private static final String A = "91440300MA5D000001";
    private static final String C = "91440300MA5D000003";
    /** Logs the tasks made, not the data's old ones. */
    private static final QFilter NEW = new QFilter("id", ">", 1000L);
    /**
     * Command prefix; each job's class path is appended to it.
     */
    private static final String PKG = "task kd.imc.rim.schedule.";
    /**
     * Order matters here: each task reads the caches or logs that the task before it fills.
     */
    private static final String[] PIPELINE = {"invoicedownload.task.TableHeadApplyTask", "invoicedownload.task.SynchPermitTask",
        "invoicedownload.task.InputDownCacheBatchNoTask", "invoicedownload.task.InputDownloadTask", "invoicedownload.task.InputDownloadByRpaClientTask"};

    @BeforeEach
    void data() {
        // The jobs share these cache keys; clearing them keeps one test's state out of the next.
        for (String key : new String[]{"rim_deduction", "rim_config", "invoice_head_down_cache", "invoice_increment_down_cache", "invoice_down_init_cache",
            "invoice_full_down_cache", "invoice_full_down_rpa_cache", "async_deduct_cache", "stop-downAwsFile", "rim_history_data",
            "InvoiceHisDataFailJob-clear"}) {
            CacheHelper.remove(key);
        }
        run("load examples/download-schedule.json", "outside examples/download-outside.json");
    }

    /** Runs the first n tasks of the download pipeline (SCH-1..5). */
    private void pipeline(int n) {
        // An n above the array length would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < n; i++) {
            run(PKG + PIPELINE[i]);
        }
    }

    private static DynamicObjectCollection rows(String entity, String fields, QFilter... filters) {
        // The last argument orders the result by id.
        return QueryServiceHelper.query(entity, fields, filters, "id");
    }

    private static List<String> values(String entity, String field, QFilter... filters) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : rows(entity, field, filters)) {
            // getString makes numbers compare as text, as the bracketed expectations show.
            list.add(row.getString(field));
        }
        return list;
    }

    private static QFilter eq(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    @Test
    void sch01ConfigsGoToTheHeadIncrementAndFullCaches() {
        pipeline(1);
        // The head-apply task puts config 501 into the head and init caches and 502 into the
        // increment cache.
        assertEquals("[501]", CacheHelper.get("invoice_head_down_cache"));
        assertEquals("[502]", CacheHelper.get("invoice_increment_down_cache"));
        assertEquals("[501]", CacheHelper.get("invoice_down_init_cache"));
    }

    @Test
    void sch02PermitsAreAppliedForEachTaxpayerAndDirection() {
        pipeline(2);
        assertEquals("[1, 1, 1, 1]", values("rim_down_apply_log", "status").toString());
        // A's new log with inout 1 counts two invoices, and its new inout 2 log has gov status 0.
        assertEquals("[2]", values("rim_down_log", "total_num", eq("tax_no", A), eq("inout", "1"), NEW).toString());
        assertEquals("[0]", values("rim_down_log", "gov_status", eq("tax_no", A), eq("inout", "2"), NEW).toString());
        // This is read without NEW, so a log from the loaded data can satisfy it.
        assertEquals("[9]", values("rim_down_log", "gov_status", eq("tax_no", C), eq("inout", "2")).toString());
    }

    @Test
    void sch03And04CertificateChannelDownloadsTheFullInvoices() {
        pipeline(4);
        // The pipeline leaves the full RPA download cache set.
        assertTrue(CacheHelper.get("invoice_full_down_rpa_cache") != null);
        // The certificate channel stores C's invoice with sync status 2.
        assertEquals("[24442000000000041005]", values("rim_down_input", "invoice_no", eq("tax_no", C), eq("sync_status", "2")).toString());
        assertEquals("[2]", values("rim_down_log", "gov_status", eq("tax_no", C), eq("inout", "1"), NEW).toString());
    }

    @Test
    void sch05RpaChannelDownloadsThroughTheAccountAndMarksTaxNosWithout() {
        // A bureau holding only A, with no account for it, makes the RPA task record its
        // missing-account description for A.
        run("outside {\"invoices\": [{\"invoiceType\": \"4\", \"invoiceNo\": \"1\", \"invoiceDate\": \"2024-06-01\", \"buyerTaxNo\": \"" + A + "\"}], "
            + "\"taxpayers\": [{\"taxNo\": \"" + A + "\"}]}");
        pipeline(5);
        assertTrue(values("rim_down_log", "description", eq("tax_no", A), NEW).get(0).contains("未查询到账号信息"));
        run("outside examples/download-outside.json");
        // The two caches filled by the first run are cleared before the pipeline runs again on the
        // restored data.
        CacheHelper.remove("invoice_down_init_cache");
        CacheHelper.remove("invoice_full_down_rpa_cache");
        pipeline(5);
        // A TreeSet sorts the numbers and removes duplicates, so the three compare regardless of
        // id order.
        assertEquals("[00041001, 00041003, 24442000000000041002]", new java.util.TreeSet<>(values("rim_down_input", "invoice_no", eq("tax_no", A))).toString());
    }

    @Test
    void sch06HeadsAndStatisticsForChannelsWithABureauService() {
        pipeline(1);
        run(PKG + "invoicedownload.task.TableHeadDownloadTask");
        assertEquals("[00041001, 24442000000000041002]", values("rim_down_account", "invoice_no", eq("data_type_tb", "1")).toString());
        // A's head rows come back with statuses 1 and 0 in id order.
        assertEquals("[1, 0]", values("rim_down_account", "status", eq("data_type_tb", "1")).toString());
        assertTrue(values("rim_down_account", "tax_no").stream().allMatch(A::equals));
    }

    @Test
    void sch07LeqiIncrementGivesEachInvoiceOnce() {
        pipeline(1);
        run(PKG + "invoicedownload.task.LqIncrementInvoiceDownTask");
        assertEquals("[00041004]", values("rim_down_input", "invoice_no", eq("tax_no", "91440300MA5D000002")).toString());
        pipeline(1);
        run(PKG + "invoicedownload.task.LqIncrementInvoiceDownTask");
        // After two runs of apply and increment, only one log of sync type 4 exists.
        assertEquals(1, rows("rim_down_log", "id", eq("sync_type", "4")).size());
    }

    @Test
    void sch08And09DownloadedInvoicesBecomeInputAndOutputInvoices() {
        pipeline(5);
        run(PKG + "invoicedownload.task.InputInvoiceDownDealTask", PKG + "invoicedownload.task.OutputInvoiceDownDealTask");
        // Dealing turns C's invoice into an input invoice of org 100003 and links A's row to the
        // existing invoice S-3003.
        assertEquals("[100003]", values("rim_invoice", "org", eq("invoice_no", "24442000000000041005")).toString());
        assertEquals("S-3003", values("rim_down_input", "serial_no", eq("invoice_no", "00041001")).get(0));
        // The output invoice goes to org 100000, and its input row's handle count becomes 1.
        assertEquals("[100000]", values("rim_output_invoice", "org", eq("invoice_no", "00041003")).toString());
        assertEquals("[1]", values("rim_down_input", "handle_num", eq("invoice_no", "00041003")).toString());
    }

    @Test
    void sch08AFailedDealIsKeptWithItsReasonAndSch11RequeuesIt() {
        // Row 652 carries an invoice type that the deal task does not support.
        run("load {\"rim_down_input\": [{\"id\": 652, \"inout\": \"1\", \"invoice_no\": \"X1\", \"sync_status\": \"2\", \"handle_num\": 0, "
            + "\"json\": \"{\\\"invoiceType\\\": \\\"99\\\", \\\"invoiceNo\\\": \\\"X1\\\"}\", \"createtime\": \"today\"}]}");
        run(PKG + "invoicedownload.task.InputInvoiceDownDealTask");
        // A failed deal sets sync status back to 0 and keeps the reason.
        assertEquals("[0]", values("rim_down_input", "sync_status", eq("id", 652)).toString());
        assertEquals("发票类型[99]不支持", values("rim_down_input", "description", eq("id", 652)).get(0));
        run(PKG + "invoicedownload.task.RetryInvoiceDealTask");
        // The filter also takes any row still at status 0, so [2, 2] means 651 and 652 are
        // requeued and no other row is left at 0.
        assertEquals("[2, 2]", values("rim_down_input", "sync_status", eq("sync_status", "0").or("id", "in", new Object[]{651, 652})).toString());
    }

    @Test
    void sch10SuccessCountsCloseTheDealtBatchesAndPurgeOldProcessedHeads() {
        // 671 is a processed head from yesterday, 672 is unprocessed and 673 is dated tomorrow;
        // the purge keeps the last two, so only 671 goes.
        run("load {\"rim_input_table\": [{\"id\": 671, \"status\": \"1\", \"createtime\": \"today-1\"}, "
            + "{\"id\": 672, \"status\": \"0\", \"createtime\": \"today-1\"}, {\"id\": 673, \"status\": \"1\", \"createtime\": \"today+1\"}]}");
        pipeline(5);
        run(PKG + "invoicedownload.task.InputInvoiceDownDealTask", PKG + "invoicedownload.task.OutputInvoiceDownDealTask",
            PKG + "invoicedownload.task.SuccessStatusTask");
        // Every new log with invoices reaches gov status 1, and each one counts all its invoices
        // as successes.
        assertEquals("[1, 1, 1]", values("rim_down_log", "gov_status", NEW, new QFilter("total_num", ">", 0)).toString());
        rows("rim_down_log", "success_num,total_num", NEW).forEach(r -> assertEquals(r.getInt("total_num"), r.getInt("success_num")));
        assertEquals("[672, 673]", values("rim_input_table", "id").toString());
    }

    @Test
    void sch11RetriesExpiresAndReappliesLogs() {
        run(PKG + "invoicedownload.task.RetryInvoiceDealTask");
        // The old batches end with statuses 6, 5 and 0 in id order.
        assertEquals("[6, 5, 0]", values("rim_down_log", "gov_status", new QFilter("batch_no", "like", "OLD%")).toString());
        // Log 603 is given the task number A0001.
        assertEquals("[A0001]", values("rim_down_log", "task_no", eq("id", 603)).toString());
        assertEquals("[2]", values("rim_down_input", "sync_status", eq("id", 651)).toString());
    }

    @Test
    void sch12AsyncSelectionResultIsFetchedFromTheBureau() {
        run("api kd.imc.rim.formplugin.message.fpdk.FpdkGxInvoicesPlugin {\"taxNo\": \"" + A + "\", \"asyncFlag\": \"1\", \"authenticateFlag\": \"1\", "
            + "\"deductionPurpose\": \"1\", \"invoices\": [{\"invoiceCode\": \"4403241130\", \"invoiceNo\": \"00041001\", \"invoiceDate\": \"2024-05-06\"}]}");
        // An async selection first logs status 3; the task fetches the result and moves the log to
        // 1.
        assertEquals("[3]", values("rim_select_log", "handle_status").toString());
        run(PKG + "deduction.AsyncDeductSelectTask");
        assertEquals("[1]", values("rim_select_log", "handle_status").toString());
        assertEquals("[1]", values("rim_invoice", "authenticate_flag", eq("serial_no", "S-3003")).toString());
    }

    @Test
    void sch13InputBoardCountsYesterdayByOrgAndSumsTaxOnce() {
        // an e-invoice both transport-deducted and authenticated counts once in the tax sum
        run("load {\"rim_invoice\": [{\"serial_no\": \"S-3009\", \"invoice_type\": 961634333825754112, \"org\": 100000, \"delete\": \"1\", \"deduction_flag\": \"1\", "
            + "\"transport_deduction\": \"1\", \"authenticate_flag\": \"2\", \"deduction_purpose\": \"1\", \"effective_tax_amount\": 10, \"createtime\": \"today-1\"}]}");
        run(PKG + "inputdata.InputDataBoardJob");
        QFilter base = eq("query_type", "fcreatetime").and("org", "=", 100000L);
        // Org 100000 has three invoices created yesterday, and the tax total of 140 counts
        // S-3009's 10 only once.
        assertEquals("[3]", values("rim_idb_detail", "category_sum", base, eq("sub_category", "invoice_sum")).toString());
        BigDecimal tax = rows("rim_idb_detail", "category_amount", base, eq("sub_category", "total_tax_amount_sum")).get(0).getBigDecimal("category_amount");
        assertEquals(0, new BigDecimal("140").compareTo(tax));
        // The job leaves no rows in its task table.
        assertTrue(rows("rim_idb_task", "id").isEmpty());
    }

    @Test
    void sch14ClearJobPurgesOldDownloadFilesAndTemporaryRows() {
        // Row 653, processed and last changed 40 days ago, is old enough to be purged.
        run("load {\"rim_down_input\": [{\"id\": 653, \"sync_status\": \"1\", \"modifytime\": \"today-40\"}]}");
        run(PKG + "invoicehisdata.ClearJob");
        // The job also moves download-center rows 702 and 806 to new states.
        assertEquals("[2]", values("bdm_download_center", "delstate", eq("id", 702)).toString());
        assertEquals("[4]", values("rim_download_center", "state", eq("id", 806)).toString());
        assertTrue(rows("rim_down_input", "id", eq("id", 653)).isEmpty());
    }

    @Test
    void sch15And17HistoryLogsAreSyncedFromTheCloudAndFilesDownloaded() {
        run("outside {\"invoices\": [{\"serialNo\": \"H-1\", \"invoiceType\": \"4\", \"invoiceCode\": \"4403241130\", \"invoiceNo\": \"00051001\", "
            + "\"invoiceDate\": \"2024-05-01\", \"totalAmount\": 99}, {\"serialNo\": \"H-2\", \"invoiceType\": \"4\", \"invoiceNo\": \"00051002\", "
            + "\"updateTime\": \"2020-01-01\"}], \"taxpayers\": []}");
        // H-1 is saved into org 100000 while H-2 is not, and logs 951 and 952 both reach status 1.
        run(PKG + "invoicehisdata.InvoiceHisDataFailJob");
        assertEquals("[1, 1]", values("rim_his_sync_log", "status", new QFilter("id", "in", new Object[]{951, 952})).toString());
        assertEquals("[100000]", values("rim_invoice", "org", eq("serial_no", "H-1")).toString());
        assertTrue(rows("rim_invoice", "id", eq("serial_no", "H-2")).isEmpty());
        // The cache counts one synced invoice under the kd-rim-host client key.
        assertEquals(1, JSONObject.parseObject(CacheHelper.get("rim_history_data")).getJSONObject("kd-rim-host").getIntValue("count"));
        // the job starts file-download thread 0 of 2: only even ids, 852's file is missing
        assertEquals("[0, 2]", values("rim_invoice_file_aws", "status").toString());
    }

    @Test
    void sch16UncheckedInvoiceIsVerifiedAgainstTheRegister() {
        run("load {\"rim_invoice_uncheck\": [{\"id\": 902, \"serial_no\": \"S-3001\", \"invoice_type\": 961639304377984000, \"invoice_code\": \"4403241130\", "
            + "\"invoice_no\": \"00031001\", \"invoice_date\": \"2024-04-02\", \"invoice_amount\": 1000, \"check_times\": 0}]}");
        // Each call passes a map from the entity to one row id; 901 comes from the data and 902
        // from the load above.
        run("call kd.imc.rim.common.invoice.check.UnCheckListCheckTask call [null, {\"rim_invoice_uncheck\": 901}]",
            "call kd.imc.rim.common.invoice.check.UnCheckListCheckTask call [null, {\"rim_invoice_uncheck\": 902}]");
        // In id order, 901 passes with 0000 and 902 fails with 0009.
        assertEquals("[1, 2]", values("rim_invoice_uncheck", "check_status").toString());
        assertEquals("[0000, 0009]", values("rim_invoice_uncheck", "check_result").toString());
        // The verified row also sets check status 1 on invoice S-3003.
        assertEquals("[1]", values("rim_invoice", "check_status", eq("serial_no", "S-3003")).toString());
    }

    @Test
    void sch17AClientNotRegisteredIsNotSynced() {
        // The client name nobody is not registered, so log 951 stays at 0 and no history cache is
        // written.
        run("call kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService sync [951, 100000, \"nobody\", \"2024-05-01\", \"2024-05-01\", \"2\"]");
        assertEquals("[0]", values("rim_his_sync_log", "status", eq("id", 951)).toString());
        assertNull(CacheHelper.get("rim_history_data"));
    }
}
