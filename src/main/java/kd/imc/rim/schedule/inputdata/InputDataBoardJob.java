/*
 * Rebuilds per-organisation input-invoice statistics for a dashboard, one calendar day and one
 * date column at a time. Day-and-type pairs come from InputInvoiceDataService.queryTaskParam, or
 * from the date-string sets given to runAuthTime and runInvoiceDate. Each pair is handed to
 * saveLoadData, which first deletes the rim_idb_detail rows already stored for that day and type.
 * It then runs nine aggregate SQL queries over t_rim_invoice and related tables and saves each
 * result row as a new rim_idb_detail record. Every record carries org, deal_time (the day start),
 * query_type (the date column used), parent_category and sub_category, plus either category_sum or
 * category_amount.
 */
package kd.imc.rim.schedule.inputdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * The three String constants are t_rim_invoice column names. The same value is spliced into every
 * WHERE clause as the date column to filter on, and is stored as query_type, so the rows built
 * from each date dimension stay apart.
 */
public class InputDataBoardJob extends AbstractTask {
    private static final Log logger = LogFactory.getLog(InputDataBoardJob.class);

    //创建日期
    public static final String CREATE_TIME = "fcreatetime";

    //开票日期
    public static final String INVOICE_DATE = "finvoice_date";

    //认证日期
    public static final String AUTH_TIME = "fauthenticate_time";

