/*
 * Scheduled retry of historical invoice download sync logs for the rim app, kept in
 * rim_his_sync_log. When syncing is needed and a cluster lock is won, updateWaiting first moves
 * stale waiting logs to status 2 and, once a day after 03:00, recreates yesterday's logs as status
 * 2. execute then loads up to 1000 status-2 logs within the deal-times limit and resyncs each past
 * date. Old finished logs are purged about once a day behind a cache flag. The AWS file download
 * is started on every run, outside the sync check and the lock.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 定时重新拉取历史数据的发票
 **/
public class InvoiceHisDataFailJob extends AbstractTask {

    private static final Log logger = LogFactory.getLog(InvoiceHisDataFailJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        if (InvoiceHisDataSyncService.needSync()) {
            DLock lock = DLock.create("InvoiceHisDataFailJob", "下载历史发票定时任务锁");
            if (lock.tryLock()) {
                try {
                    // Must run before the status-2 query below, so logs it resets or creates in
                    // this same run are picked up at once.
                    updateWaiting();
                    // Midnight today; only logs whose data_date falls strictly before it are
                    // resynced, so a log for today stays untouched until tomorrow.
                    Date date = DateUtils.trunc(new Date());
                    QFilter filter = new QFilter("status", "=", "2");
                    QFilter appFilter = new QFilter("appid", "=", "rim");
                    QFilter timeFilter = new QFilter("deal_times", "<=", getMaxDealTimes());
                    // At most 1000 ids per run; any remaining failed logs wait for later
                    // executions.
                    List<Object> collection = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log", new QFilter[] { filter, timeFilter, appFilter }, "id", 1000);
                    if (!CollectionUtils.isEmpty(collection)) {
                        logger.info("InvoiceHisDataFailJob需要重新处理{}", collection.size());
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
                        DynamicObject[] logList = BusinessDataServiceHelper.load(collection.toArray(), mainEntityType);
                        for (DynamicObject logObj : logList) {
                            String dataDateString = logObj.getString("data_date");
                            if (!StringUtils.isEmpty(dataDateString)) {
                                Date dataDate = DateUtils.stringToDate(dataDateString);
                                if (dataDate.compareTo(date) < 0) {
                                    // The single data_date string is passed as both range start
                                    // and end, so each call resyncs exactly that one day for the
                                    // log's org and client.
                                    InvoiceHisDataSyncService.sync(logObj.getLong("id"), DynamicObjectUtil.getDynamicObjectLongValue(logObj.get("org")), logObj.getString("clientid"), dataDateString, dataDateString,
                                            "2");
                                }
                            }
                        }
                    }

                    String flag = CacheHelper.get("InvoiceHisDataFailJob-clear");
                    // The flag lives 3600*24-600 = 85800 seconds, ten minutes under a day, so the
                    // purge runs roughly once daily even if the job fires at slightly varying
                    // times.
                    if (flag == null) {
                        clear();
                        // 约一天过期
                        CacheHelper.put("InvoiceHisDataFailJob-clear", "1", 3600 * 24 - 600);
                    }

                } finally {
                    // Released in finally so an exception from sync or save does not leave the
                    // lock held.
                    lock.unlock();
                }
            }
        } else {
            logger.info("下载发票历史数据定时任务执行unlock结束 ");
        }
        // Runs on every execution, whether or not sync was needed or the lock was taken.
        FileHandleService.startDownAwsFile("0");
    }

    /**
     * Status 1 logs are dropped once their end_time is 5 days old and status 0 logs after 20 days;
     * status 2 logs are not removed by this method.
     */
    private void clear() {
        //清除5天前状态为1的日志
        QFilter filter = new QFilter("status", "=", "1");
        QFilter dateFilter = new QFilter("end_time", "<=", DateUtils.addDay(new Date(), -5));
        DeleteServiceHelper.delete("rim_his_sync_log", new QFilter[]{filter,dateFilter});
        //清除20天前状态为0的日志
        filter = new QFilter("status", "=", "0");
        dateFilter = new QFilter("end_time", "<=", DateUtils.addDay(new Date(), -20));
        DeleteServiceHelper.delete("rim_his_sync_log", new QFilter[]{filter,dateFilter});
    }

