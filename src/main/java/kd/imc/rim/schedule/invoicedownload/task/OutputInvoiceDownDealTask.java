/*
 * Scheduled task that processes pending output invoice rows in the rim_down_input entity, handling
 * up to a configured page size per pass. execute runs one pass, then repeats up to THREADPOOL_SIZE
 * more times until a pass reports zero rows. Each pass runs under a distributed lock, so only one
 * holder processes at a time. The pass fans rows out to a shared fixed thread pool as
 * OutputInvoiceDealService tasks.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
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
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * @Description 销项发票数据处理定时任务
 */
public class OutputInvoiceDownDealTask extends AbstractTask {
    private static final int THREADPOOL_SIZE = 10;
    /**
     * Static, so one pool of 10 threads is shared by every run of this task in the JVM.
     */
    private static ThreadPool outputThreadPool = ThreadPools.newFixedThreadPool(
            "OutputInvoiceDownDealTask_output", THREADPOOL_SIZE);
    private static final Log LOGGER = LogFactory.getLog(OutputInvoiceDownDealTask.class);
    private static final String CONFIG_KEY = "deal_output_invoice_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("OutputInvoiceDownDealTask开始... ");
        // 300 is passed with the config key as the page size, which caps rows per pass.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, CONFIG_KEY);
        // Eleven passes at most, so a run handles at most 11 × 300 = 3300 rows at a page size of
        // 300.
        outputDeal(requestContext, pageSize);
        //处理剩余的,循环THREADPOOL_SIZE 次
        for (int i = 0; i < THREADPOOL_SIZE; i++) {
            int count = outputDeal(requestContext, pageSize);
            // A count of 0 means the lock was held elsewhere, no rows matched, or the pass failed,
            // and all of these stop further passes.
            if (count < 1) {
                break;
            }
        }
        LOGGER.info("OutputInvoiceDownDealTask结束... ");
    }

    /**
     * 处理销项发票
     */
    private int outputDeal(RequestContext requestContext, int pageSize) {
        try (DLock lock = DLock.create("rim.outputDeal", "销项数据处理")) {
            if (lock.tryLock()) {
                long start = System.currentTimeMillis();
                // Makes the caller's context current on this thread, so RequestContext.get() below
                // hands it to each worker task.
                RequestContext.copyAndSet(requestContext);
                QFilter qFilter = new QFilter("sync_status", "=", "2");
                QFilter qFilterInout = new QFilter("inout", "=", "2");
                List<Object> outputList = QueryServiceHelper.queryPrimaryKeys("rim_down_input", new QFilter[]{qFilter, qFilterInout}, null, pageSize);
                int count = CollectionUtils.isEmpty(outputList) ? 0 : outputList.size();
                List<Future<Boolean>> futureList = new ArrayList<>(8);
                int index = 0;
                for (Object obj : outputList) {
                    OutputInvoiceDealService task = new OutputInvoiceDealService(RequestContext.get(), obj);
                    futureList.add(outputThreadPool.submit(task));
                    index++;
                    // Called after every submission with the running index.
                    CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                }
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
                LOGGER.info("处理{}张销项发票,耗时:{}", count, (System.currentTimeMillis() - start));
                return count;
            }
        } catch (Exception e) {
            LOGGER.error("处理销项发票错误", e);
        }
        return 0;
    }
}