    /**
     * No message handler is supplied for this task.
     */
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("进项数据看板定时任务执行开始... ");
        // A named lock with a fixed key is held around the whole run, so concurrent triggers of
        // this task do not rebuild the same days at once.
        DLock lock = DLock.create("InputDataBoardJob", "刷新卡片锁");
        Throwable throwable = null;
        try {
            // tryLock is given 500 and does not block past that. If the lock is held, the run only
            // logs and returns, and finally still closes the lock object.
            if (lock.tryLock(500)) {
                long start = System.currentTimeMillis();
                try {
                    //默认统计上一天的数据
                    Date lastDay = DateUtils.getLastDay();
                    // This yesterday range is passed only to service.init. The statistics
                    // themselves use the dates that queryTaskParam returns.
                    Date dayStart = DateUtils.getDayStart(lastDay);
                    Date dayEnd = DateUtils.getDayEnd(lastDay);
                    InputInvoiceDataService service = new InputInvoiceDataService();
                    service.init(dayStart, dayEnd);
                    // Each returned JSONObject supplies a dataDate string and a queryType.
                    // queryType must equal one of the three column constants, or the entry is
                    // ignored.
                    List<JSONObject> timeList = service.queryTaskParam();
                    // Only one branch below can match for each entry, because the constants
                    // differ. An entry for the same day with two types produces two separate
                    // saveLoadData calls.
                    for (JSONObject time : timeList) {
                        String timeStr = time.getString("dataDate");
                        String queryType = time.getString("queryType");
                        Date date = DateUtils.stringToDate(timeStr);
                        Date startDate = DateUtils.getDayStart(date);
                        Date endDate = DateUtils.getDayEnd(date);
                        //按开票日期、认证日期、创建日期分别统计
                        if (INVOICE_DATE.equals(queryType)) {
                            saveLoadData(INVOICE_DATE, startDate, endDate);
                        }
                        if (AUTH_TIME.equals(queryType)) {
                            saveLoadData(AUTH_TIME, startDate, endDate);
                        }
                        if (CREATE_TIME.equals(queryType)) {
                            saveLoadData(CREATE_TIME, startDate, endDate);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the loop is logged and stops the remaining entries, but it
                    // does not reach the outer catch. The elapsed-time log and the lock close
                    // still run.
                    logger.error("进项数据看板定时任务异常", e);
                }

                long end = System.currentTimeMillis();
                logger.info("进项数据看板定时任务执行结束,耗时：" + (end - start));
            } else {
                logger.info("进项数据看板定时任务执行中不重复执行");
            }
        } catch (Throwable thrown) {
            throwable = thrown;
            throw thrown;
        } finally {
            // The lock is closed on every path: when it was acquired, when it was not, and when
            // something was thrown.
            if (lock != null) {
                if (throwable != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                } else {
                    lock.close();
                }
            }
        }
    }


    /**
     * This runs the same loop as execute but without the lock, without service.init and without a
     * catch, so a failure in any entry propagates to the caller and skips the later entries.
     */
    public void run() {
        InputInvoiceDataService service = new InputInvoiceDataService();
        List<JSONObject> timeList = service.queryTaskParam();
        for (JSONObject time : timeList) {
            String timeStr = time.getString("dataDate");
            String queryType = time.getString("queryType");
            Date date = DateUtils.stringToDate(timeStr);
            Date startDate = DateUtils.getDayStart(date);
            Date endDate = DateUtils.getDayEnd(date);
            //按开票日期、认证日期、创建日期分别统计
            if (INVOICE_DATE.equals(queryType)) {
                saveLoadData(INVOICE_DATE, startDate, endDate);
            }
            if (AUTH_TIME.equals(queryType)) {
                saveLoadData(AUTH_TIME, startDate, endDate);
            }
            if (CREATE_TIME.equals(queryType)) {
                saveLoadData(CREATE_TIME, startDate, endDate);
            }
        }
    }

    /**
     * This rebuilds authentication-date statistics for each "yyyy-MM-dd" string in the set. An
     * empty or null set returns at once. Set iteration order decides the processing order.
     */
    public void runAuthTime(Set<String> dateCollection) {
        if (CollectionUtils.isEmpty(dateCollection)) {
            return;
        }
        // A string that this pattern cannot parse throws ParseException, which the empty catch
        // below swallows, so that date is skipped and the others still run.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long start = System.currentTimeMillis();
        logger.info("进项数据看板-认证日期统计开始{}", dateCollection.size());
        dateCollection.forEach(f -> {
            try {
                // For example, "2024-03-05" becomes the start and end of that day, which
                // saveLoadData uses as the query range for fauthenticate_time.
                Date date = sdf.parse(f);
                Date startDate = DateUtils.getDayStart(date);
                Date endDate = DateUtils.getDayEnd(date);
                saveLoadData(AUTH_TIME, startDate, endDate);
            } catch (ParseException e) {

            }
        });

        logger.info("进项数据看板-认证日期统计结束{}个总耗时{}", dateCollection.size(), (System.currentTimeMillis() - start));
    }

    /**
     * This is the invoice-date twin of runAuthTime. It has the same empty-set return and the same
     * silent skip of unparseable strings, and it passes INVOICE_DATE as the column.
     */
    public void runInvoiceDate(Set<String> dateCollection) {
        if (CollectionUtils.isEmpty(dateCollection)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long start = System.currentTimeMillis();
        logger.info("进项数据看板-开票日期统计开始{}", dateCollection.size());
        dateCollection.forEach(f -> {
            try {
                Date date = sdf.parse(f);
                Date startDate = DateUtils.getDayStart(date);
                Date endDate = DateUtils.getDayEnd(date);
                saveLoadData(INVOICE_DATE, startDate, endDate);
            } catch (ParseException e) {

            }
        });

        logger.info("进项数据看板-开票日期统计结束{}个总耗时{}", dateCollection.size(), (System.currentTimeMillis() - start));
    }


    /**
     * This is the entry point for one date column and one day. Stored rows are replaced, not
     * accumulated, because the delete for (dayStart, timeFilterStr) runs before any counter saves.
     */
    public void saveLoadData(String timeFilterStr, Date dayStart, Date dayEnd) {
        long start = System.currentTimeMillis();
        // The show_uncheck setting is read once and passed to every counter. Blank or "0"
        // restricts each query to fcheck_status '1'; any other value counts invoices of every
        // check status.
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        //默认统计上一天的数据
        if (dayStart == null || dayEnd == null) {
            // Null bounds fall back to yesterday's start and end, so callers may pass null to mean
            // the previous day.
            Date lastDay = DateUtils.getLastDay();
            dayStart = DateUtils.getDayStart(lastDay);
            dayEnd = DateUtils.getDayEnd(lastDay);
        }
        //如果结束日期大于当前时间两天直接结束不处理
        Date maxDate = DateUtils.addDay(new Date(), 2);
        // A range ending more than two days after now is refused. For example, run at 10:00 on day
        // D, a dataDate of D+3 ends later than D+2 10:00, so nothing is counted and only the task
        // parameter is removed.
        if (dayEnd.compareTo(maxDate) > 0) {
            logger.info("进项数据看板统计{}开始,开始日期{}结束日期{}时间范围错误，直接结束不处理", timeFilterStr, dayStart, dayEnd);
            InputInvoiceDataService dataSerice = new InputInvoiceDataService();
            dataSerice.deleteTaskParam(timeFilterStr, dayStart, dayEnd, 0L);
            return;
        }
        //删除数据
        QFilter filter = new QFilter("deal_time", "=", dayStart).and("query_type", "=", timeFilterStr);
        DeleteServiceHelper.delete("rim_idb_detail", filter.toArray());
        String startStr = DateUtils.format(dayStart);
        String endStr = DateUtils.format(dayEnd);
        logger.info("进项数据看板统计{}开始,开始日期{}结束日期{}", timeFilterStr, startStr, endStr);
        //统计每个组织下的进项发票数据
        countInvoiceByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-累计发票统计开始日期{}结束日期{}", startStr, endStr);
        //统计每个组织下的进项附件数据
        countAttachSumByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-累计附件数统计开始日期{}结束日期{}", startStr, endStr);
        //累计已抵扣-进项已抵税额
        countTaxAmountByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-累计已抵扣统计开始日期{}结束日期{}", startStr, endStr);
        //发票类型分布
        countInvoiceTypeByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-种类分布统计开始日期{}结束日期{}", startStr, endStr);
        //使用状态分布
        countExpenseStatusByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-使用状态分布统计开始日期{}结束日期{}", startStr, endStr);
        //统计增值税专用发票、机动车发票、通行费发票、运输服务、海关缴款书
        countInputTaxAmountByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-税额分布统计开始日期{}结束日期{}", startStr, endStr);
        //统计税率分布
        countTaxRateByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-发票税率分布统计开始日期{}结束日期{}", startStr, endStr);
        //采集方式分布统计
        countCollectTypeByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板-采集方式分布计开始日期{}结束日期{}", startStr, endStr);
        //累计抵扣金额统计
        countDeductTaxAmountByOrg(timeFilterStr, showUncheckConfig, dayStart, dayEnd);
        logger.info("进项数据看板统计{}结束({}ms),开始日期{}结束日期{}", timeFilterStr, (System.currentTimeMillis() - start), startStr, endStr);

        // The task parameter for this type and range is cleared only after all nine counters
        // finish. If one of them throws, this call is not reached and earlier rows for the day
        // stay saved.
        InputInvoiceDataService dataSerice = new InputInvoiceDataService();
        dataSerice.deleteTaskParam(timeFilterStr, dayStart, dayEnd, 0L);
    }

    /**
     * This builds the input_tax_rate rows. Four item-based tables count item lines per rounded
     * rate, and four header-only tables count one row per invoice. Their results are merged per
     * organisation and rate before saving.
     */
    private void countTaxRateByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        //普通发票所有组织下的不同税率的个数
        JSONArray ordinaryArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_ordinary", Arrays.asList(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()));
        //专用发票所有组织下的不同税率的个数
        JSONArray specialArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_special", Arrays.asList(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()));
        //电子发票所有组织下的不同税率的个数
        JSONArray electricArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_electric", Arrays.asList(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()));
        //通行费所有组织下的不同税率的个数
        JSONArray tollArray = queryItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_toll", Collections.singletonList(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()));
        //飞机发票所有组织下的不同税率的个数
        JSONArray airArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_air", Collections.singletonList(InputInvoiceTypeEnum.AIR_INVOICE.getCode()));
        //机动车发票所有组织下的不同税率的个数
        JSONArray motorArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_motor", Collections.singletonList(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()));
        //运输服务所有组织下的不同税率的个数
        JSONArray transportArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_transport", Arrays.asList(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), InputInvoiceTypeEnum.BOAT_INVOICE.getCode()));
        //火车发票所有组织下的不同税率的个数
        JSONArray trainArray = queryNoItemRate(timeFilterStr, showUncheckConfig, dayStart, dayEnd, "t_rim_inv_train", Collections.singletonList(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()));
        //所有的数据组成一个新的数组
        JSONArray allArray = new JSONArray();
        // The merge below does not care about source order, because counts for the same org and
        // rate are simply added.
        allArray.addAll(ordinaryArray);
        allArray.addAll(specialArray);
        allArray.addAll(electricArray);
        allArray.addAll(tollArray);
        allArray.addAll(airArray);
        allArray.addAll(motorArray);
        allArray.addAll(transportArray);
        allArray.addAll(trainArray);
        //需要保存的
        Map<Long, Map<String, Object>> result = new HashMap<>();//orgId->taxRate、countNum

        // The map is built as org id, then tax-rate string, then count. For example, org 100 at
        // rate "0.130" with 3 from the ordinary query and 2 from the special query ends as 100 →
        // {"0.130": 5}.
        for (int i = 0; i < allArray.size(); i++) {
            JSONObject object = allArray.getJSONObject(i);
            if (object.isEmpty()) {
                continue;
            }
            // Rows are keyed by FORG_ID and TAX_RATE as returned by DBUtils.queryJSONArray,
            // matching the forg_id and tax_rate aliases in the SQL.
            Long org_id = object.getLong("FORG_ID");
            if (result.containsKey(org_id)) {
                Map<String, Object> stringIntegerMap = result.get(org_id);
                // Rate keys are compared as strings. Rates are already rounded to 3 places in SQL,
                // so equal rates from different tables produce the same text and are summed.
                if (stringIntegerMap.containsKey(object.getString("TAX_RATE"))) {
                    int count_num = (int) stringIntegerMap.get(object.getString("TAX_RATE"));
                    count_num = count_num + object.getInteger("COUNT_NUM");
                    stringIntegerMap.put(object.getString("TAX_RATE"), count_num);
                } else {
                    stringIntegerMap.put(object.getString("TAX_RATE"), object.getInteger("COUNT_NUM"));
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put(object.getString("TAX_RATE"), object.getInteger("COUNT_NUM"));
                result.put(org_id, map);
            }
        }
        // The merged counts are stored in category_sum. No category_amount is set for these rows.
        saveTaxRateResult(dayStart, result, timeFilterStr);
    }

    /**
     * 保存税率
     */
    private void saveTaxRateResult(Date dayStart, Map<Long, Map<String, Object>> result, String timeFilterStr) {
        // No rows means no save call at all, and the earlier delete in saveLoadData leaves the day
        // empty for this category.
        if (result.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
            Long org_id = entry.getKey();
            Map<String, Object> rateCountMap = entry.getValue();
            Set<String> keySet = rateCountMap.keySet();
            // The array is sized to the number of distinct rates for this org, so each slot is
            // filled exactly once by the loop below.
            DynamicObject[] saveObjects = new DynamicObject[keySet.size()];
            int index = 0;
            for (Map.Entry<String, Object> subEntry : rateCountMap.entrySet()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_idb_detail");
                dynamicObject.set("org", org_id);
                dynamicObject.set("deal_time", dayStart);
                dynamicObject.set("query_type", timeFilterStr);
                dynamicObject.set("parent_category", "input_tax_rate");
                // The rate text is turned back into a BigDecimal with scale 3. For example, "0.13"
                // is stored as 0.130, so values are uniform even if the database drops trailing
                // zeros.
                dynamicObject.set("sub_category", (new BigDecimal(subEntry.getKey()).setScale(3, BigDecimal.ROUND_HALF_UP)));
                dynamicObject.set("category_sum", (subEntry.getValue()));
                saveObjects[index++] = dynamicObject;
            }
            // There is one save per organisation, not one per run.
            SaveServiceHelper.save(saveObjects);
        }
    }

    /**
     * This counts rows of a header-only invoice table, such as air, motor, transport or train, per
     * organisation and per rate rounded to 3 places. It joins to t_rim_invoice on fserial_no.
     */
    private JSONArray queryNoItemRate(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd, String tableName, List<Long> invoiceTypes) {
        StringBuilder authSql = new StringBuilder();
        // count(t2.fid) counts invoices here, because each joined type-table row is one invoice
        // header.
        authSql.append(" select t1.forg_id , round(t2.ftax_rate,3) as tax_rate , count(t2.fid) as count_num from t_rim_invoice t1, ");
        authSql.append(tableName).append(" t2 ");
        // Only t_rim_invoice rows with fdelete '1' take part. All the counters in this class use
        // the same condition.
        authSql.append(" where t1.fdelete = '1' and t1.fserial_no = t2.fserial_no ");
        authSql.append(" and t1.").append(timeFilterStr).append("< ? ");
        authSql.append(" and t1.").append(timeFilterStr).append(">= ? ");
		// Type ids are appended as numeric literals, each followed by a comma. Every caller passes
		// at least one id.
		authSql.append(" and t1.finvoice_type in ( ");
		for (Long type : invoiceTypes) {
			authSql.append(type).append(",");
		}
		// Dropping the last character removes the trailing comma before the list is closed. For
		// example, "in ( 5,7," becomes "in ( 5,7" and then "in ( 5,7 ) ".
		StringBuilder authSqlCopy = new StringBuilder(authSql.substring(0, authSql.toString().length() - 1));
		authSqlCopy.append(" ) ");
        // This check-status filter is the same show_uncheck rule used by every counter.
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSqlCopy.append("and t1.fcheck_status = '1' ");
        }
        authSqlCopy.append("group by t1.forg_id , round(t2.ftax_rate,3) order by t1.forg_id , round(t2.ftax_rate,3)");
        // The parameters are given as end first and start second because the SQL lists "< ?"
        // before ">= ?". The range is half-open: [dayStart, dayEnd).
        Object[] authParam = {dayEnd, dayStart};
        return DBUtils.queryJSONArray(authSqlCopy.toString(), authParam);
    }

    /**
     * This is like queryNoItemRate, but it also joins the table's "_item" child on fid and reads
     * the rate from the item. An invoice with three item lines at the same rate therefore adds 3
     * to that rate's count.
     */
    private JSONArray queryItemRate(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd, String tableName, List<Long> invoiceTypes) {
        StringBuilder authSql = new StringBuilder();
        authSql.append("select t1.forg_id, round(t3.ftax_rate,3) as tax_rate , count(t3.fid) as count_num from t_rim_invoice t1, ");
        authSql.append(tableName).append(" t2, ");
        authSql.append(tableName).append("_item ").append(" t3 ");
        // Only invoices that have at least one item row in the child table are counted, because
        // the child table is inner-joined.
        authSql.append(" where t1.fdelete = '1' and t1.fserial_no = t2.fserial_no and t2.fid = t3.fid ");
		authSql.append(" and t1.finvoice_type in ( ");
		for (Long type : invoiceTypes) {
			authSql.append(type).append(",");
		}
		// The same trailing-comma trim as in queryNoItemRate applies. Here the date placeholders
		// come after the type list, but still in the order "< ?" then ">= ?".
		StringBuilder authSqlCopy = new StringBuilder(authSql.substring(0, authSql.toString().length() - 1));
		authSqlCopy.append(" ) ");
        authSqlCopy.append(" and t1.").append(timeFilterStr).append("< ? ");
        authSqlCopy.append(" and t1.").append(timeFilterStr).append(">= ? ");
        //如果没有暂时保存的的情况下直接过滤下
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSqlCopy.append(" and t1.fcheck_status = '1' ");
        }
        authSqlCopy.append(" group by t1.forg_id, round(t3.ftax_rate,3) order by t1.forg_id, round(t3.ftax_rate,3)");
        // The order {dayEnd, dayStart} must keep matching the "< ?" then ">= ?" order written
        // above.
        Object[] authParam = {dayEnd, dayStart};
        return DBUtils.queryJSONArray(authSqlCopy.toString(), authParam);
    }

