/*
 * Scheduled job that refills three cache entries of rim_down_init config ids, one per download
 * kind: header (invoice_head_down_cache), incremental (invoice_increment_down_cache) and full
 * (invoice_down_init_cache). Work runs under a distributed lock. Configs in use are queried only
 * when at least one entry is empty, and only the empty entries are rebuilt from that single query.
 * A config joins an entry when its output_download string contains the matching comma-wrapped
 * code. Each entry is written with a lifetime taken from its own hours setting, and
 * TableHeadDownloadTask and SynchPermitTask read the header and full entries.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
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
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 获取发票头数据定时任务
 */
public class TableHeadApplyTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("获取发票头数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        try (DLock lock = DLock.create("TableHeadApplyLockTask", "TableHeadApplyLockTask锁");) {
            /* 尝试获取锁，仅当锁可用时才获取，获取到锁后返回true，否则返回false。*/
            if (lock.tryLock()) {
                putCacheHeadDownload();
            } else {
                LOGGER.info("TableHeadApplyLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("获取发票头数据定时任务执行结束,耗时：" + (end - start));
    }


    /**
     * 把能下载表头的配置id放入缓存
     */
    private void putCacheHeadDownload() {
        String cacheHeader= CacheHelper.get("invoice_head_down_cache");
        String cacheIncremen= CacheHelper.get("invoice_increment_down_cache");
        String cacheFull= CacheHelper.get("invoice_down_init_cache");
        // An entry found non-empty is left untouched, so config changes reach it only once it is
        // empty again.
        if(StringUtils.isEmpty(cacheHeader) || StringUtils.isEmpty(cacheIncremen) || StringUtils.isEmpty(cacheFull)){
            QFilter usestateFilter = new QFilter("usestate", "=", Boolean.TRUE);
            // The userorg tax number is selected only for the incremental check, which needs a tax
            // number per row.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_init", "id,output_download,userorg.taxpayer_tax_no", usestateFilter.toArray());
            if(!ObjectUtils.isEmpty(collection)){
                if(StringUtils.isEmpty(cacheHeader)){
                    putTableHeadInitId(collection);
                }

                if(StringUtils.isEmpty(cacheIncremen)){
                    putLqIncrementInitId(collection);
                }

                if(StringUtils.isEmpty(cacheFull)){
                    putFullDownInitId(collection);
                }
            }

        }
    }

    /**
     * 增量下载的配置id存入缓存
     */
    private void putLqIncrementInitId(DynamicObjectCollection collection){
        // A config is added if any of its returned rows passes both checks, and the Set keeps its
        // id only once.
        Set<Long> incrementIdList = Sets.newHashSet();
        for (DynamicObject dynamicObject : collection) {
            String outputDownload = dynamicObject.getString("output_download");
            // Codes are matched with commas on both sides, so output_download must be
            // comma-wrapped. For example, ",1,4," matches code 4 here and code 1 for the full
            // entry, while a bare "4" matches nothing.
            if(StringUtils.isNotEmpty(outputDownload) && outputDownload.contains(",4,")){
                String taxNo = dynamicObject.getString("userorg.taxpayer_tax_no");
                String dkType = DeductionConstant.getDkType(taxNo);
                // Besides code 4, the value DeductionConstant.getDkType returns for this row's tax
                // number must equal "5".
                if ("5".equals(dkType)) {
                    incrementIdList.add(dynamicObject.getLong("id"));
                }
            }
        }
        // If no config qualifies, nothing is written, so the entry stays empty and the next run
        // queries again.
        if(!CollectionUtils.isEmpty(incrementIdList)){
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "invoice_increment_down_cache_hours");
            // The lifetime is converted from hours to seconds: 24 hours gives 86400.
            CacheHelper.put("invoice_increment_down_cache", SerializationUtils.toJsonString(incrementIdList), maxHours * 60 *60);
        }
    }

    /**
     * 申请表头下载数据放入缓存
     */
    private void putTableHeadInitId(DynamicObjectCollection collection){
        // The parallel stream only filters and maps; collecting into a Set drops any duplicate
        // ids.
        Set<Long> idList = collection.parallelStream().filter(s -> StringUtils.isNotEmpty(s.getString("output_download"))
                && s.getString("output_download").contains(",3,")).map(s -> s.getLong("id"))
                .collect(Collectors.toSet());

        if(!CollectionUtils.isEmpty(idList)){
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "invoice_head_down_cache_hours");
            CacheHelper.put("invoice_head_down_cache", SerializationUtils.toJsonString(idList), maxHours * 60 *60);
        }
    }

    /**
     * 申请全量下载数据放入缓存
     */
    private void putFullDownInitId(DynamicObjectCollection collection){
        // Any one of codes 1, 2 or 6 qualifies. For example, ",3,6," puts a config in both the
        // header and the full entries.
        Set<Long> idList = collection.parallelStream().filter(s -> StringUtils.isNotEmpty(s.getString("output_download"))
                && (s.getString("output_download").contains(",1,")
                    ||s.getString("output_download").contains(",2,")
                    ||s.getString("output_download").contains(",6,")
                    )).map(s -> s.getLong("id"))
                .collect(Collectors.toSet());
        if(!CollectionUtils.isEmpty(idList)){
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "invoice_down_init_cache_hours");
            CacheHelper.put("invoice_down_init_cache", SerializationUtils.toJsonString(idList), maxHours * 60 *60);
        }
    }
}
