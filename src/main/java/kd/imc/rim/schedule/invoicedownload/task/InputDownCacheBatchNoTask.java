/*
 * A scheduled task that, while holding a distributed lock, collects recent download-log ids whose
 * gov_status allows downloading. It splits those ids into two cache entries by download route, for
 * later polling. An entry is written only if it was empty when the run started, and no query runs
 * when both are already filled.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 加锁后将待下载的日志id按下载方式分别写入缓存，供定时获取
 **/
public class InputDownCacheBatchNoTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownCacheBatchNoTask.class);
    /**
     * Default look-back in days; the config key below can override it.
     */
    private static final Integer MAX_INPUT_DOWN_DEAL_DATE = 60;
    private static final String CONFIG_INPUT_DOWN_KEY = "inoutput_down_dates";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("获取下载批次号定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // When tryLock fails, another run holds the lock; this run only logs and does no work.
        try (DLock lock = DLock.create("InputDownCacheBatchNoTask","InputDownCacheBatchNoTask锁");){
            if (lock.tryLock()) {
                putCacheHeadDownload();
            } else {
                LOGGER.info("InputDownCacheBatchNoTask-Lock");
            }
        } catch (Throwable throwable) {
            // The exception is rethrown unchanged, so the timing log below is reached only on
            // normal completion.
            throw throwable;
        }

        long end = System.currentTimeMillis();
        LOGGER.info("获取下载批次号定时任务执行结束,耗时：" + (end - start));
    }

    private void putCacheHeadDownload() {
        String cacheCert = CacheHelper.get("invoice_full_down_cache");
        String cacheRpa = CacheHelper.get("invoice_full_down_rpa_cache");
        // If both entries already hold ids, the database is not queried at all.
        if (!StringUtils.isEmpty(cacheCert) && !StringUtils.isEmpty(cacheRpa)) {
            return;
        }
        //只取最近若干天内创建且状态允许下载的日志
        int maxDownDates = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_INPUT_DOWN_DEAL_DATE, CONFIG_INPUT_DOWN_KEY);
        // With the default of 60, the window starts at 00:00 of the day 60 days before today.
        Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDownDates));
        QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
        QFilter govStatusFilter = new QFilter("gov_status", "in",
                InvoiceDownloadConstant.ALLOW_DOWN_STATUS);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log",
                "id,tax_no,inout",
                new QFilter[]{govStatusFilter, dateFilter});

        if (CollectionUtils.isNotEmpty(collection)) {
            // Sets drop duplicate ids.
            Set<Long> certIdList = Sets.newHashSet();
            Set<Long> rpaIdList = Sets.newHashSet();
            // Routing rules: a tax number not of type DK_TYPE_NEW_ETAX goes to cert; for new-etax
            // numbers, inout "3" goes to rpa and any value other than "1" or "2" goes to cert. For
            // "1" and "2" the async setting decides, with async going to cert and otherwise rpa.
            for (DynamicObject dynamicObject : collection) {
                String taxNo = dynamicObject.getString("tax_no");
                String inout = dynamicObject.getString("inout");
                String dkType = DeductionConstant.getDkType(taxNo);
                if (!DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
                    certIdList.add(dynamicObject.getLong("id"));
                    continue;
                }
                if ("3".equals(inout)) {
                    rpaIdList.add(dynamicObject.getLong("id"));
                    continue;
                }
                if (!"1".equals(inout) && !"2".equals(inout)) {
                    certIdList.add(dynamicObject.getLong("id"));
                    continue;
                }
                //判断是否异步下载
                if (InvoiceDownloadConstant.isAsyncDown(taxNo)) {
                    certIdList.add(dynamicObject.getLong("id"));
                } else {
                    rpaIdList.add(dynamicObject.getLong("id"));
                }
            }
            // Both sets are built on every run, but a set is discarded when its entry was already
            // filled at the start; a filled entry is never overwritten. The lifetime is
            // 60*60*hours, so the default 36 gives 129600.
            if (StringUtils.isEmpty(cacheCert) && CollectionUtils.isNotEmpty(certIdList)) {
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "invoice_full_down_cache_hours");
                CacheHelper.put("invoice_full_down_cache", SerializationUtils.toJsonString(certIdList)
                        , 60 * 60 * maxHours);
            }
            if (StringUtils.isEmpty(cacheRpa) && CollectionUtils.isNotEmpty(rpaIdList)) {
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "invoice_full_down_rpa_cache_hours");
                CacheHelper.put("invoice_full_down_rpa_cache", SerializationUtils.toJsonString(rpaIdList)
                        , 60 * 60 * maxHours);
            }
        }
    }
}