    private void countDeductTaxAmountByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        //按组织和发票类型统计已抵扣与未抵扣税额
        StringBuilder authSql = new StringBuilder();
        // The deducted amount adds feffective_tax_amount when ftransport_deduction is '1', or when
        // fauthenticate_flag is '2' or '3' and fdeduction_purpose is '1'. The undeducted amount is
        // ftotal_tax_amount minus that. For example, a total of 100 with 60 deducted gives 40.
        authSql.append("select forg_id ," +
                "finvoice_type ," +
                "sum(ftotal_tax_amount) - sum(case when (ftransport_deduction = '1' or (fauthenticate_flag in ('2', '3') and fdeduction_purpose = '1')) then feffective_tax_amount  else 0 end ) as undeduct_amount ," +
                " sum(case when (ftransport_deduction = '1' or (fauthenticate_flag in ('2', '3') and fdeduction_purpose = '1')) then feffective_tax_amount  else 0 end ) as deducted_amount" +
                " from t_rim_invoice ");
        // Only rows with fdeduction_flag '1' and one of the listed invoice type ids are
        // aggregated. The same type list appears in countInputTaxAmountByOrg and
        // countTaxAmountByOrg.
        authSql.append("where fdelete = '1' and fdeduction_flag = '1' and finvoice_type in (961640926684439552, 961641064953820160,961642651029877760,961642939052733440,961634333825754112,961639304377984000,961642468384760832,961641829533496320,961643098478273536,1376129725579325440,961640097369875456) ");

