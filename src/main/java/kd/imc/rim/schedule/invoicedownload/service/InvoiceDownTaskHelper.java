/*
 * Pages through record ids held in a cache entry, so a scheduled task can work through a large id
 * set in batches across runs. getDownIds reads the ids still stored under a cache key.
 * getDownDynamicObject loads the next page of those ids as entity objects, then writes the
 * leftover ids back under the same key, or removes the key once the last page is taken.
 */
package kd.imc.rim.schedule.invoicedownload.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.schedule.invoicedownload.task.TableHeadApplyTask;

public class InvoiceDownTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    /**
     * With 250 ids and pageSize 100, it loads the first 100, leaves 150 in the caller's list and
     * caches them. With 80 ids, it loads all of them and clears the key.
     */
    public static DynamicObject[] getDownDynamicObject(String entity, List<Long> idList, int pageSize, String cacheKey) {
        DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
            if (idList.size() <= pageSize) {
                downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
                CacheHelper.remove(cacheKey);
            } else {
                List<Long> downIdList = idList.subList(0, pageSize);
                downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(), mainEntityType);
                // removeAll drops every occurrence of a page id, so duplicates later in the list
                // go too.
                idList.removeAll(downIdList);
                // The cache lifetime in hours is read from config under cacheKey plus "_hours",
                // with 24 passed as the default, and is then converted to seconds.
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, cacheKey + "_hours");
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(idList)
                        , 60 * 60 * maxHours);
            }
        }
        return downInitDynamicObjects;
    }

    public static List<Long> getDownIds(String cacheKey) {
        String cache = CacheHelper.get(cacheKey);
        // A missing or empty cache entry yields an immutable empty list.
        List<Long> idList = Collections.emptyList();
        if (!StringUtils.isEmpty(cache)) {
            idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
        }
        LOGGER.info("{}剩余下载数量:{}", cacheKey, Integer.valueOf(idList.size()));
        return idList;
    }

}
