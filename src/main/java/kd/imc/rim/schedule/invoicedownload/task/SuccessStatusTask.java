/*
 * Scheduled job that, under a distributed lock, loads download logs in gov_status 2, 3 or 8 and
 * passes them to InvoiceDownHelper.updateSuccessStatus to refresh their success counts. It then
 * purges rim_input_table rows that have status 1 and are older than a configured number of hours.
 * The purge runs after the update, one configured-size batch per round, and stops at the first
 * short batch or after 50 rounds. A run that finds the lock taken only logs and does nothing else.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 统计成功数量定时任务
 */
public class SuccessStatusTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SuccessStatusTask.class);

    /**
     * gov_status values used in the "in" filter that picks which download logs get their success
     * counts updated.
     */
    private static final String[] STATUS = new String[]{"2", "3", "8"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("统计成功数量定时任务执行开始... ");
        // Try-with-resources closes the lock when the block ends, whether or not tryLock
        // succeeded.
        try (DLock lock = DLock.create("SuccessStatusLockTask", "SuccessStatusLockTask");) {
            /* 尝试获取锁，仅当锁可用时才获取，获取到锁后返回true，否则返回false。*/
            if (lock.tryLock()) {
                //获取下载日志
                DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log",
                        "batch_no,gov_status,success_num,modifytime",
                        new QFilter[]{new QFilter("gov_status","in",STATUS)},
                        null,50000);

                //根据log去实际发票表更新成功数量
                InvoiceDownHelper.updateSuccessStatus(logs);
                deleteInputTable();
            } else {
                LOGGER.info("SuccessStatusLockTask-Lock");
            }
        }
    }

    /**
     * 删除进项表无用数据
     */
    private void deleteInputTable() {
        try {
            // Each round deletes one batch. The cap of 50 bounds a run to 50 batches, for example
            // 2,500,000 rows at a batch size of 50000.
            for (int i = 0; i < 50; i++) {
                int result = deleteData();
                if(result == 0){
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure ends the purge and is only logged, so execute still finishes normally
            // after the success counts have been updated.
            LOGGER.error("删除进项表头报错",e);
        }
    }

    private int deleteData() {
        int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(6, "max_delete_input_table");
        int maxDeleteCount = InvoiceDownloadConstant.getPageSizeFromConfig(50000, "max_delete_count");
        // The cutoff is now minus the configured hour count; with 6 it is six hours ago, and only
        // rows created before it with status 1 are selected.
        Date maxDate = DateUtils.addHour(new Date(),0 - maxDateInt);
        QFilter dateFilter = new QFilter("createtime","<",maxDate).and("status","=","1");
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("rim_input_table",
                new QFilter[]{dateFilter},
                null,
                maxDeleteCount);
        if(CollectionUtils.isEmpty(primaryKeys)){
            return 0;
        }
        DBUtils.deleteByIds("rim_input_table",primaryKeys);
        // A full batch returns 1 because rows may remain, so the loop goes round again. For
        // example, 50000 deleted of 50000 continues, while 120 of 50000 stops.
        return primaryKeys.size() < maxDeleteCount ? 0 :1;
    }

}
