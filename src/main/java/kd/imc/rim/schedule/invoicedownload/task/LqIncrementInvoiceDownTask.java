/*
 * Dispatches LeQi (乐企) incremental invoice queries. Under a cluster lock it loads a batch of
 * rim_down_init records from the invoice_increment_down_cache list. For every user org whose tax
 * number has deduction type "5", it records that record's invoice types under a "taxNo-orgId" key
 * and its output_download values under the tax number. It then submits one
 * LqIncrementDownResultDealTask per taxNo-org key to a 3-thread pool. Tasks are submitted without
 * waiting, so execute can return and release the lock while they are still running.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.google.common.collect.Maps;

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
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 乐企增量发票查询定时任务
 * 对抵扣类型为5的纳税人提交增量发票查询处理任务
 */
public class LqIncrementInvoiceDownTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LqIncrementInvoiceDownTask.class);
    private static final String CONFIG_KEY = "lq_increment_down_size";
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("LqIncrementInvoiceDownTask", 3);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载乐企增量发票查询定时任务执行开始... ");
        System.currentTimeMillis();
        // Batch size for loading rim_down_init records, 100 unless lq_increment_down_size is
        // configured.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(100, CONFIG_KEY);
        try (DLock lock = DLock.create("LqIncrementInvoiceDownTask", "LqIncrementInvoiceDownTaskLock")){
            // If another node holds the lock, the run returns without doing anything.
            if (!lock.tryLock()) {
                return;
            }
            List<Long> idList = InvoiceDownTaskHelper.getDownIds("invoice_increment_down_cache");
            DynamicObject[] dynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init",
                    idList, pageSize, "invoice_increment_down_cache");
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Map<String, Object> noTypeMap = Maps.newHashMap();
            Map<String, List<String>> inoutMap = Maps.newHashMap();
            for (DynamicObject obj : dynamicObjects) {
                DynamicObjectCollection userOrgCollect = obj.getDynamicObjectCollection("userorg");
                List<String> invoiceTypes = CommonUtils.getMultiValues(obj.getString("invoice_type"));
                List<String> outputDownloadList = CommonUtils.getMultiValues(obj.getString("output_download"));
                for (DynamicObject userOrg : userOrgCollect) {
                    Long taxpayerOrg = userOrg.getLong("taxpayer_org.id");
                    String taxNo = userOrg.getString("taxpayer_tax_no");
                    // Only tax numbers whose deduction type is "5" are collected; all other user
                    // orgs are skipped.
                    String dkType = DeductionConstant.getDkType(taxNo);
                    if ("5".equals(dkType)){
                        // The key joins tax number and org id, e.g. tax number "T1" with org 42
                        // gives "T1-42". If several records list the same pair, the later record's
                        // invoice types overwrite the earlier ones.
                        noTypeMap.put(userOrg.getString("taxpayer_tax_no")+"-"+taxpayerOrg, invoiceTypes);
                        // Keyed by tax number only, so orgs sharing a tax number share one entry,
                        // again last-writer-wins.
                        inoutMap.put(userOrg.getString("taxpayer_tax_no") , outputDownloadList);
                    }
                }
            }
            if (!noTypeMap.isEmpty()) {
                for (Map.Entry<String, Object> entry : noTypeMap.entrySet()) {
                    String taxNoOrg = entry.getKey();
                    final LqIncrementDownResultDealTask lqIncrementDownResultDealTask =
                            new LqIncrementDownResultDealTask(requestContext, taxNoOrg, (List) entry.getValue(), inoutMap);
                    threadPool.submit(lqIncrementDownResultDealTask);
                }
            }
        }
    }
}
