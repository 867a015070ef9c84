/*
 * Downloads input invoices through RPA accounts on a schedule, with one cluster-wide lock so only
 * one run proceeds at a time. execute loads a batch of rim_down_log records from the
 * invoice_full_down_rpa_cache list and passes them to downInvoice. downInvoice groups the records
 * by tax number and annotates and drops tax numbers with no configured account. It then regroups
 * the accounts by account plus city and hands each group to handleDown, which runs an
 * InvoiceDownServiceTask either inline or on a shared 8-thread pool. Tax numbers reported as
 * failing go into one set that both passes share; a second handleDown pass retries only those tax
 * numbers, with a separately configured per-task maximum.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

public class InputDownloadByRpaClientTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InputDownloadByRpaClientTask.class);
    private static final String CONFIG_KEY = "rpa_inoutput_down_size";
    /**
     * Sets the size of the shared static pool and is also the batch size passed to
     * CommonUtils.futureWait when throttling and draining.
     */
    private static final int THREADPOOL_SIZE = 8;
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputDownloadByRpaClientTask", THREADPOOL_SIZE);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载RPA进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // tryLock does not wait, so if another node holds the lock this run only logs and ends;
        // try-with-resources releases the lock either way.
        try (DLock lock = DLock.create("InputDownloadByRpaClientTask", "InputDownloadByRpaClientTask")) {
            if (lock.tryLock()) {
                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_rpa_cache");
                // 批次量获取配置信息(不配置默认900)
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                // The same cache key is passed here as to getDownIds, and pageSize is the
                // configured batch size, 900 when the key is absent.
                DynamicObject[] downLogDynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_log",
                        downLogIds, pageSize, "invoice_full_down_rpa_cache");

                downInvoice(requestContext, downLogDynamicObjects);
            } else {
                LOGGER.info("InputDownloadByRpaClientTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载RPA进项发票数据定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * 按税号分组下载发票
     */
    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject) {
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }
        // Records with an empty tax_no are filtered out here and take no part in either download
        // pass.
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObject));
        Map<String, List<DynamicObject>> logGroupMap =
                downLogList.stream().filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                        .collect(Collectors.groupingBy(s -> s.getString("tax_no")));

        List<String> taxNos = new ArrayList<>(logGroupMap.keySet());

        // Each returned account carries taxNo, account and city, which the grouping steps below
        // read.
        List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(taxNos);
        Set<String> haveAccountTaxNos = inputAccounts.stream().map(s -> s.getString("taxNo")).collect(Collectors.toSet());

        // Removes tax numbers without an account from logGroupMap in place, so it must run before
        // the emptiness check below.
        handleNotAccount(haveAccountTaxNos, logGroupMap);

        if (CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }

        // 按账号+城市分组
        Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream().collect(Collectors.groupingBy(s -> s.getString("account") + s.getString("city")));

        int downMaxNum = InvoiceDownloadConstant.getPageSizeFromConfig(10, "taxno_down_max_size");

        // A value of "1" runs each task inline on this thread instead of on the pool.
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "rpa_down_singlethread");

        Set<String> failTaxNos = new CopyOnWriteArraySet<>();
        handleDown(requestContext, logGroupMap, accountGroupMap, downMaxNum, isSinglethread, failTaxNos);

        //把本来就没有下到发票的税号再下一下
        if (!failTaxNos.isEmpty()){
            // Keeps only the failed tax numbers. accountGroupMap is not filtered, so every account
            // group is visited again, but dropped tax numbers now get null from logGroupMap and
            // add no logs.
            Iterator<String> iterator = logGroupMap.keySet().iterator();
            while (iterator.hasNext()) {
                String taxNo = iterator.next();
                if (!failTaxNos.contains(taxNo)){
                    iterator.remove();
                }
            }
            // Defaults to 2 when unset; the same failTaxNos set is passed in again, so it keeps
            // the first pass's entries.
            int downMaxNum2 = InvoiceDownloadConstant.getPageSizeFromConfig(2, "taxno_down_max_size2");
            handleDown(requestContext, logGroupMap, accountGroupMap, downMaxNum2, isSinglethread,failTaxNos);
        }

    }



    /**
     * For each account+city group, waits up to 2000 ms for a per-group distributed lock, gathers
     * the download logs of all the group's tax numbers and runs one task. A group whose lock is
     * busy is logged and skipped in this pass.
     */
    private void handleDown(RequestContext requestContext, Map<String, List<DynamicObject>> logGroupMap,
                            Map<String, List<JSONObject>> accountGroupMap, int downMaxNum, String isSinglethread,
                            Set<String> failTaxNos){
        List<Future<String>> futureList = new ArrayList<>(THREADPOOL_SIZE);
        Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
        int index = 0;
        List<String> taxNos = new ArrayList<>(8);
        for (Map.Entry<String, List<JSONObject>> entry : entries) {
            String entryKey = entry.getKey();
            // The lock name is built from the group key, so concurrent runs working on the same
            // account and city take turns.
            try (DLock dLock = LockUtils.createDLockByMd5("rim.account-" + entryKey, "rpa_account_lock")) {
                if (dLock.tryLock(2000)) {
                    List<JSONObject> accounts = entry.getValue();
                    List<DynamicObject> downLogs = new ArrayList<DynamicObject>(8);
                    // The list is reused across groups and must be cleared so that an inline
                    // failure marks only this group's tax numbers.
                    taxNos.clear();
                    for (JSONObject account : accounts) {
                        String taxNo = account.getString("taxNo");
                        taxNos.add(taxNo);
                        List<DynamicObject> dynamicObjectList = logGroupMap.get(taxNo);
                        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                            downLogs.addAll(dynamicObjectList);
                        }
                    }
                    InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, downLogs, downMaxNum);
                    // On the inline path, any non-empty return marks every tax number in the group
                    // as failed; continue skips the pool submission.
                    if ("1".equals(isSinglethread)) {
                        try {
                            String rtn = task.call();
                            if (StringUtils.isNotEmpty(rtn)){
                                addFailTaxNo(taxNos, failTaxNos);
                            }
                        } catch (Exception e) {

                        }
                        continue;
                    }

                    // index counts submissions so that futureWait can block in batches of
                    // THREADPOOL_SIZE; the strings it returns are added to failTaxNos as they are.
                    futureList.add(threadPool.submit(task));
                    index++;

                    List<String> rtnList = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                    if (!CollectionUtils.isEmpty(rtnList)){
                        addFailTaxNo(rtnList, failTaxNos);
                    }
                } else {
                    LOGGER.info("locked:" + entryKey);
                }
            }
        }
        // Waits on the futures still pending after the loop and collects their results the same
        // way.
        List<String> rtnList = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        if (!CollectionUtils.isEmpty(rtnList)){
            addFailTaxNo(rtnList, failTaxNos);
        }
    }



    /**
     * Writes a "no account configured" description onto the download logs of each tax number
     * missing from haveAccountTaxNos, then removes those tax numbers from the map. Removal is a
     * separate iterator loop because removing keys during the entrySet for-each would throw
     * ConcurrentModificationException. A null set returns without any change.
     */
    private void handleNotAccount(Set<String> haveAccountTaxNos, Map<String, List<DynamicObject>> logGroupMap) {
        if (haveAccountTaxNos == null || CollectionUtils.isEmpty(logGroupMap)){
            return;
        }

        for(Map.Entry<String, List<DynamicObject>> entry : logGroupMap.entrySet()) {
            String taxNo = entry.getKey();
            if (!haveAccountTaxNos.contains(taxNo)) {
                InvoiceDownHelper.updateDescription(entry.getValue(),
                        String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
                                "InputDownloadByRpaClientTask_0", "imc-rim-formplugin"), taxNo));
            }
        }

        for (Iterator<String> iterator = logGroupMap.keySet().iterator(); iterator.hasNext(); ) {
            String taxNo = iterator.next();
            if (!haveAccountTaxNos.contains(taxNo)) {
                iterator.remove();
            }
        }
    }


    private void addFailTaxNo(List<String> resultList, Set<String> failTaxNos){
        if (CollectionUtils.isEmpty(resultList)){
            return;
        }

        for (String result : resultList) {
            addFailTaxNo(result, failTaxNos);
        }
    }


    /**
     * Null sets and empty strings are ignored, so blank task results never count as failures.
     */
    private void addFailTaxNo(String result, Set<String> failTaxNos){
        if (failTaxNos == null || StringUtils.isEmpty(result)){
            return;
        }
        failTaxNos.add(result);
    }
}
