/*
 * Downloads input invoice data on a schedule: under one cluster-wide lock it loads a batch of
 * rim_down_log records from the invoice_full_down_cache list, groups them by tax number, and runs
 * one InvoiceDownServiceTask per tax number. Tasks run inline when the down_singlethread config is
 * "1" and otherwise on a shared 8-thread pool. The pool is throttled and then drained through
 * CommonUtils.futureWait. The configured pageSize serves both as the fetch batch size and as the
 * size given to each task. Task results are not read, so there is no retry pass.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 下载进项发票数据
 *
 */
public class InputDownloadTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownloadTask.class);
    private static final String CONFIG_KEY = "inoutput_down_size";
    private static final int THREADPOOL_SIZE = 8;
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputOutputDownloadTask", THREADPOOL_SIZE);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // A non-waiting tryLock; when the lock is held elsewhere, this run only logs and returns.
        try (DLock lock = DLock.create("InputDownloadLockTask", "InputDownloadLockTask锁")) {
            if (lock.tryLock()) {
                // 先获取cache中的下载日志ID
                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_cache");
                // 批次量获取配置信息(不配置默认900)
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                DynamicObject[] downLogDynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_log",
                        downLogIds, pageSize, "invoice_full_down_cache");

                downInvoice(requestContext, downLogDynamicObjects, pageSize);
            } else {
                LOGGER.info("InputDownloadLockTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载进项发票数据定时任务执行结束,耗时：" + (end - start));
    }


    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject, int pageSize) {
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction","down_singlethread");
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObject));
        // Records with an empty tax_no are excluded. If none remain, nothing is downloaded.
        Map<String, List<DynamicObject>> logGroupMap =
                downLogList.stream().filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                        .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        if (CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        // 按纳税人划分，跑多线程去下载
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
        List<Future<String>> futureList = new ArrayList<>(THREADPOOL_SIZE);
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            // pageSize, 900 unless configured, is passed to each task as its size argument.
            InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, entry.getValue(), pageSize);
            // Inline path: exceptions are swallowed so that one tax number's failure does not stop
            // the rest.
            if ("1".equals(isSinglethread)){
                try {
                    task.call();
                } catch (Exception e) {

                }
                continue;
            }
            // Submits the task, then lets futureWait block according to index so that about
            // THREADPOOL_SIZE tasks are in flight.
            futureList.add(threadPool.submit(task));
            index++;
            // 按线程数等待
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
        }
        // Final wait for the futures still outstanding before execute releases the lock.
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }
}