        authSql.append("and ").append(timeFilterStr).append("< ? ");
        authSql.append("and ").append(timeFilterStr).append(">= ? ");
        //如果没有暂时保存的的情况下直接过滤下
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and fcheck_status = '1' ");
        }
        // The grouping yields one result row per organisation and invoice type, so each saved
        // row's sub_category becomes that row's invoice type value.
        authSql.append("group by forg_id ,finvoice_type order by forg_id ,finvoice_type");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // The same result set is saved twice, once as input_tax_amount_deduct and once as
        // input_tax_amount_undeduct. Both go into category_amount.
        if (authArray.size() > 0) {
            //数据保存
            // 已抵扣
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount_deduct", "FINVOICE_TYPE", null, "DEDUCTED_AMOUNT");
            // 未抵扣
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount_undeduct", "FINVOICE_TYPE", null, "UNDEDUCT_AMOUNT");
        }
    }

    /**
     * This counts invoices per organisation and collection type, and saves them as
     * input_collect_type with each row's fcollect_type as the sub_category.
     */
    private void countCollectTypeByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        StringBuilder authSql = new StringBuilder();
        // Rows whose fcollect_type is a single space are left out.
        authSql.append("select t1.forg_id, t1.fcollect_type, count(t1.fserial_no) as collect_type_count from t_rim_invoice t1 where t1.fdelete = '1' and t1.fcollect_type != ' '");
        authSql.append("and t1.").append(timeFilterStr).append("< ? ");
        authSql.append("and t1.").append(timeFilterStr).append(">= ? ");
        //如果没有暂时保存的的情况下直接过滤下
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t1.fcheck_status = '1' ");
        }
        authSql.append("group by t1.forg_id, t1.fcollect_type order by t1.forg_id, t1.fcollect_type");
        // As in the other counters, the end bound comes first to match the SQL placeholder order.
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            //数据保存 组织+发票采集方式统计
            saveDataCount(dayStart, authArray, timeFilterStr, "input_collect_type", "FCOLLECT_TYPE", "COLLECT_TYPE_COUNT", null);
        }
    }

    /**
     * This computes five conditional tax sums per organisation in a single pass. Each sum is
     * limited to its own invoice-type ids and its own deduction condition.
     */
    private void countInputTaxAmountByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        StringBuilder authSql = new StringBuilder();
        // A row contributes only to the sums whose type list and flags it matches, and adds 0 to
        // the others. Each sum is therefore independent within one organisation's group.
        authSql.append("select t1.forg_id, " +
                "sum(case when t1.finvoice_type in (961639304377984000, 961640097369875456,1376129725579325440) and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag  in ('2', '3') then t1.feffective_tax_amount else 0 end) as vat_tax_amount, " +
                "sum(case when t1.finvoice_type in (961634333825754112, 961640926684439552, 961641064953820160, 961642651029877760, 961642939052733440) and t1.ftransport_deduction = '1' then t1.feffective_tax_amount else 0 end) as trans_tax_amount, " +
                "sum(case when t1.finvoice_type = 961642468384760832 and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as toll_tax_amount, " +
                "sum(case when t1.finvoice_type = 961641829533496320 and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as motor_tax_amount, " +
                "sum(case when t1.finvoice_type = 961643098478273536 and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag in ('2','3') then t1.feffective_tax_amount else 0 end) as hgjks_tax_amount " +
                "from t_rim_invoice t1 where t1.fdeduction_flag  = '1' and t1.fdelete = '1' and finvoice_type in (961640926684439552, 961641064953820160, 961642651029877760, 961642939052733440, 961634333825754112, 961639304377984000, 961642468384760832, 961641829533496320, 961643098478273536, 1376129725579325440, 961640097369875456)");
        authSql.append("and t1.").append(timeFilterStr).append("< ? ");
        authSql.append("and t1.").append(timeFilterStr).append(">= ? ");
        //如果没有暂时保存的的情况下直接过滤下
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t1.fcheck_status = '1' ");
        }
        authSql.append("group by t1.forg_id order by t1.forg_id");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // Each call writes one row per organisation under input_tax_amount. The lowercase second
        // argument is the label stored as sub_category, because saveDataCount falls back to that
        // text when the row holds no value under it.
        if (authArray.size() > 0) {
            //数据保存 累计抵扣金额
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "vat_tax_amount", null, "VAT_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "trans_tax_amount", null, "TRANS_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "toll_tax_amount", null, "TOLL_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "motor_tax_amount", null, "MOTOR_TAX_AMOUNT");
            saveDataCount(dayStart, authArray, timeFilterStr, "input_tax_amount", "hgjks_tax_amount", null, "HGJKS_TAX_AMOUNT");
        }
    }

    /**
     * This counts invoices per organisation and fexpense_status, and saves them as
     * expense_status_count with the status value as sub_category and the count as category_sum.
     */
    private void countExpenseStatusByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        StringBuilder authSql = new StringBuilder();
        // Unlike the tax counters, this query applies no fdeduction_flag or invoice-type filter.
        // Every undeleted invoice in the range is counted.
        authSql.append("select tri.forg_id, tri.fexpense_status, count(tri.fserial_no) as status_count from t_rim_invoice tri where tri.fdelete = '1'");
        authSql.append("and tri.").append(timeFilterStr).append("< ? ");
        authSql.append("and tri.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and tri.fcheck_status = '1' ");
        }
        authSql.append("group by tri.forg_id, tri.fexpense_status order by tri.forg_id, tri.fexpense_status");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // An empty result skips the save. The delete in saveLoadData has already cleared the day,
        // so nothing is shown for this category.
        if (authArray.size() > 0) {
            //数据保存 组织+使用状态统计
            saveDataCount(dayStart, authArray, timeFilterStr, "expense_status_count", "FEXPENSE_STATUS", "STATUS_COUNT", null);
        }
    }

    /**
     * This counts invoices per organisation and finvoice_type, and saves them as
     * invoice_type_count with the type value as sub_category.
     */
    private void countInvoiceTypeByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        StringBuilder authSql = new StringBuilder();
        // No invoice-type filter is applied, so every type present in the range gets its own row.
        authSql.append("select tri.forg_id, tri.finvoice_type, count(tri.fserial_no) as type_count from t_rim_invoice tri where tri.fdelete = '1'");
        authSql.append("and tri.").append(timeFilterStr).append("< ? ");
        authSql.append("and tri.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and tri.fcheck_status = '1' ");
        }
        authSql.append("group by tri.forg_id, tri.finvoice_type order by tri.forg_id, tri.finvoice_type");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        if (authArray.size() > 0) {
            //数据保存 组织+发票种类统计
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_type_count", "FINVOICE_TYPE", "TYPE_COUNT", null);
        }
    }

    /**
     * This adds the transport-deduction sum and the authenticated-deduction sum into one amount
     * per organisation. The result is saved as invoice_base_data / total_tax_amount_sum in
     * category_amount.
     */
    private void countTaxAmountByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        StringBuilder authSql = new StringBuilder();
        // The two CASE sums cover different type lists. A row adds to the total only if it meets
        // the condition tied to its own type group.
        authSql.append("select t1.forg_id, " +
                "sum(case when t1.finvoice_type in (961634333825754112, 961640926684439552, 961641064953820160, 961642651029877760, 961642939052733440) and t1.ftransport_deduction = '1' then t1.feffective_tax_amount else 0 end) +" +
                "sum(case when t1.finvoice_type in (961640097369875456, 961639304377984000, 961642468384760832, 961641829533496320, 961643098478273536, 1376129725579325440) and t1.fdeduction_purpose = '1' and t1.fauthenticate_flag  in ('2', '3') then t1.feffective_tax_amount else 0 end) as tax_amount_sum from t_rim_invoice t1 where t1.fdelete = '1' and t1.fdeduction_flag  = '1' and finvoice_type in (961640926684439552, 961641064953820160, 961642651029877760, 961642939052733440, 961634333825754112, 961639304377984000, 961642468384760832, 961641829533496320, 961643098478273536, 1376129725579325440, 961640097369875456)");
        authSql.append("and t1.").append(timeFilterStr).append("< ? ");
        authSql.append("and t1.").append(timeFilterStr).append(">= ? ");
        //如果没有暂时保存的的情况下直接过滤下
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t1.fcheck_status = '1' ");
        }
        authSql.append("group by t1.forg_id order by t1.forg_id");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // The sub_category text total_tax_amount_sum is not a result column here, so saveDataCount
        // stores it as a fixed label.
        if (authArray.size() > 0) {
            //数据保存 累计抵扣金额
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "total_tax_amount_sum", null, "TAX_AMOUNT_SUM");
        }
    }

    /**
     * This counts distinct attachment ids linked to invoices through relation type '3', per
     * organisation. The count is stored as invoice_base_data / attach_sum.
     */
    private void countAttachSumByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {
        // count(distinct ...) means an attachment linked to two invoices of the same organisation
        // counts once for that organisation.
        StringBuilder authSql = new StringBuilder("select t2.forg_id as org_id,count(distinct t1.fattach_id) as attach_num from t_rim_attach_relation t1 , t_rim_invoice t2 where t2.fdelete = '1' and t1.frelation_id  = t2.fserial_no and t1.frelation_type = '3' ");
        authSql.append("and t2.").append(timeFilterStr).append("< ? ");
        authSql.append("and t2.").append(timeFilterStr).append(">= ? ");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and t2.fcheck_status = '1' ");
        }
        authSql.append("group by t2.forg_id order by t2.forg_id");
        Object[] authParam = {dayEnd, dayStart};
        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // The result is keyed by the org id as text. Because the SQL groups by organisation, each
        // key normally arrives once, and the adding branch only runs if an id repeats.
        JSONObject result = new JSONObject();
        for (int i = 0; i < authArray.size(); i++) {
            JSONObject object = authArray.getJSONObject(i);
            String org_id = object.getString("ORG_ID");
            int attach_num = object.getInteger("ATTACH_NUM");
            // If an org id did repeat, its counts would be added. For example, 4 followed by 2 for
            // the same org is stored as 6.
            if (result.containsKey(org_id)) {
                int temp = result.getInteger(org_id);
                attach_num = attach_num + temp;
            }
            result.put(org_id, attach_num);
        }
        // The save is skipped entirely when no attachments matched.
        if (!result.isEmpty()) {
            Iterator<String> iterator = result.keySet().iterator();
            DynamicObject[] saveObjects = new DynamicObject[result.keySet().size()];
            int index = 0;
            while (iterator.hasNext()) {
                String org_id = iterator.next();
                int attach_num = result.getInteger(org_id);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_idb_detail");
                // Here org is set from the String key, while saveDataCount sets it from a Long
                // read from FORG_ID.
                dynamicObject.set("org", org_id);
                dynamicObject.set("deal_time", dayStart);
                dynamicObject.set("query_type", timeFilterStr);
                dynamicObject.set("parent_category", "invoice_base_data");
                dynamicObject.set("sub_category", "attach_sum");
                dynamicObject.set("category_sum", attach_num);
                saveObjects[index++] = dynamicObject;
            }
            SaveServiceHelper.save(saveObjects);
        }
    }

    /**
     * 每个组织下的进项发票数据统计
     *
     * @param timeFilterStr 按那个时间维度统计fauthenticate_time fcreatetime finvoice_date
     * @param showUncheckConfig 是否显示已暂存但未确认的发票
     * @param dayStart 查询开始时间
     * @param dayEnd   查询结束查询
     *
     */
    private void countInvoiceByOrg(String timeFilterStr, String showUncheckConfig, Date dayStart, Date dayEnd) {

        // This writes four invoice_base_data rows per organisation: invoice_sum, vat_sum and
        // un_vat_sum as counts, and total_amount_sum as an amount.
        StringBuilder authSql = new StringBuilder();
        // vat_count and un_vat_count split invoice_num on the same literal type list. An invoice
        // with a listed type adds 1 to the first, and any other type adds 1 to the second.
        authSql.append("select tri.forg_id, " +
                "count(tri.fserial_no) as invoice_num, " +
                "sum(case when tri.finvoice_type in (961634333825754112, 961639304377984000, 961639799666521088, 961640097369875456, 961640365939504128, 961642468384760832, 961641829533496320, 961641980209718272, 1376129725579325440, 1376129501813207040) then 1 else 0 end) as vat_count, " +
                "sum(case when tri.finvoice_type not in (961634333825754112, 961639304377984000, 961639799666521088, 961640097369875456,961640365939504128, 961642468384760832, 961641829533496320, 961641980209718272, 1376129725579325440, 1376129501813207040) then 1 else 0 end) as un_vat_count, " +
                "sum(tri.ftotal_amount) as amount_sum from t_rim_invoice tri where tri.fdelete = '1' ");

        authSql.append("and tri.").append(timeFilterStr).append("< ? ");
        authSql.append("and tri.").append(timeFilterStr).append(">= ? ");

        //如果没有暂时保存的的情况下直接过滤下
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            authSql.append("and tri.fcheck_status = '1' ");
        }
        authSql.append("group by tri.forg_id order by tri.forg_id");

        // The values are bound in the order dayEnd then dayStart, matching the "< ?" and ">= ?"
        // placeholders above.
        Object[] authParam = {dayEnd, dayStart};

        JSONArray authArray = DBUtils.queryJSONArray(authSql.toString(), authParam);
        // Four saveDataCount calls read the same result array. Each call inserts one row per
        // organisation under a different sub_category label.
        if (authArray.size() > 0) {
            //数据保存 累计发票数
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "invoice_sum", "INVOICE_NUM", null);
            //数据保存 累计增值税发票
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "vat_sum", "VAT_COUNT", null);
            //数据保存 累计非增值税发票
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "un_vat_sum", "UN_VAT_COUNT", null);
            //数据保存 累计发票金额（元）
            saveDataCount(dayStart, authArray, timeFilterStr, "invoice_base_data", "total_amount_sum", null, "AMOUNT_SUM");

        }
    }

    /**
     * 统计数据
     */
    private void saveDataCount(Date dayStart, JSONArray authArray, String timeFilterStr, String parentKey, String subKey, String countKey, String amountKey) {
        // This builds one rim_idb_detail row per result row and saves them all at once. Callers
        // only call it with a non-empty array.
        DynamicObject[] saveObjects = new DynamicObject[authArray.size()];
        for (int i = 0; i < authArray.size(); i++) {
            JSONObject result = authArray.getJSONObject(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_idb_detail");
            dynamicObject.set("org", result.getLong("FORG_ID"));
            dynamicObject.set("deal_time", dayStart);
            dynamicObject.set("query_type", timeFilterStr);
            dynamicObject.set("parent_category", parentKey);
            // When the row has no value under subKey, the key text itself becomes sub_category.
            // That is how labels like invoice_sum are stored, while FINVOICE_TYPE or FCOLLECT_TYPE
            // pick up each row's own value.
            if (result.get(subKey) == null) {
                dynamicObject.set("sub_category", subKey);
            } else {
                dynamicObject.set("sub_category", result.get(subKey));
            }

            // Callers pass exactly one of countKey and amountKey. A count goes to category_sum as
            // an Integer, and an amount goes to category_amount as a BigDecimal.
            if (countKey != null) {
                dynamicObject.set("category_sum", result.getInteger(countKey));
            }
            if (amountKey != null) {
                dynamicObject.set("category_amount", result.getBigDecimal(amountKey));
            }
            saveObjects[i] = dynamicObject;
        }
        // All rows from one call are saved together.
        SaveServiceHelper.save(saveObjects);
    }

}
