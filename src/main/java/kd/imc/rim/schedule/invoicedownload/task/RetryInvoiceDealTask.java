/*
 * Scheduled job that runs only under a distributed lock. It first resets failed or stuck
 * invoice-download records to other status codes. It then purges or updates records older than
 * configurable day cutoffs, and finally resubmits a random sample of failed applications. Each
 * step reads its switches and limits from the rim_deduction settings or getPageSizeFromConfig,
 * takes as its cutoff the start of the day N days back, filters rows with QFilter, and saves or
 * deletes them through the service helpers. Each step wraps its queries and saves in a catch that
 * logs, so a failing step does not stop later ones. The three looped steps return 1 after doing
 * work and 0 otherwise, and execute repeats each until it returns 0 or has run 50 times.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Sets;

/**
 * 定时任务，重试处理 查验/签收 失败的数据
 */
public class RetryInvoiceDealTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(RetryInvoiceDealTask.class);

    //临时数据保留天数
    private static final Integer MAX_DOWN_INPUT = 30;
    //查验任务重试天数
    private static final Integer MAX_RETRY_DEAL_DATE = 5;
    //勾选批次数据保留天数
    private static final Integer MAX_SELECT_ACCOUNT_DEAL_DATE = 60;
    //下载日志保留天数
    private static final Integer MAX_DOWN_LOG_DEAL_DATE = 120;
    //单次最大删除条数
    private static final Integer MAX_DELETE_COUNT = 50000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("处理失败重试定时任务执行开始... ");
        // tryLock is used, so when the lock is already held this run only logs and does nothing.
        // Try-with-resources releases the lock even if a step throws.
        try (DLock lock = DLock.create("RetryDealInvoiceLookTask", "RetryDealInvoiceLookTask")) {
            if (lock.tryLock()) {
                // 重试处理失败数据和下载状态异常数据
                retryDealInvoice();
                // retryDownInvoice stamps modifytime with the current time on the rows it moves to
                // gov_status 6. So updateOverdueDownLog, which looks for status 6 rows with an old
                // modifytime, cannot catch them in the same run.
                retryDownInvoice();
                // 清除过期的无用数据
                deleteOverdueSelectAccount();//勾选批次数据
                // The update here is keyed on modifytime, while the log purge next is keyed on
                // createtime with its own cutoff (45 and 120 days by default). Rows updated here
                // can therefore still be deleted once their createtime is old enough.
                updateOverdueDownLog();//更新下载日志
                // Unlike the looped steps below, this purge runs a single batch per execution: at
                // most max_delete_count download logs and as many apply logs.
                deleteOverdueInvoiceLog();//删除下载日志
                // Each loop caps one method at 50 passes. With the default batch of 50000 keys,
                // this bounds a run to 2,500,000 deleted download-batch rows; the rest waits for
                // the next execution.
                int i = 0;
                while (i < 50) {
                    int result = deleteOverdueInvoiceAccount();//删除下载批次
                    if (result == 0) {//为0时,代表无数据可删
                        break;//跳出循环
                    }
                    i++;
                }
                i = 0;
                // updateDownAccountOrg handles up to 10000 accounts per pass, so this loop touches
                // at most 500000 per run. It returns 0 at once when switched off or when no
                // account lacks an org, which ends the loop.
                while (i < 50) {
                    //初始化下载台账org
                    int result = updateDownAccountOrg();
                    if (result == 0) {
                        break;
                    }
                    i++;
                }
                i = 0;
                // deleteOverdueInvoiceTpl returns 0 on an exception as well as on an empty result,
                // so a failing delete ends this loop instead of being retried 50 times.
                while (i < 50) {
                    //删除过期的下载临时数据
                    int result = deleteOverdueInvoiceTpl();
                    if (result == 0) {
                        break;
                    }
                    i++;
                }
                //发票再次申请
                againApply();
            } else {
                LOGGER.info("RetryDealInvoiceLookTask-Lock");
            }
        }
    }

    /**
     * 重置失败的发票状态
     */
    private void retryDealInvoice() {
        try {
            // The cutoff is midnight at the start of the day five days back. A run at any hour on
            // day 10 covers rows created from day 5 at 00:00 onward.
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - MAX_RETRY_DEAL_DATE));
            QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
            // All sync_status "0" rows in the window are loaded in one call with no row limit, set
            // to "2" with handle_num cleared, and saved together.
            QFilter statusFilter = new QFilter("sync_status", "=", "0");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_down_input", "sync_status,handle_num,modifytime", new QFilter[]{dateFilter, statusFilter});
            if (!ObjectUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("sync_status", "2");
                    dynamicObject.set("handle_num", 0);
                    dynamicObject.set("modifytime", new Date());
                }
                SaveServiceHelper.save(dynamicObjects);
            }
        } catch (Exception e) {
            LOGGER.error("重置失败的发票状态报错", e);
        }
    }

    /**
     * 重置失败的下载状态
     */
    private void retryDownInvoice() {
        try {
            String retryFlag = RimConfigUtils.getConfig("rim_deduction", "retry_down_invoice");
            String allDkType = RimConfigUtils.getConfig("rim_deduction", "retry_down_all_dktype");
            // Anything other than "1", including an unset value, disables the reset, since
            // "1".equals(null) is false.
            if (!"1".equals(retryFlag)) {
                return;
            }
            // The look-back window comes from getPageSizeFromConfig, with 5 days passed as the
            // default.
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(5, "retry_down_invoice_days");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
            QFilter dateFilter = new QFilter("apply_date", ">=", maxDate);
            QFilter statusFilter = new QFilter("gov_status", "in", new String[]{"1", "8"});
            QFilter inoutFilter = new QFilter("inout", "in", new String[]{"1", "2"});
            QFilter stepFilter = new QFilter("apply_step", "=", 1);//只为发票申请
            // Only rows at apply_step 1, with gov_status 1 or 8, inout 1 or 2, and apply_date
            // inside the window are candidates.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_down_log", "gov_status,modifytime,tax_no", new QFilter[]{dateFilter, statusFilter, inoutFilter, stepFilter});
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                return;
            }
            List<DynamicObject> updateObjs = new ArrayList<>(dynamicObjects.length);
            String taxno;
            String dkType;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // When retry_down_all_dktype is not "1", a row is reset only if
                // DeductionConstant.getDkType returns "2" for its tax number. Other rows are
                // skipped and not saved.
                if (!"1".equals(allDkType)) {
                    taxno = dynamicObject.getString("tax_no");
                    dkType = DeductionConstant.getDkType(taxno);
                    if (!"2".equals(dkType)) {
                        continue;
                    }
                }
                dynamicObject.set("gov_status", "6");
                dynamicObject.set("modifytime", new Date());
                updateObjs.add(dynamicObject);
            }
            // Only changed rows are saved, so a run where every row is skipped writes nothing.
            if (!CollectionUtils.isEmpty(updateObjs)) {
                SaveServiceHelper.save(updateObjs.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOGGER.error("重置下载状态报错", e);
        }
    }

    /**
     * 重新申请
     */
    private void againApply() {
        try {
            String retryFlag = RimConfigUtils.getConfig("rim_deduction", "hl_again_apply");
            if ("1".equals(retryFlag)) {
                // Candidates are download logs with gov_status 7, sync_type 3, download_errcode 7
                // and inout 1 or 2, created within again_apply_days (30 by default).
                QFilter qFilter = new QFilter("gov_status", "=", "7");
                qFilter.and("sync_type", "=", "3");
                qFilter.and("download_errcode", "=", "7");
                qFilter.and("inout", "in", new String[]{"1", "2"});
                int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(30, "again_apply_days");
                Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
                QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
                int queryCount = InvoiceDownloadConstant.getPageSizeFromConfig(2000, "again_apply_query_count");
                int applyCount = InvoiceDownloadConstant.getPageSizeFromConfig(100, "again_apply_count");
                // At most queryCount rows (2000 by default) are fetched with no ordering. They are
                // then shuffled, so when more rows match than applyCount, each run resubmits a
                // random subset rather than always the first rows returned.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_down_log", "id,tax_no", new QFilter[]{qFilter, dateFilter}, null, queryCount);
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    return;
                }
                Collections.shuffle(dynamicObjects);//随机排序
                int index = 0;
                String taxNo = "";
                long id = 0;
                InputOutInvoiceApplyService inputOutInvoiceApplyService = null;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    id = dynamicObject.getLong("id");
                    taxNo = dynamicObject.getString("tax_no");
                    // The apply service is obtained from the factory separately for each row's tax
                    // number.
                    inputOutInvoiceApplyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                    inputOutInvoiceApplyService.againApply(id);
                    index++;
                    // Stops after applyCount calls (100 by default). An exception from any
                    // againApply call jumps to the catch and ends the loop, leaving the remaining
                    // rows for a later run.
                    if (index >= applyCount) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("重新申请报错", e);
        }
    }
    /**
     * -------------------------------------------以下为清理逻辑------------------------------------------------------
     */

    /**
     * 清除过期的下载临时数据
     */
    private int deleteOverdueInvoiceTpl() {
        try {
            // Rows whose modifytime falls before the start of the day max_down_input days back (30
            // by default) are deleted in batches of max_delete_count keys. Returning 1 after a
            // batch makes execute call again for the next one.
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DOWN_INPUT, "max_down_input");
            int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_delete_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
            QFilter dateFilter = new QFilter("modifytime", "<", maxDate);
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_down_input", new QFilter[]{dateFilter}, null, maxDeleteCount);
            if (CollectionUtils.isEmpty(primaryKeys)) {
                return 0;
            }
            DBUtils.deleteByIds("rim_down_input", primaryKeys);
            return 1;
        } catch (Exception e) {
            LOGGER.error("清除50天前的临时数据报错", e);
            return 0;
        }

    }

    /**
     * 清除过期的下载批次数据
     */
    private int deleteOverdueInvoiceAccount() {
        try {
            // Setting not_delete_down_account to "1" turns this purge off. It then returns 0, so
            // the caller's loop ends on its first pass.
            String retryFlag = RimConfigUtils.getConfig("rim_deduction", "not_delete_down_account");
            if ("1".equals(retryFlag)) {
                return 0;
            }
            // Uses MAX_DOWN_INPUT (30 days) as its default but reads its own key,
            // max_delete_down_account, and filters on createtime rather than modifytime.
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DOWN_INPUT, "max_delete_down_account");
            int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_delete_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
            QFilter dateFilter = new QFilter("createtime", "<", maxDate);
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_down_account", new QFilter[]{dateFilter}, null, maxDeleteCount);
            if (CollectionUtils.isEmpty(primaryKeys)) {
                return 0;
            }
            DBUtils.deleteByIds("rim_down_account", primaryKeys);
            return 1;
        } catch (Exception e) {
            LOGGER.error("清除90天前的临时数据报错", e);
            return 0;
        }
    }

    /**
     * 清除过期的下载日志和申请日志
     */
    private void deleteOverdueInvoiceLog() {
        try {
            String retryFlag = RimConfigUtils.getConfig("rim_deduction", "not_delete_down_log");
            int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_delete_count");
            // The not_delete_down_log switch guards only the download-log purge. The apply-log
            // purge below runs regardless of it.
            if (!"1".equals(retryFlag)) {
                // 未配置不删除时 清除过期的下载日志
                int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DOWN_LOG_DEAL_DATE, "max_delete_down_log");
                Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
                QFilter dateFilter = new QFilter("createtime", "<", maxDate);
                List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_down_log", new QFilter[]{dateFilter}, null, maxDeleteCount);
                if (!CollectionUtils.isEmpty(primaryKeys)) {
                    DBUtils.deleteByIds("rim_down_log", primaryKeys);

                }
            }
            //清除状态为1的过期申请日志
            QFilter filter = new QFilter("status", "=", "1");
            // Apply logs with status "1" use a much shorter default age of 5 days than the 120
            // days for download logs.
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(5, "max_delete_down_apply_log");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
            QFilter dateFilter = new QFilter("createtime", "<", maxDate);
            List<Object> logList = QueryServiceHelper.queryPrimaryKeys("rim_down_apply_log", new QFilter[]{filter, dateFilter}, null, maxDeleteCount);
            DBUtils.deleteByIds("rim_down_apply_log", logList);
        } catch (Exception e) {
            LOGGER.error("清除一年前的下载日志数据报错", e);
        }
    }

    /**
     * 清除60天前的数据
     */
    private void deleteOverdueSelectAccount() {
        try {
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SELECT_ACCOUNT_DEAL_DATE, "max_select_account");
            int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_delete_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
            // The same create_time filter is reused for both select entities. Each query is
            // limited to max_delete_count keys on its own, so one run can delete up to twice that
            // many rows in total.
            QFilter dateFilter = new QFilter("create_time", "<", maxDate);
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_select_account", dateFilter.toArray(), null, maxDeleteCount);
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                DBUtils.deleteByIds("rim_select_account", primaryKeys);
            }
            List<Object> logPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_select_log", dateFilter.toArray(), null, maxDeleteCount);
            if (!CollectionUtils.isEmpty(logPrimaryKeys)) {
                DBUtils.deleteByIds("rim_select_log", logPrimaryKeys);
            }
        } catch (Exception e) {
            LOGGER.error("清除90天前的勾选日志报错", e);
        }
    }

    /**
     * 更新过期未完成的下载日志状态
     */
    private void updateOverdueDownLog() {
        try {
            int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(45, "max_update_logs");
            int maxUpdateCount = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_DELETE_COUNT, "max_update_logs_count");
            Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
            // Rows in gov_status 2 or 6 not modified for max_update_logs days (45 by default) are
            // moved to status 5. The load is capped at max_update_logs_count rows, and only one
            // batch runs per execution.
            QFilter dateFilter = new QFilter("modifytime", "<", maxDate).and("gov_status", "in", new String[]{"2", "6"});
            DynamicObject[] logObjects = BusinessDataServiceHelper.load("rim_down_log", "id,modifytime,gov_status", dateFilter.toArray(), null, maxUpdateCount);
            if (!ObjectUtils.isEmpty(logObjects)) {
                for (DynamicObject logObject : logObjects) {
                    logObject.set("modifytime", new Date());
                    logObject.set("gov_status", "5");
                }
                SaveServiceHelper.save(logObjects);
            }
        } catch (Exception e) {
            LOGGER.error("更新60天前的下载日志报错", e);
        }
    }

    /**
     * 初始化下载台账org
     */
    private int updateDownAccountOrg() {
        String flag = RimConfigUtils.getConfig("rim_deduction", "update_downaccount_org");
        // Only an explicit "0" disables this step; an unset value lets it run. This read sits
        // outside the try block.
        if ("0".equals(flag)) {
            return 0;
        }
        try {
            // org counts as missing when it is 0 or null. The most recently modified accounts come
            // first, and at most 10000 are loaded per pass.
            QFilter orgFilter = new QFilter("org", "=", 0L).or("org", "is null", null);
            DynamicObject[] accountObjects = BusinessDataServiceHelper.load("rim_down_account", "id,batch_no,org,modifytime", orgFilter.toArray(), "modifytime desc", 10000);
            // When no account is left to fill, config_value "0" is written under
            // rim_deduction_update_downaccount_org. Existing configuration rows are updated, or
            // one is created, and the cached rim_deduction entry is then removed.
            if (ObjectUtils.isEmpty(accountObjects)) {
                QFilter qFilter = new QFilter("config_key", "=", "rim_deduction_update_downaccount_org").and("config_type", "=", "rim_deduction");
                DynamicObject[] load = BusinessDataServiceHelper.load("invsm_param_configuration", "fid,config_value", qFilter.toArray());
                if (!ObjectUtils.isEmpty(load)) {
                    for (DynamicObject dynamicObject : load) {
                        dynamicObject.set("config_value", "0");
                    }
                    SaveServiceHelper.save(load);
                } else {
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                    newDynamicObject.set("config_type", "rim_deduction");
                    newDynamicObject.set("config_key", "rim_deduction_update_downaccount_org");
                    newDynamicObject.set("config_value", "0");
                    SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
                }
                CacheHelper.remove("rim_deduction");
                return 0;
            }
            // Using a set means accounts sharing a batch number add a single value to the IN
            // filter.
            Set<String> batchNos = Sets.newHashSet(new String[0]);
            Map<String, Long> orgMap = Maps.newHashMap();
            for (DynamicObject account : accountObjects) {
                batchNos.add(account.getString("batch_no"));
            }
            QFilter qFilter = new QFilter("batch_no", "in", batchNos);
            // All download logs of those batches are read, with no row limit.
            DynamicObjectCollection query = QueryServiceHelper.query("rim_down_log", "batch_no,org", qFilter.toArray());
            // When no log matches any batch, nothing is saved and 1 is returned, so execute calls
            // this method again.
            if (CollectionUtils.isEmpty(query)) {
                return 1;
            }
            for (DynamicObject dynamicObject : query) {
                // When several logs share a batch number, the org of the one read last is kept in
                // the map.
                orgMap.put(dynamicObject.getString("batch_no"), DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org")));
            }
            for (DynamicObject account : accountObjects) {
                String batchNo = account.getString("batch_no");
                Long orgId = orgMap.get(batchNo);
                // Accounts whose batch has no matching log keep their current org, but they are
                // still included in the save below.
                if (orgId != null) {
                    account.set("org", orgId);
                    account.set("modifytime", new Date());
                }
            }
            SaveServiceHelper.save(accountObjects);
        } catch (Exception e) {
            LOGGER.error("初始化下载台账org报错", e);
            // An exception returns 0, which ends the caller's loop for this run.
            return 0;
        }
        return 1;
    }
}
