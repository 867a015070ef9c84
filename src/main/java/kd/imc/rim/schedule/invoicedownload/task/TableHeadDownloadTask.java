/*
 * Scheduled job that, under a distributed lock, loads the rim_down_init configs whose ids are in
 * invoice_head_down_cache (filled by TableHeadApplyTask), in pages sized by head_down_size. For
 * each taxpayer org of each loaded config, it runs a download through a service from
 * InvoiceDownServiceFactory. The head pass covers every config and org before the taxperiod pass
 * starts.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 发票头数据下载定时任务
 */
public class TableHeadDownloadTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TableHeadDownloadTask.class);

    private static final String CONFIG_KEY = "head_down_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载发票头数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // Read before the lock is taken, so it is fetched even when another run already holds the
        // lock.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(200, CONFIG_KEY);

        try (DLock lock = DLock.create("TableHeadDownloadLockTask", "TableHeadDownloadLockTask锁");) {
            /* 尝试获取锁，仅当锁可用时才获取，获取到锁后返回true，否则返回false。*/
            if (lock.tryLock()) {
                List<Long> idList = InvoiceDownTaskHelper.getDownIds("invoice_head_down_cache");
                DynamicObject[] dynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init", idList, pageSize, "invoice_head_down_cache");
                if (ObjectUtils.isEmpty(dynamicObjects)) {
                    // Returning here still closes the lock through try-with-resources, but it
                    // skips the elapsed-time log at the end.
                    return;
                }
                //先下发票，在下统计。
                downInvoice(dynamicObjects, "head", requestContext);
                downInvoice(dynamicObjects, "taxperiod", requestContext);
            } else {
                LOGGER.info("TableHeadDownloadLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载发票头数据定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * 发票下载
     * @param dynamicObjects 需要下载的配置信息
     * @param downType 类型 表头：head；统计：taxperiod
     * @param requestContext 上下文
     */
    private void downInvoice(DynamicObject[] dynamicObjects, String downType, RequestContext requestContext){

        // Reused across orgs; each org gets a fresh instance for its download type and tax number.
        InvoiceDownService downService = null;

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
            // A config with no orgs has nothing to download and is skipped.
            if(CollectionUtils.isEmpty(orgList)){
                continue;
            }
            for (DynamicObject orgObj : orgList) {
                long start = System.currentTimeMillis();
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                String taxNo = orgObj.getString("taxpayer_tax_no");

                downService = InvoiceDownServiceFactory.newInstanceForDown(downType,taxNo);
                // When the factory gives no service for this type and tax number, the org is
                // skipped in this pass only; the other pass still tries it.
                if (downService == null) {
                    continue;
                }
                downService.invoiceDown(dynamicObject, requestContext, orgId,taxNo);
                // Both passes log the same message, so the time shown is for whichever download
                // type is running.
                LOGGER.info("{}-下载表头耗时:{}",taxNo,System.currentTimeMillis() - start);
            }
        }
    }
}
