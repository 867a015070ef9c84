/*
 * Polls the results of asynchronous deduction selections for `rim_select_log` records whose
 * `handle_status` is 3. It first caches their ids, then works through them page by page, grouping
 * each page's logs by tax number and running an `AsyncDeductServiceTask` for each group. Tax
 * numbers of the new e-tax type take a separate path: those without an input account run inline,
 * while the rest are grouped by account and city under a per-group distributed lock. Tasks run
 * either on the calling thread or on one static fixed pool shared by every run of this task.
 */
package kd.imc.rim.schedule.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 异步勾选结果查询定时任务
 *
 */
public class AsyncDeductSelectTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectTask.class);

    /**
     * Also passed to `CommonUtils.futureWait` as the limit alongside the submitted count.
     */
    private static final int THREADPOOL_SIZE = 10;
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("AsyncDeductSelectTask",
            THREADPOOL_SIZE);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("异步勾选结果查询定时任务执行开始... ");
        // The named distributed lock lets only one run proceed at a time; a run that fails
        // `tryLock` only logs and exits, and try-with-resources releases the lock either way.
        try (DLock lock = DLock.create("AsyncDeductSelectTask", "AsyncDeductSelectTask")) {
            if (lock.tryLock()) {
                if (!putIdToCache()) {
                    return;
                }
                // Page size defaults to 800 and page count to 100, so one run reads at most 100
                // pages (80,000 logs with the defaults).
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(800, "async_deduct_size");
                int countPages = InvoiceDownloadConstant.getPageSizeFromConfig(100, "async_deduct_count_page");
                for (int i = 1; i <= countPages; i++) {
                    int result = queryLogByQueue(pageSize, requestContext);
                    // A page that finds no cached ids ends the loop before `countPages` is
                    // reached.
                    if (result < 1) {
                        break;
                    }
                }
            } else {
                LOGGER.info("AsyncDeductSelectTask-Lock");
            }
        }
        LOGGER.info("异步勾选结果查询定时任务执行结束... ");
    }

    /**
     * 将要处理的日志id放到缓存
     */
    private boolean putIdToCache() {

        // The query runs only when the cache is empty, so ids left over from an earlier run are
        // worked off before any new ones are loaded.
        String cache = CacheHelper.get("async_deduct_cache");
        if (StringUtils.isEmpty(cache)) {
            QFilter handleStatusFilter = new QFilter("handle_status", "=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_select_log",
                    "id", handleStatusFilter.toArray());
            if (CollectionUtils.isEmpty(collection)) {
                return false;
            }
            // Collecting into a set drops duplicate ids.
            Set<Long> ids = collection.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "async_deduct_cache_hours");
            // The expiry is in seconds: with the default 24 hours it is 24 * 60 * 60 = 86,400.
            CacheHelper.put("async_deduct_cache", SerializationUtils.toJsonString(ids), maxHours * 60 * 60);
        }
        return true;
    }

    private int queryLogByQueue(int pageSize, RequestContext rc) {

        int result = 0;
        // Returns 1 whenever the cached id list is non-empty at the final check, and 0 otherwise,
        // which is what stops the paging loop.
        List<Long> selectLogIds = InvoiceDownTaskHelper.getDownIds("async_deduct_cache");
        if (CollectionUtils.isEmpty(selectLogIds)) {
            return result;
        }
        DynamicObject[] selectLogs = InvoiceDownTaskHelper.getDownDynamicObject("rim_select_log",
                selectLogIds, pageSize, "async_deduct_cache");
        handle(selectLogs, rc);
        if (!selectLogIds.isEmpty()) {
            result = 1;
        }
        return result;
    }

    private void handle(DynamicObject[] selectLogs, RequestContext rc) {
        // Read once per page; the value "1" makes every task run on the scheduler thread instead
        // of the pool.
        final String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "sync_deduct_thread");

        if (ObjectUtils.isEmpty(selectLogs)) {
            return;
        }
        List<DynamicObject> collection = new ArrayList<>(Arrays.asList(selectLogs));
        // Logs with an empty `tax_no` are left out of every group, so this page never hands them
        // to a task.
        Map<String, List<DynamicObject>> logGroupMap = collection.stream().filter(s -> StringUtils.isNotEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));

        List<String> taxNos = new ArrayList<>(logGroupMap.keySet());
        List<String> rpaTaxNos = new ArrayList<>(8);
        for (String taxNo : taxNos) {
            // Tax numbers whose deduction type is the new e-tax type are routed to the RPA path.
            String dkType = DeductionConstant.getDkType(taxNo);
            if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
                rpaTaxNos.add(taxNo);
            }
        }
        Map<String, List<DynamicObject>> rpaLogGroupMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(rpaTaxNos)) {
            // Removing them from both the list and the original map keeps the two paths disjoint,
            // so no log is handled twice within one page.
            taxNos.removeAll(rpaTaxNos);
            //将RPA税号的日志移到单独分组
            for (String rpaTaxNo : rpaTaxNos) {
                rpaLogGroupMap.put(rpaTaxNo, logGroupMap.remove(rpaTaxNo));
            }
        }
        // Both calls end by waiting on their futures, so all work for this page finishes before
        // the next page is read.
        handleCertData(taxNos, logGroupMap, rc, isSinglethread);
        handleRpaData(rpaTaxNos, rpaLogGroupMap, rc, isSinglethread);
    }

    private void handleCertData(List<String> taxNos, Map<String, List<DynamicObject>> logGroupMap,
                                RequestContext rc, final String isSinglethread) {
        if (CollectionUtils.isEmpty(taxNos) || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        //1、循环执行
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        int index = 0;
        // Iterates the map rather than `taxNos`, which is only checked for emptiness.
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            List<DynamicObject> logs = entry.getValue();
            if (CollectionUtils.isEmpty(logs)) {
                continue;
            }
            AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, logs);
            if ("1".equals(isSinglethread)) {
                try {
                    task.call();
                } catch (Exception e) {
                    // A failing group is skipped so the remaining tax numbers still run.
                    continue;
                }
            } else {
                //2、提交线程池
                futureList.add(threadPool.submit(task));
                index++;
                //3、判断线程数量
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
        }
        //4、join
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }


    private void handleRpaData(List<String> taxNos, Map<String, List<DynamicObject>> logGroupMap,
                               RequestContext rc, final String isSinglethread) {

        if (CollectionUtils.isEmpty(taxNos) || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        //查询税号有哪些账号
        List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(taxNos);
        // The set holds the tax numbers that have at least one input account.
        Set<String> haveAccountTaxNos = inputAccounts.stream().map(s -> s.getString("taxNo")).collect(Collectors.toSet());
        //1、没有账号的税号直接执行
        handleNotAccount(haveAccountTaxNos, logGroupMap, rc);
        if (CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        //2、将账号和城市相同的放入同一组
        Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream()
                .collect(Collectors.groupingBy(s -> s.getString("account") + s.getString("city")));
        //3、循环执行
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
        int index = 0;
        for (Map.Entry<String, List<JSONObject>> entry : entries) {
            String entryKey = entry.getKey();
            String lockKey = "rim." + "account-" + entryKey;
            //4、多台部署，相同账号多和税号不能并发
            try (DLock dLock = LockUtils.createDLockByMd5(lockKey, "rpa_account_lock")) {
                // A group whose lock another server holds beyond the 2000 wait is skipped this
                // round and only logged.
                if (dLock.tryLock(2000)) {
                    List<JSONObject> accounts = entry.getValue();
                    List<DynamicObject> selectLogs = new ArrayList<>(8);
                    // Logs of every tax number under the account are merged into one task; a tax
                    // number listed under two account/city keys has its logs added to both groups.
                    for (JSONObject account : accounts) {
                        List<DynamicObject> dynamicObjectList = logGroupMap.get(account.getString("taxNo"));
                        if (CollectionUtils.isEmpty(dynamicObjectList)) {
                            continue;
                        }
                        selectLogs.addAll(dynamicObjectList);
                    }
                    AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, selectLogs);
                    if ("1".equals(isSinglethread)) {
                        try {
                            task.call();
                        } catch (Exception e) {
                            continue;
                        }
                    } else {
                        futureList.add(threadPool.submit(task));
                        index++;
                        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                    }
                } else {
                    LOGGER.info("locked:" + entryKey);
                }
            }
        }
        //5、join
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }

    private void handleNotAccount(Set<String> haveAccountTaxNos, Map<String, List<DynamicObject>> logGroupMap,
                                  RequestContext rc) {
        if (haveAccountTaxNos == null || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : logGroupMap.entrySet()) {
            String taxNo = entry.getKey();
            //没有账号的税号执行请求
            if (!haveAccountTaxNos.contains(taxNo)) {
                AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, entry.getValue());
                try {
                    task.call();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        //移除不需要再处理的
        Iterator<String> iterator = logGroupMap.keySet().iterator();
        while (iterator.hasNext()) {
            String taxNo = iterator.next();
            if (!haveAccountTaxNos.contains(taxNo)) {
                iterator.remove();
            }
        }
    }

}
