/*
 * Processes downloaded input invoices in rounds. Each round takes a cluster lock, queries
 * rim_down_input primary keys with sync_status "2" and inout "1" or "7", and submits one
 * InputInvoiceDealService per key to a 10-thread pool. It then waits for them and returns the
 * number of keys queried. execute repeats rounds while they return at least one key, up to
 * THREADPOOL_SIZE rounds. With the default pageSize of 300 as the row limit, that is up to 3000
 * keys per run.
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
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;

public class InputInvoiceDownDealTask extends AbstractTask {

    private static final int THREADPOOL_SIZE = 10;

    private static ThreadPool inputThreadPool = ThreadPools.newFixedThreadPool("InputInvoiceDownDealTask_input", THREADPOOL_SIZE);

    private final static Log LOGGER = LogFactory.getLog(InputInvoiceDownDealTask.class);

    private static final String CONFIG_KEY = "deal_input_invoice_size";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("InputInvoiceDownDealTask开始... ");
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, CONFIG_KEY);

        // THREADPOOL_SIZE also caps the number of rounds. A round returning 0 ends the loop early;
        // that happens when no rows are found, the lock is busy, or an exception occurs.
        for (int i = 0; i < THREADPOOL_SIZE; i++) {
            int count = inputDeal(requestContext, pageSize);
            if (count < 1) {
                break;
            }
        }

        LOGGER.info("InputInvoiceDownDealTask结束... ");
    }


    /**
     * 处理同步状态为2的进项发票，返回本批处理的数量
     */
    public int inputDeal(RequestContext requestContext, int pageSize) {
        // The lock is taken and released per round, so another node can take over between rounds.
        try (DLock lock = DLock.create("rim.inputDeal", "进项数据处理")) {
            if (!lock.tryLock()) {
                return 0;
            }
            long start = System.currentTimeMillis();
            QFilter filter = new QFilter("sync_status", "=", "2");
            QFilter infilter = new QFilter("inout", "in", new String[]{"1", "7"});
            List<Object> inputList = QueryServiceHelper.queryPrimaryKeys("rim_down_input",
                    new QFilter[]{filter, infilter}, null, pageSize);

            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 0;
            for (Object obj : inputList) {
                // The task gets the current thread's RequestContext.get(), not the requestContext
                // parameter.
                InputInvoiceDealService task = new InputInvoiceDealService(RequestContext.get(), obj);
                futureList.add(inputThreadPool.submit(task));
                index++;
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);

            LOGGER.info("处理{}张进项发票,耗时:{}", CollectionUtils.isEmpty(inputList) ? 0 : inputList.size(),
                    (System.currentTimeMillis() - start));

            return inputList.size();
        } catch (Exception e) {
            LOGGER.error("处理进项发票错误", e);
        }
        return 0;
    }


}
