/*
 * Scheduled cleanup that purges aged rows from recognition results, download-center data, check
 * results and five raw tables, each by its own age limit. A cluster-wide lock named rim-ClearJob
 * gates the run, so when another node holds it this execution does nothing. The steps run in a
 * fixed sequence, and each one catches and logs its own exception, so one failing purge does not
 * stop the later ones.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

public class ClearJob extends AbstractTask {

    private static Log logger = LogFactory.getLog(ClearJob.class);

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {
        logger.info("ClearJob");
        // close() is invoked on the lock when this block exits, including when tryLock returned
        // false.
        try (DLock lock = DLock.create("rim-ClearJob")) {
            if (lock.tryLock()) {
                // 删除识别过程中的临时数据，超过缓存小时数的删掉
                this.clearRecogTemp();
                // 清除下载中心过期数据
                this.clearDownloadFile();
                // 清除查验过程的数据
                this.clearCheckResult();

                // Fixed retention in days per table, e.g. t_rim_invoice_log keeps 90 days and
                // t_rim_leqi_purpose only 5; the second argument names the column compared against
                // the cutoff.
                delete("t_rim_down_account", "fcreatetime", 30);
                delete("t_rim_select_account", "fcreate_time", 30);
                delete("t_rim_invoice_log", "fcreate_time", 90);
                delete("t_rim_leqi_purpose", "fcreatetime", 5);
                delete("t_rim_down_input", "fmodifytime", 30);
            }
        }
    }

    /**
     * Builds the statement from the table and column names as given and binds only the cutoff
     * date; a row whose date equals now minus days is removed too, because the comparison is <=.
     */
    private void delete( String table, String dateColumn,int days){
        logger.info("开始删除临时数据{},{},{}",table,dateColumn,0-days);
        try {
            String sql = "delete from " + table + " where " + dateColumn + "<= ?";
            DBUtils.execute(sql, new Object[] {DateUtils.addDay(new Date(), 0 - days)});
        } catch (Exception e) {
            logger.error("删除数据失败"+table,e);
        }
    }

    /**
     * 清除查验过程的数据
     */
    private void clearCheckResult() {
        try {
            // Retention in days, defaulting to 10; a configured checkdate such as 5 is raised to
            // 10, while 30 keeps 30 days, so check results younger than 10 days are never purged
            // here.
            int keepDays = 10;
            String checkdate = RimConfigUtils.getConfig("checkdate");
            if (StringUtils.isNotEmpty(checkdate)) {
                keepDays = BigDecimalUtil.transDecimal(checkdate).intValue();
            }
            if (keepDays < 10) {
                keepDays = 10;
            }
            logger.info("清除查验临时表:{}小时", keepDays);
            // 算出所有需要删除的时间点
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            cd.add(Calendar.DATE, 0 - keepDays);
            QFilter checkTimeFilter = new QFilter("check_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_check_result", new QFilter[] { checkTimeFilter });
        } catch (Exception e) {
            logger.info("清除查验临时表失败" + e.getMessage());
        }
    }

    private void clearRecogTemp() {
        try {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String cachhour = configMap.get("cache_hour");
            // Defaults to 24 hours when cache_hour is blank; a negative value such as -3 becomes
            // 0, which makes the cutoff the current moment and removes every record created before
            // it.
            int cacheHour = 24;
            if (!StringUtils.isEmpty(cachhour)) {
                cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
                if (cacheHour < 0) {
                    cacheHour = 0;
                }
            }
            logger.info("清除识别临时表:{}小时", cacheHour);
            // 算出所有需要删除的时间点
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            cd.add(Calendar.HOUR, 0 - cacheHour);
            QFilter createTimeFilter = new QFilter("create_time", "<", cd.getTime());
            // 执行删除操作
            DeleteServiceHelper.delete("rim_recognition_result", new QFilter[] { createTimeFilter });
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }
    }

    private void clearDownloadFile() {
        try {
            logger.info("清除下载中心过期数据");
            new DownLoadService().clear();
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }
    }

}