    /**
     * Works in two phases: reset stale status-0 logs for retry, then regenerate yesterday's logs
     * once per day.
     */
    private void updateWaiting() {
        QFilter filter = new QFilter("status", "=", "0");
        QFilter typeFilter = null;
        QFilter appFilter = new QFilter("appid", "=", "rim");
        QFilter timeFilter = new QFilter("deal_times", "<=", getMaxDealTimes());
        List<Object> collection = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log", new QFilter[] { filter, typeFilter, timeFilter, appFilter }, "id", 1000);
        Date currentDate = DateUtils.trunc(new Date());
        if (!CollectionUtils.isEmpty(collection)) {
            logger.info("InvoiceHisDataFailJob需要重新处理{}", collection.size());
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
            DynamicObject[] logList = BusinessDataServiceHelper.load(collection.toArray(), mainEntityType);
            List<DynamicObject> updateList = new ArrayList<>(logList.length);
            for (DynamicObject logObj : logList) {
                String dataDateString = logObj.getString("data_date");
                if (!StringUtils.isEmpty(dataDateString)) {
                    Date dataDate = DateUtils.stringToDate(dataDateString);
                    // Resetting start_time, end_time, page_no and msg makes the resync start again
                    // from page 0; e.g. a status-0 log for yesterday becomes status 2 while one
                    // for today stays 0.
                    if (dataDate.compareTo(currentDate) < 0) {
                        logObj.set("status", "2");
                        logObj.set("start_time", null);
                        logObj.set("end_time", null);
                        logObj.set("page_no", 0);
                        logObj.set("msg", "");
                        updateList.add(logObj);
                    }
                }
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }

        Date lastDate = DateUtils.addDay(new Date(), -1);
        String lastDateStr = DateUtils.format(lastDate);

        // 03:00 today; the regeneration below only runs once the current time is past this hour.
        Date current3Hour = DateUtils.addHour(currentDate, 3);
        // 判断下是否需要重跑前一天的日志
        String key = "InvoiceHisDataFailJob-updateYesDate" + lastDateStr;
        String flag = CacheHelper.get(key);
        if (current3Hour.compareTo(new Date()) < 0 && flag == null) {
            List<Map<String, Object>> clientList = InvoiceHisDataSyncService.queryClients();
            if (!CollectionUtils.isEmpty(clientList)) {
                logger.info("InvoiceHisDataFailJob重新处理前一天的数据{}", clientList.size());
                Set<String> set = new HashSet<>(8);
                //先清除前一天的所有的同步日志
                QFilter dateFilter = new QFilter("data_date", "=", lastDateStr);
                // Removes every rim log for yesterday whatever its status, before fresh ones are
                // inserted, so that day is rebuilt from scratch.
                DeleteServiceHelper.delete("rim_his_sync_log", new QFilter[]{typeFilter,dateFilter,appFilter});

                List<DynamicObject> saveList = new ArrayList<>(clientList.size());
                for (Map<String, Object> obj : clientList) {
                    String clientId = (String) obj.get("clientid");
                    String clientSecret = (String) obj.get("client_secret");
                    if (!StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientSecret)) {
                        // Clients are deduplicated on clientid concatenated with client_secret; a
                        // client missing either value is skipped.
                        if (!set.add(clientId + clientSecret)) {
                            continue;
                        }
                        Long orgId = Long.valueOf(String.valueOf(obj.get("org")));
                        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_log");
                        logObj.set("deal_times", 0);
                        logObj.set("start_time", new Date());
                        logObj.set("org", orgId);
                        logObj.set("success", 0);
                        logObj.set("page_no", 0);
                        logObj.set("tax_no", obj.get("tax_no"));
                        logObj.set("company_name", obj.get("company_name"));
                        logObj.set("clientid", clientId);
                        logObj.set("data_date", lastDateStr);
                        logObj.set("sync_type", "2");
                        logObj.set("appid", "rim");
                        logObj.set("data_date_start", DateUtils.trunc(lastDate));
                        // The log covers yesterday from midnight to 23:59:59, and status 2 with
                        // deal_times 0 lets the query in execute resync it in this same run.
                        logObj.set("data_date_end", DateUtils.stringToDate(lastDateStr + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
                        logObj.set("status", "2");
                        saveList.add(logObj);
                    }
                }
                if (!saveList.isEmpty()) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            }
            // Set even when no clients were found, so the day is not regenerated again until the
            // flag expires after 86400 seconds.
            CacheHelper.put(key, "1", 86400);
        }
    }

    private int getMaxDealTimes() {
        // A configured value below 1, e.g. 0, falls back to 4; a value of 6 lets logs with up to 6
        // deal times be picked.
        int dealTimes = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("his_dealtimes")).intValue();
        if (dealTimes < 1) {
            return 4;
        }
        return dealTimes;
    }

}
