/*
 * Scheduled job that, under a distributed lock, reads the config ids held in
 * invoice_down_init_cache (filled by TableHeadApplyTask) and loads those rim_down_init configs in
 * pages sized by the inoutput_apply_size setting. It builds one apply request per taxpayer org and
 * runs the requests as InvoiceApplyServiceTask jobs on a shared three-thread pool. After that it
 * calls InvoiceApplyLogService.executeApply. executeApply runs whenever the lock is held, even
 * when no configs or orgs were found. Elapsed time is logged whether or not the lock was obtained.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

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
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.invoice.download.InvoiceApplyServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 获取下载许可定时任务
 */
public class SynchPermitTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SynchPermitTask.class);

    private static final String CONFIG_KEY = "inoutput_apply_size";

    private static final int THREADPOOL_SIZE = 3;

    /**
     * Static, so one pool of THREADPOOL_SIZE threads is shared by every run of this task in the
     * process.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputOutputApplyTask", THREADPOOL_SIZE);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载许可任务执行开始... ");
        long start = System.currentTimeMillis();
        try (DLock lock = DLock.create("FullInvoiceDownApplyLockTask", "InvoiceDownApplyLockTask锁");) {
            /* 尝试获取锁，仅当锁可用时才获取，获取到锁后返回true，否则返回false。*/
            if (lock.tryLock()) {
                List<Long> idList = InvoiceDownTaskHelper.getDownIds("invoice_down_init_cache");
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(200, CONFIG_KEY);
                DynamicObject[] downloadSetting = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_init", idList, pageSize, "invoice_down_init_cache");
                if (!ObjectUtils.isEmpty(downloadSetting)) {
                    List<JSONObject> taxNoList = Lists.newArrayList();
                    DynamicObjectCollection orgList;
                    for (DynamicObject dynamicObject : downloadSetting) {
                        orgList = dynamicObject.getDynamicObjectCollection("userorg");
                        if(!ObjectUtils.isEmpty(orgList)){
                            // A start date is sent only for open-ended configs; when end is set,
                            // begin stays null in the request.
                            Date begin = null;
                            if(dynamicObject.getDate("end")==null){
                                begin = dynamicObject.getDate("begin");
                            }
                            Long id = dynamicObject.getLong("id");
                            for (DynamicObject item:orgList){
                                // One request per org row. For example, a config with three orgs
                                // yields three requests that share configId and begin but differ
                                // in taxNo and orgId.
                                JSONObject taxJson = new JSONObject();
                                taxJson.put("configId",id);
                                taxJson.put("begin",begin);
                                taxJson.put("taxNo",item.get("taxpayer_tax_no"));
                                taxJson.put("orgId",DynamicObjectUtil.getDynamicObjectLongValue(item.get("taxpayer_org")));
                                taxNoList.add(taxJson);
                            }
                        }
                    }
                    dealApply(taxNoList);
                }
                //申请下载许可:获取发票下载许可
                InvoiceApplyLogService service = new InvoiceApplyLogService();
                // Sits outside the downloadSetting check, so it runs even when no configs were
                // loaded.
                service.executeApply();
            } else {
                LOGGER.info("InvoiceDownApplyLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载许可任务执行结束,耗时：" + (end - start));
    }

    /**
     * 下载许可
     */
    private void dealApply(List<JSONObject> taxNoList){
        if(ObjectUtils.isEmpty(taxNoList)){
            return;
        }
        // Initial capacity only; the list grows to hold one future per request.
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        int index = 0;
        for (JSONObject taxJson : taxNoList) {
            InvoiceApplyServiceTask task = new InvoiceApplyServiceTask(taxJson);
            futureList.add(threadPool.submit(task));
            index++;
            // Called after every submit with the running count and the pool size, and once more
            // after the loop with the pool size as the count. How the waiting is done is left to
            // CommonUtils.futureWait.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }
}
