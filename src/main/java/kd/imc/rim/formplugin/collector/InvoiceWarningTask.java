/*
 * Runs as a scheduled job that rebuilds invoice warning statistics from the invoice records. It
 * writes two stores. Per-org counters and amounts go to rim_inv_warning_data, keyed by data_type
 * and data_period. Per-invoice flags go to rim_inv_warning_detail, keyed by serial_no, org,
 * warning_type and detail_period. execute runs the org-level counting for the full period "1",
 * then for the current-month period "0", then the card figures, which are written for period "1"
 * only. Each step deletes old rows of the kinds it writes before saving new ones, so a rerun
 * replaces figures instead of adding to them. The combined exception count must run after the
 * other detail writers, because it reads their detail rows back by serial number.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceWarningTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(InvoiceWarningTask.class);

    private static final String DBROUTE = "taxc";

    /**
     * Entity read through QueryServiceHelper for invoice records. The raw SQL statements in this
     * class read the table t_rim_invoice instead. Both paths use the same convention: delete = '1'
     * marks an invoice that is kept, and delete != '1' marks one treated as removed in
     * countBlackAndSensitive and countSpecialUncomplete.
     */
    public static final String RIM_INVOICE = "rim_invoice";
    /**
     * Field compared with >= the first day of the current month to narrow queries to the monthly
     * period "0". The full period "1" leaves this bound out.
     */
    private static final String CREATE_TIME = "createtime";
    /**
     * 全量
     */
    private static final String ALL_INVOICE = "1";
    /**
     * 月精简
     */
    private static final String MONTHLY_INVOICE = "0";
    private static final String QUERY_TYPE_INVOICE_STATUS = "1";
    private static final String QUERY_TYPE_CHECK_FAIL = "2";
    private static final String QUERY_TYPE_EINVOICE_UNORIGINAL = "3";

    /**
     * 异常状态
     * 9-失控票；
     * 10-作废票；
     * 11-红冲票；
     * 12-异常票。
     */
    private static final String[] invoiceStatusType = new String[]{"9", "10", "11", "12"};

    /**
     * invoice_status values that buildMapResultNew keeps. buildWarningDetailNew turns them into
     * detail warning types 9, 10, 11 and 12, in the same order as the entries of
     * invoiceStatusType.
     */
    private static final String[] statusFinal = {"1", "2", "3", "4"};


    /**
     * Entry point called by the scheduler. The three calls share no in-memory state, only the rows
     * they write. The full-period counting runs first, then the monthly one, then sumCardData. Any
     * exception thrown by a query, a save or a parse inside them propagates out as it is, and no
     * later step runs. The logged duration covers all three calls.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long startTime = System.currentTimeMillis();
        // 记录本次执行时间
        kd.imc.rim.common.utils.CacheHelper.put("rim_warning_execute_time", kd.imc.rim.common.utils.DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), 90000000);
        logger.info("[InvoiceWarningTask]发票预警定时任务执行开始...");
        /*
        1.将发票的相关字段在发票明细得到保存。
        2.根据发票明细来统计，基本统计。
         */
        //全量发票
        countBaseData(ALL_INVOICE);
        //月精简
        countBaseData(MONTHLY_INVOICE);
        //统计超期、大额、不可抵扣、已勾选未签收的数据
        sumCardData();
        Long endTime = System.currentTimeMillis();
        logger.info("[InvoiceWarningTask]发票预警定时任务执行结束...，耗时:" + (endTime - startTime));
    }

    /**
     * Builds the dashboard card figures for the full period only, because dataperiod is fixed to
     * "1". It covers four groups: invoices whose invoice date lies more than 60 or 90 days before
     * the record's create time while expense_status is '1', '30' or '60'; large invoices;
     * non-deductible invoices; and selected but unsigned invoices. Each group writes per-invoice
     * detail rows and, per org, a number row and (for the last three) an amount row.
     */
    private void sumCardData() {
        String sql = null;
        Long org = null;
        String dataperiod = ALL_INVOICE;
        // When true, every query below adds check_status = '1', so invoices that failed the check
        // are left out of the cards. When false, those invoices are counted like any other.
        boolean checkFlag = getCheckFlag();
        //60天
        sql = "select forg_id as org, fserial_no as serial_no from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1' and fexpense_status in('1', '30', '60')";
        // DATEDIFF counts whole days from the invoice date to the create time. Any gap over 90
        // days is also over 60, so the 90-day list is a subset of the 60-day list. The two lists
        // are fetched separately so that each detail row gets its own warning type.
        String beyond90Sql = "select forg_id as org, fserial_no as serial_no from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 90 and fdelete = '1' and fexpense_status in('1', '30', '60')";
        if (checkFlag) {
            sql = sql.concat(" and fcheck_status = '1'");
            beyond90Sql = beyond90Sql.concat(" and fcheck_status = '1'");
        }
        // Each element holds one invoice's org and serial number. buildWarningDetail(JSONObject)
        // reads them back under the upper-case keys ORG and SERIAL_NO.
        JSONArray beyond60Array = DBUtils.queryJSONArray(sql, new Object[0]);
        JSONArray beyond90Array = DBUtils.queryJSONArray(beyond90Sql, new Object[0]);
        List<DynamicObject> beyondDetails = new ArrayList<>(16);
        List<DynamicObject> saveBeyondDeadLine = new ArrayList<>(16);
        if (beyond60Array != null && beyond60Array.size() > 0) {
            JSONObject beyond60Obj;
            JSONObject beyond90Obj;
            JSONObject beyond60CountObj;
            JSONObject beyond90CountObj;
            // The loop is driven by the 60-day list, and a 90-day element is only taken at an
            // index the loop reaches. Because the 90-day list can be no longer than the 60-day
            // list, every 90-day element is still visited. Each element builds its own detail row
            // from its own fields, so the index pairing does not decide which invoice a row
            // describes.
            for (int i = 0; i < beyond60Array.size(); i++) {
                beyond60Obj = beyond60Array.getJSONObject(i);
                beyond90Obj = null;
                if (i < beyond90Array.size()) {
                    beyond90Obj = beyond90Array.getJSONObject(i);
                }
                if (beyond60Obj != null) {
                    DynamicObject beyond60Detail = buildWarningDetail(beyond60Obj, "6", dataperiod);
                    beyondDetails.add(beyond60Detail);
                }
                if (beyond90Obj != null) {
                    DynamicObject beyond90Detail = buildWarningDetail(beyond90Obj, "7", dataperiod);
                    beyondDetails.add(beyond90Detail);
                }
            }
            // Per-org counts are only fetched when at least one 60-day invoice exists. Otherwise
            // the delete further down still clears the old card rows, and nothing new is saved.
            sql = "select forg_id as org, count(1) as count60 from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1' and fexpense_status in('1', '30', '60')";
            String sql2 = "select forg_id as org, count(1) as count90 from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 90 and fdelete = '1' and fexpense_status in('1', '30', '60')";
            if (checkFlag) {
                sql = sql.concat(" and fcheck_status = '1'");
                sql2 = sql2.concat(" and fcheck_status = '1'");
            }
            sql = sql.concat(" group by org");
            sql2 = sql2.concat(" group by org");
            JSONArray beyond60CountArray = DBUtils.queryJSONArray(sql, new Object[0]);
            JSONArray beyond90CountArray = DBUtils.queryJSONArray(sql2, new Object[0]);
            if (beyond60CountArray != null && beyond60CountArray.size() > 0) {
                int beyond60Count;
                int beyond90Count;
                DynamicObject beyond60DaysObj;
                DynamicObject beyond90DaysObj;
                // The grouped 60-day and 90-day count lists are walked by index. Each element
                // builds its data row from its own ORG value, so a count always lands on the org
                // it was grouped by. Orgs that have 90-day invoices are a subset of those with
                // 60-day ones, so the 90-day list is never the longer one.
                for (int i = 0; i < beyond60CountArray.size(); i++) {
                    beyond60CountObj = beyond60CountArray.getJSONObject(i);
                    beyond90CountObj = null;
                    if (i < beyond90CountArray.size()) {
                        beyond90CountObj = beyond90CountArray.getJSONObject(i);
                    }
                    if (beyond60CountObj != null) {
                        org = beyond60CountObj.getLong("ORG");
                        // The count is stored as an Integer data_value. createDynamicObject only
                        // caps BigDecimal values, so counts pass through unchanged.
                        beyond60Count = beyond60CountObj.getInteger("COUNT60");
                        beyond60DaysObj = createDynamicObject(org, dataperiod, "beyond_60days", beyond60Count);
                        saveBeyondDeadLine.add(beyond60DaysObj);
                    }
                    if (beyond90CountObj != null) {
                        org = beyond90CountObj.getLong("ORG");
                        beyond90Count = beyond90CountObj.getInteger("COUNT90");
                        beyond90DaysObj = createDynamicObject(org, dataperiod, "beyond_90days", beyond90Count);
                        saveBeyondDeadLine.add(beyond90DaysObj);
                    }
                }

            }
        }
        // Old 60-day and 90-day data rows of this period are deleted even when no new rows were
        // built. An org that no longer has any overdue invoice therefore loses its stale figures
        // instead of keeping them.
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"beyond_60days", "beyond_90days"}).and("data_period", "=", dataperiod).toArray());
        if (!CollectionUtils.isEmpty(saveBeyondDeadLine)) {
            SaveServiceHelper.save(saveBeyondDeadLine.toArray(new DynamicObject[saveBeyondDeadLine.size()]));
            saveBeyondDeadLine.clear();
        }
        // Detail rows of types 6 and 7 are cleared for this period right before the new ones are
        // saved in a single call.
        DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "in", new String[]{"6", "7"}).and("detail_period", "=", dataperiod).toArray());
        if (!CollectionUtils.isEmpty(beyondDetails)) {
            SaveServiceHelper.save(beyondDetails.toArray(new DynamicObject[beyondDetails.size()]));
            beyondDetails.clear();
        }

        // Large-amount details, type 21, are cleared for every period, not only "1". The new ones
        // are saved org by org inside the loop below.
        DeleteServiceHelper.delete("rim_inv_warning_detail", new QFilter("warning_type", "=", "21").toArray());
        //大额发票
        List<DynamicObject> saveBigAmountInvoice = new ArrayList<>(16);
        // The threshold defaults to 100000 when the rim_config large_amount setting is empty. A
        // configured value such as "50000" replaces it, and an invoice counts when total_amount >=
        // threshold. A value that is not a number makes new BigDecimal throw, and that exception
        // propagates out of execute.
        BigDecimal largeAmount = new BigDecimal(100000);
        String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
        if (!StringUtils.isEmpty(largeAmountStr)) {
            largeAmount = new BigDecimal(largeAmountStr);
        }
        // The filter keeps invoices that are not deleted, whose total_amount reaches the
        // threshold, and whose type is not OTHER_INVOICE. The check_status clause is added
        // afterwards only when checkFlag is set.
        QFilter bigAmountInvoiceFilter = new QFilter("total_amount", ">=", largeAmount).and("delete", "=", "1").and("invoice_type", "!=", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
        if (checkFlag) {
            bigAmountInvoiceFilter = bigAmountInvoiceFilter.and("check_status", "=", "1");
        }
        QFilter newBigAmountInvoiceFilter = bigAmountInvoiceFilter.copy();
        DynamicObjectCollection bigAmountCollect = QueryServiceHelper.query(RIM_INVOICE, "org, serial_no, total_amount", newBigAmountInvoiceFilter.toArray());
        if (!CollectionUtils.isEmpty(bigAmountCollect)) {
            // Grouping by org gives one count and one sum per org. For example, org 5 with
            // invoices of 120000 and 300000 yields big_amount_num 2 and big_amount_sum 420000. The
            // sum goes through the BigDecimal cap in createDynamicObject.
            Map<Long, List<DynamicObject>> orgInvoiceMap = bigAmountCollect.stream().collect(Collectors.groupingBy(x -> x.getLong("org")));
            Long org_id;
            List<DynamicObject> list;
            int bigAmountNum;
            BigDecimal bigAmountSum;
            DynamicObject bigAmountNumObj;
            DynamicObject bigAmountSumObj;
            String serialNo;
            for (Map.Entry<Long, List<DynamicObject>> entry : orgInvoiceMap.entrySet()) {
                org_id = entry.getKey();
                list = entry.getValue();
                bigAmountNum = list.size();
                bigAmountSum = list.stream().map(m -> m.getBigDecimal("total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                bigAmountNumObj = createDynamicObject(org_id, dataperiod, "big_amount_num", bigAmountNum);
                bigAmountSumObj = createDynamicObject(org_id, dataperiod, "big_amount_sum", bigAmountSum);
                saveBigAmountInvoice.add(bigAmountNumObj);
                saveBigAmountInvoice.add(bigAmountSumObj);
                // The array is sized to the org's group, so every slot is filled. Each org's
                // type-21 details are then saved in one call before the next org is handled.
                DynamicObject[] saveObjects = new DynamicObject[bigAmountNum];
                int index = 0;
                for (DynamicObject obj : list){
                    serialNo = obj.getString("serial_no");
                    saveObjects[index++] = buildWarningDetail(serialNo, org_id, "21", dataperiod);
                }
                SaveServiceHelper.save(saveObjects);
            }
        }
        // Old big_amount_num and big_amount_sum rows are deleted only after all orgs' details are
        // saved, and just before the new summaries are written for period "1".
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"big_amount_num", "big_amount_sum"}).and("data_period", "=", dataperiod).toArray());
        if (!CollectionUtils.isEmpty(saveBigAmountInvoice)) {
            SaveServiceHelper.save(saveBigAmountInvoice.toArray(new DynamicObject[saveBigAmountInvoice.size()]));
            saveBigAmountInvoice.clear();
        }

        // Non-deductible details, type 20, are cleared without a period filter, the same way as
        // type 21 above.
        DeleteServiceHelper.delete("rim_inv_warning_detail", new QFilter("warning_type", "=", "20").toArray());
        //不可抵扣
        List<DynamicObject> saveUndeduction = new ArrayList<>(16);
        // The non-deductible set is the invoices with expense_status '65' and authenticate_flag
        // '0' among the six listed invoice types, and only those not marked deleted.
        QFilter undeductionFilter = new QFilter("expense_status", "=", "65").and("authenticate_flag", "=", "0").and("delete", "=", "1")
                .and("invoice_type", "in", new Long[]{
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                InputInvoiceTypeEnum.HGJKS.getCode(),
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
        });
        if (checkFlag) {
            undeductionFilter = undeductionFilter.and("check_status", "=", "1");
        }
        DynamicObjectCollection undeductCollet = QueryServiceHelper.query(RIM_INVOICE, "org, serial_no, total_amount", undeductionFilter.toArray());
        if (!CollectionUtils.isEmpty(undeductCollet)) {
            // As in the large-amount block, each org gets one undeduction_num and one
            // undeduction_amount row. The amount is the sum of total_amount with a BigDecimal zero
            // start, so an org with a single invoice of 800.00 gets 1 and 800.00.
            Map<Long, List<DynamicObject>> orgInvoiceMap = undeductCollet.stream().collect(Collectors.groupingBy(x -> x.getLong("org")));
            Long org_id;
            List<DynamicObject> list;
            int undeductionNum;
            BigDecimal undeductionAmount;
            DynamicObject undeductionNumObj;
            DynamicObject undeductionAmountObj;
            String serialNo;
            for (Map.Entry<Long, List<DynamicObject>> entry : orgInvoiceMap.entrySet()) {
                org_id = entry.getKey();
                list = entry.getValue();
                undeductionNum = list.size();
                undeductionAmount = list.stream().map(m -> m.getBigDecimal("total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                undeductionNumObj = createDynamicObject(org_id, dataperiod, "undeduction_num", undeductionNum);
                undeductionAmountObj = createDynamicObject(org_id, dataperiod, "undeduction_amount", undeductionAmount);
                saveUndeduction.add(undeductionNumObj);
                saveUndeduction.add(undeductionAmountObj);
                DynamicObject[] saveObjects = new DynamicObject[undeductionNum];
                int index = 0;
                for (DynamicObject obj : list){
                    serialNo = obj.getString("serial_no");
                    saveObjects[index++] = buildWarningDetail(serialNo, org_id, "20", dataperiod);
                }
                SaveServiceHelper.save(saveObjects);
            }
        }
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"undeduction_num", "undeduction_amount"}).and("data_period", "=", dataperiod).toArray());
        if (!CollectionUtils.isEmpty(saveUndeduction)) {
            SaveServiceHelper.save(saveUndeduction.toArray(new DynamicObject[saveUndeduction.size()]));
            saveUndeduction.clear();
        }


        // Selected but unsigned details, type 22, are cleared for all periods before being rebuilt
        // org by org below.
        DeleteServiceHelper.delete("rim_inv_warning_detail", new QFilter("warning_type", "=", "22").toArray());
        //已勾选未签收
        List<DynamicObject> saveUnreceiveInvoice = new ArrayList<>(16);
        // An invoice is selected here when authenticate_flag is anything other than '0',
        // original_state is '0' and it is not deleted. The filter uses the same six invoice types
        // as the non-deductible set.
        QFilter unreceiveFilter = new QFilter("authenticate_flag", "!=", "0").and("original_state", "=", "0")
                .and("invoice_type", "in", new Long[]{
                        InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                        InputInvoiceTypeEnum.HGJKS.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
                }).and("delete", "=", "1");
        if (checkFlag) {
            unreceiveFilter = unreceiveFilter.and("check_status", "=", "1");
        }
        DynamicObjectCollection unreceiveCollet = QueryServiceHelper.query(RIM_INVOICE, "org, serial_no, total_amount", unreceiveFilter.toArray());
        if (!CollectionUtils.isEmpty(unreceiveCollet)) {
            Map<Long, List<DynamicObject>> orgInvoiceMap = unreceiveCollet.stream().collect(Collectors.groupingBy(x -> x.getLong("org")));
            Long org_id;
            List<DynamicObject> list;
            int unreceiveNum;
            BigDecimal unReceiveAmount;
            DynamicObject unreceiveNumObj;
            DynamicObject unreceiveAmountObj;
            String serialNo;
            for (Map.Entry<Long, List<DynamicObject>> entry : orgInvoiceMap.entrySet()) {
                org_id = entry.getKey();
                list = entry.getValue();
                unreceiveNum = list.size();
                unReceiveAmount = list.stream().map(m -> m.getBigDecimal("total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                unreceiveNumObj = createDynamicObject(org_id, dataperiod, "selected_unsigned_num", unreceiveNum);
                unreceiveAmountObj = createDynamicObject(org_id, dataperiod, "selected_unsigned_amount", unReceiveAmount);
                saveUnreceiveInvoice.add(unreceiveNumObj);
                saveUnreceiveInvoice.add(unreceiveAmountObj);
                DynamicObject[] saveObjects = new DynamicObject[unreceiveNum];
                int index = 0;
                for (DynamicObject obj : list){
                    serialNo = obj.getString("serial_no");
                    saveObjects[index++] = buildWarningDetail(serialNo, org_id, "22", dataperiod);
                }
                SaveServiceHelper.save(saveObjects);
            }
        }
        // As in the groups above, the summaries are replaced only after all per-org detail saves
        // have finished.
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"selected_unsigned_num", "selected_unsigned_amount"}).and("data_period", "=", dataperiod).toArray());
        if (!CollectionUtils.isEmpty(saveUnreceiveInvoice)) {
            SaveServiceHelper.save(saveUnreceiveInvoice.toArray(new DynamicObject[saveUnreceiveInvoice.size()]));
            saveUnreceiveInvoice.clear();
        }


    }

    /**
     * Builds every org-level figure for one period. The status counts use grouped SQL over all
     * orgs, so they run before the org list is known. The remaining counts loop over the orgs
     * found here. countAllRisk is called last because it reads back the detail rows of types 1, 2,
     * 3 and 5 that the calls before it have just written.
     */
    private void countBaseData(String data_period) {
        // A blank period falls back to the full period "1". Any other value is treated as monthly
        // by the helpers, which test for "1" or for "0".
        if (StringUtils.isBlank(data_period)) {
            data_period = ALL_INVOICE;
        }
        //统计发票的状态
        countRiskInvoiceStatus(data_period);
        //获取所有有发票的机构，后续按机构逐个统计
        QFilter orgFilter = new QFilter("delete", "=", "1");
        // Grouping by org yields one row per distinct org that has a non-deleted invoice. The list
        // does not depend on the period, so monthly steps that write a row for every org, such as
        // countBeyondExpense, record zeros for orgs with no invoice this month.
        DataSet dynamicObjects = QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE, "org", orgFilter.toArray(), null).groupBy(new String[]{"org"}).finish();
        if (dynamicObjects == null) {
            return;
        }
        Row row;
        List<Long> orgList = new ArrayList<>();
        while (dynamicObjects.hasNext()) {
            row = dynamicObjects.next();
            Long org = row.getLong("org");
            // A null org cannot be used in the per-org filters, so it is dropped here. Later loops
            // still check for null.
            if (org == null) {
                continue;
            }
            orgList.add(org);
        }
        // With no org found, only the status counts have been refreshed. The other steps are
        // skipped, so their old rows for this period stay as they were.
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }

        //统计黑名单和敏感词
        countBlackAndSensitive(orgList, data_period);

        //统计电子票未拉取原票
        countEinviceUnoriginal(data_period, orgList);

        //统计增值税专票/电票信息未采集完整
        countSpecialUncomplete(data_period, orgList);
        //统计已入账/已报销发票中开票日期到支出日期超过期限的
        countBeyondExpense(data_period, orgList);
        //统计所有异常发票和金额
        countAllRisk(data_period, orgList);
    }

    /**
     * Creates a warning data row holding only create_time, org and period. Callers must set
     * data_type and data_value themselves, and a value set that way bypasses the amount cap of the
     * four-argument form.
     */
    private DynamicObject createDynamicObject(Long org, String dataPeriod) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_data");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("org", org);
        dynamicObject.set("data_period", dataPeriod);
        return dynamicObject;
    }

    /**
     * Creates a complete, unsaved warning data row. Integer counts are stored as given. A
     * BigDecimal at or above 10000000000000 is replaced by 9999999999999. For example,
     * 12345678901234.50 is stored as 9999999999999, while 9999999999999.99 stays unchanged because
     * it is still below the limit.
     */
    private DynamicObject createDynamicObject(Long org, String dataPeriod, String dataType, Object dataValue) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_data");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("org", org);
        dynamicObject.set("data_period", dataPeriod);
        dynamicObject.set("data_type", dataType);
        if (dataValue instanceof BigDecimal) {
            BigDecimal amount = (BigDecimal) dataValue;
            //超过上限的金额按上限值保存
            if (amount.compareTo(BigDecimal.valueOf(10000000000000L)) >= 0) {
                dataValue = BigDecimal.valueOf(9999999999999L);
            }
        }
        dynamicObject.set("data_value", dataValue);
        return dynamicObject;
    }

    /**
     * 发票状态数据，统计数量和金额。
     *
     * @param data_period 1全量 0月精简
     */
    private void countRiskInvoiceStatus(String data_period) {
        // Counts, per org, VAT invoices in statuses 1 to 4 and VAT invoices that failed the check,
        // with their amounts. The monthly period limits both queries to records created since the
        // first day of the month.
        String abnormalStatusSql, checkFailSql;
        Object[] checkFailParam, abnormalStatusParam = null;
        // checkFlag narrows only the status query. The check-failure query below asks for
        // check_status '2' directly, so the setting cannot hide failed invoices from their own
        // count.
        boolean checkFlag = getCheckFlag();
        JSONArray abnormalStatusArray = null;
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        // The VAT type codes are spliced into the SQL text as a comma-joined IN list. The other
        // values, apart from the month start, are literals in the SQL text.
        String vatType = getVatType();
        if (ALL_INVOICE.equals(data_period)) {
            // The full period gives one row per org and status, with SUM(ftotal_amount) as TOTAL
            // and COUNT(1) as NUM, for statuses '1' to '4'.
            abnormalStatusSql = "select forg_id as org, finvoice_status as status, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in(" + vatType + ") and fdelete = '1' and finvoice_status in('1','2','3','4') ";
            if (checkFlag) {
                abnormalStatusSql = abnormalStatusSql.concat("and fcheck_status = '1' ");
            }
            abnormalStatusSql = abnormalStatusSql.concat("group by finvoice_status, forg_id");
            abnormalStatusArray = DBUtils.queryJSONArray(abnormalStatusSql, null);
        } else {
            // The monthly period adds fcreatetime >= ?. The single placeholder is bound to the
            // month start through abnormalStatusParam.
            abnormalStatusSql = "select forg_id as org, finvoice_status as status, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in(" + vatType + ") and fdelete = '1' and finvoice_status in('1','2','3','4') and fcreatetime >= ? ";
            if (checkFlag) {
                abnormalStatusSql = abnormalStatusSql.concat("and fcheck_status = '1' ");
            }
            abnormalStatusSql = abnormalStatusSql.concat("group by finvoice_status, forg_id");
            abnormalStatusParam = new Object[]{firstDateOfTheMonth};
            abnormalStatusArray = DBUtils.queryJSONArray(abnormalStatusSql, abnormalStatusParam);
        }
        List<DynamicObject> saveRiskInvoiceList = new ArrayList<>(16);
        if (abnormalStatusArray != null && abnormalStatusArray.size() > 0) {
            JSONObject abnormalObj;
            String status;
            Long org;
            for (int i = 0; i < abnormalStatusArray.size(); i++) {
                abnormalObj = abnormalStatusArray.getJSONObject(i);
                status = abnormalObj.getString("STATUS");
                org = abnormalObj.getLong("ORG");
                // Rows that lack a status or an org produce no figures and are skipped instead of
                // creating a row with a null key.
                if (ObjectUtils.isEmpty(abnormalObj) || StringUtils.isEmpty(status) || ObjectUtils.isEmpty(org)) {
                    continue;
                }
                // Status '1' to '4' map to the lost_control, abounded, red and abnormal pairs. For
                // example, org 7 with status '3', NUM 4 and TOTAL 880.00 gives red_num 4 and
                // red_amount 880.00, where the amount passes through the cap in
                // createDynamicObject.
                switch (status) {
                    case "1": {
                        DynamicObject lostControlNumObj = createDynamicObject(org, data_period, "lost_control_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(lostControlNumObj);
                        DynamicObject lostControlAmountObj = createDynamicObject(org, data_period, "lost_control_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(lostControlAmountObj);
                        break;
                    }
                    case "2": {
                        DynamicObject aboundedNumObj = createDynamicObject(org, data_period, "abounded_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(aboundedNumObj);
                        DynamicObject aboundedAmountObj = createDynamicObject(org, data_period, "abounded_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(aboundedAmountObj);
                        break;
                    }
                    case "3": {
                        DynamicObject redNumObj = createDynamicObject(org, data_period, "red_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(redNumObj);
                        DynamicObject redAmountObj = createDynamicObject(org, data_period, "red_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(redAmountObj);
                        break;
                    }
                    case "4": {
                        DynamicObject abnormalNumObj = createDynamicObject(org, data_period, "abnormal_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(abnormalNumObj);
                        DynamicObject abnormalAmountObj = createDynamicObject(org, data_period, "abnormal_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(abnormalAmountObj);
                        break;
                    }
                    // Other statuses cannot come back, because the SQL restricts finvoice_status
                    // to '1' to '4', so this branch adds nothing.
                    default:
                        break;
                }
            }

        }
        JSONArray checkFailArray;
        if (ALL_INVOICE.equals(data_period)) {
            // Check failures are rows with fdelete '1' and fcheck_status '2', both passed as bind
            // parameters. The monthly form binds the month start as a third parameter.
            checkFailSql = "select forg_id as org, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in(" + vatType + ") and fdelete = ? and fcheck_status = ? group by forg_id";
            checkFailParam = new Object[]{"1", "2"};
            checkFailArray = DBUtils.queryJSONArray(checkFailSql, checkFailParam);
        } else {
            checkFailSql = "select forg_id as org, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in(" + vatType + ") and fdelete = ? and fcheck_status = ? and fcreatetime >= ? group by forg_id";
            checkFailParam = new Object[]{"1", "2", firstDateOfTheMonth};
            checkFailArray = DBUtils.queryJSONArray(checkFailSql, checkFailParam);
        }
        if (checkFailArray != null && checkFailArray.size() > 0) {
            JSONObject checkFailObj;
            Long org;
            for (int i = 0; i < checkFailArray.size(); i++) {
                checkFailObj = checkFailArray.getJSONObject(i);
                org = checkFailObj.getLong("ORG");
                if (ObjectUtils.isEmpty(checkFailObj) || org == null) {
                    continue;
                }
                DynamicObject checkFailNum = createDynamicObject(org, data_period, "check_fail_num", checkFailObj.getInteger("NUM"));
                saveRiskInvoiceList.add(checkFailNum);
                DynamicObject checkFailAmount = createDynamicObject(org, data_period, "check_fail_amount", checkFailObj.getBigDecimal("TOTAL"));
                saveRiskInvoiceList.add(checkFailAmount);
            }
        }
        // All ten status and check-failure data types of this period are deleted together before
        // saving. An org whose invoices have all left a status therefore loses that old figure
        // rather than keeping it.
        QFilter deleteFilter = new QFilter("data_type", "in", new String[]{"lost_control_num", "abounded_num", "red_num", "abnormal_num", "check_fail_num",
                "lost_control_amount", "abounded_amount", "red_amount", "abnormal_amount", "check_fail_amount"}).and("data_period", "=", data_period);
        DeleteServiceHelper.delete("rim_inv_warning_data", deleteFilter.toArray());
        if (!CollectionUtils.isEmpty(saveRiskInvoiceList)) {
            SaveServiceHelper.save(saveRiskInvoiceList.toArray(new DynamicObject[saveRiskInvoiceList.size()]));
        }
        saveRiskInvoiceList.clear();
    }

    /**
     * 预警中的是否获取校验不合格的发票的智能参数
     *
     * @return true: 不获取校验不合格的发票
     * false: 获取校验不合格的发票
     */
    private boolean getCheckFlag() {
        // 智能参数配置参数中rim-show_uncheck参数为空的或参数值为0的，则排除检验不合格的发票
        // 参数值为1时候不排除，智能参数的值
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        // A blank setting counts as "0", so with nothing configured the check_status narrowing is
        // on. Any value other than blank or "0", not only "1", turns it off.
        return StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig);
    }

    /**
     * 异常发票数量、异常发票金额
     *
     * @param data_period 1全量 0月精简
     * @param orgList 机构
     */
    private void countAllRisk(String data_period, List<Long> orgList) {
        // Totals, per org, the distinct invoices flagged by any warning. The sources are status 1
        // to 4 and unoriginal electronic invoices (through buildMapResultNew), check failures, and
        // the detail types 1, 2, 3 and 5 saved earlier in this run. A map keyed by serial_no
        // removes repeats, so an invoice flagged three ways counts once.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        QFilter commonFilter = new QFilter("delete", "=", "1");
        if (MONTHLY_INVOICE.equals(data_period)) {
            commonFilter = commonFilter.and(CREATE_TIME, ">=", firstDateOfTheMonth);
        }
        // The check-failure filter is copied before the check_status = '1' clause is added.
        // Otherwise check-failed invoices would be filtered out of their own count.
        QFilter checkFailFilter = commonFilter.copy();
        boolean checkFlag = getCheckFlag();
        if (checkFlag) {
            commonFilter = commonFilter.and("check_status", "=", "1");
        }

        // An empty org list returns before the deletes at the end, so the previous exception rows
        // of this period remain untouched.
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        List<DynamicObject> saveDetailObjs = new ArrayList<>(16);
        List<DynamicObject> saveWarningObjs = new ArrayList<>(16);
        for (Long org : orgList) {
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            DynamicObjectCollection queryResult;
            // Maps serial number to total_amount, so repeated flags on one invoice collapse into
            // one entry. For example, invoice A flagged as red with 100 and also blacklisted ends
            // up as the single entry A=100.
            Map<String, BigDecimal> invoiceAmountMap = new HashMap<>(16);
            QFilter orgFilter = commonFilter.copy().and("org", "=", org);
            queryResult = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, invoice_status, check_status, invoice_type, original_state", orgFilter.toArray());
            // buildMapResultNew also deletes and rewrites this org's detail rows of types 9 to 14
            // for the period, then returns the serials it flagged.
            invoiceAmountMap = buildMapResultNew(queryResult, org, data_period);
            //校验不合格
            QFilter checkFailOrgFilter = checkFailFilter.copy().and("org", "=", org);
            // Only check_status '2' among the VAT types counts here. These invoices get type-13
            // detail rows and also enter the map.
            DynamicObjectCollection checkFailResult = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, check_status, invoice_type", checkFailOrgFilter.toArray());
            List<DynamicObject> checkStatusList = checkFailResult.stream().filter(f ->
                            "2".equals(f.getString("check_status")) && Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(f.getLong("invoice_type")))
                    .collect(Collectors.toList());
            int index = 0;
            DynamicObject[] saveObjects = new DynamicObject[checkStatusList.size()];
            for (DynamicObject obj : checkStatusList) {
                saveObjects[index++] = buildWarningDetail(obj.getString("serial_no"), org, "13", data_period);
                invoiceAmountMap.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
            }
            // Type-13 details are saved per org as soon as they are built. The delete that makes
            // room for them happened inside buildMapResultNew a moment earlier.
            SaveServiceHelper.save(saveObjects);
            // Reads back this org's blacklist, sensitive-word, incomplete-special and
            // overdue-expense details for the period. They were written by the calls that run
            // before countAllRisk in countBaseData.
            QFilter blackListAndSoOnFilter = new QFilter("org", "=", org).and("detail_period", "=", data_period).
                    and("warning_type", "in", new String[]{"1", "2", "3", "5"});
            queryResult = QueryServiceHelper.query("rim_inv_warning_detail", "serial_no", blackListAndSoOnFilter.toArray());
            if (!queryResult.isEmpty()) {
                List<String> serialNos = Lists.newArrayList();
                for (DynamicObject dynamicObject : queryResult) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    String serialNo = dynamicObject.getString("serial_no");
                    if (StringUtils.isBlank(serialNo)) {
                        continue;
                    }
                    serialNos.add(serialNo);
                }
                // Amounts are fetched from the invoice entity by serial_no alone, with no org,
                // period, delete or check clause. Each result overwrites any earlier map entry
                // with the same serial number.
                QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
                DynamicObjectCollection serialNoObjs = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount", serialNoFilter.toArray());
                if (!CollectionUtils.isEmpty(serialNoObjs)) {
                    for (DynamicObject obj : serialNoObjs) {
                        invoiceAmountMap.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
                    }
                }
            }

            // Each distinct serial number becomes one type-8 detail row and adds its amount. For
            // example, a map of {A: 100, B: 50} yields exception_count 2 and exception_amount 150
            // for the org.
            if (invoiceAmountMap.size() > 0) {
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (Map.Entry<String, BigDecimal> entry : invoiceAmountMap.entrySet()) {
                    if (ObjectUtils.isEmpty(entry)) {
                        continue;
                    }
                    DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    detailObj.set("serial_no", entry.getKey());
                    detailObj.set("org", org);
                    detailObj.set("warning_type", "8");
                    detailObj.set("detail_period", data_period);
                    saveDetailObjs.add(detailObj);
                    sumAmount = sumAmount.add(entry.getValue());
                }
                DynamicObject allRiskCount = createDynamicObject(org, data_period, "exception_count", invoiceAmountMap.size());
                saveWarningObjs.add(allRiskCount);
                DynamicObject allRiskAmount = createDynamicObject(org, data_period, "exception_amount", sumAmount);
                saveWarningObjs.add(allRiskAmount);
            }
        }
        // The summaries and the type-8 details are replaced for the whole period only after all
        // orgs are processed. Each group is saved in one call.
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"exception_count", "exception_amount"}).and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveWarningObjs)) {
            SaveServiceHelper.save(saveWarningObjs.toArray(new DynamicObject[0]));
            saveWarningObjs.clear();
        }
        DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "8").and("detail_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveDetailObjs)) {
            SaveServiceHelper.save(saveDetailObjs.toArray(new DynamicObject[0]));
            saveDetailObjs.clear();
        }

    }

    /**
     * Refreshes one org's status and unoriginal-electronic detail rows, and returns the serial
     * numbers it flagged with their total_amount. countAllRisk extends the returned map with
     * further flags.
     */
    private Map<String, BigDecimal> buildMapResultNew(DynamicObjectCollection queryResult, Long org, String dataPeriod) {
        Map<String, BigDecimal> result = Maps.newHashMapWithExpectedSize(10);
        // The four status types are widened with 13 and 14, so one delete clears this org's
        // status, check-failure and unoriginal rows for the period. countAllRisk writes type 13
        // again right after this returns.
        String[] types = Arrays.copyOf(invoiceStatusType, invoiceStatusType.length + 2);
        types[invoiceStatusType.length] = "13";
        types[invoiceStatusType.length + 1] = "14";
        DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "in", types).and("detail_period", "=", dataPeriod).and("org", "=", org).toArray());

        // When the query found nothing, the delete has still run. Old rows for this org are gone,
        // and an empty map is returned.
        if (CollectionUtils.isEmpty(queryResult)) {
            return result;
        }
        // Keeps VAT-type invoices whose status is '1' to '4' and groups them by status. There is
        // one save call per status group, with one detail row per invoice.
        Map<String, List<DynamicObject>> invoiceStatus = queryResult.stream().filter(f -> {
                    String invoice_status = f.getString("invoice_status");
                    Long invoiceType = f.getLong("invoice_type");
                    return StringUtils.isNotEmpty(invoice_status.trim())
                            && Arrays.asList(statusFinal).contains(invoice_status)
                            && Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType);
                })
                .collect(Collectors.groupingBy(x -> x.getString("invoice_status"))
                );
        String status;
        for (Map.Entry<String, List<DynamicObject>> entry : invoiceStatus.entrySet()) {
            status = entry.getKey();
            DynamicObject[] saveObjects = new DynamicObject[entry.getValue().size()];
            int index = 0;
            for (DynamicObject obj : entry.getValue()) {
                // The same serial number can be added to the map again below under type 14. The
                // map keeps a single entry while two detail rows are saved.
                saveObjects[index++] = buildWarningDetailNew(obj.getString("serial_no"), org, status, dataPeriod);
                result.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
            }
            SaveServiceHelper.save(saveObjects);
        }

        // Unoriginal electronic invoices are the three electronic types with original_state '0'.
        // This type list is narrower than the one used for sensitive words.
        Long[] eletypes = new Long[]{InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()};
        List<DynamicObject> unOriginalList = queryResult.stream().
                filter(f -> Arrays.asList(eletypes).contains(f.getLong("invoice_type")) && "0".equals(f.getString("original_state"))).collect(Collectors.toList());
        int unOriginalIndex = 0;
        DynamicObject[] unOriginalSaveObjects = new DynamicObject[unOriginalList.size()];
        for (DynamicObject obj : unOriginalList) {
            unOriginalSaveObjects[unOriginalIndex++] = buildWarningDetail(obj.getString("serial_no"), org, "14", dataPeriod);
            result.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
        }
        SaveServiceHelper.save(unOriginalSaveObjects);

        return result;
    }

    /**
     * Builds the same detail row as buildWarningDetail, but translates invoice status '1' to '4'
     * into warning types 9 to 12. Any other status would leave warning_type empty; its only caller
     * passes statuses filtered through statusFinal, so that does not occur there.
     */
    private DynamicObject buildWarningDetailNew(String serialNo, Long singleOrg, String status, String detailPeriod) {
        DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
        detailObj.set("serial_no", serialNo);
        detailObj.set("org", singleOrg);
        String warningType = "";
        switch (status) {
            case "1":
                warningType = "9";
                break;
            case "2":
                warningType = "10";
                break;
            case "3":
                warningType = "11";
                break;
            case "4":
                warningType = "12";
                break;
            default:
                break;
        }
        detailObj.set("warning_type", warningType);
        detailObj.set("detail_period", detailPeriod);
        return detailObj;
    }

    /**
     * 初始化Map的结构，将单号和金额建立了索引以发票状态和转票状态对应的
     *
     * @param invoiceAmountMap
     * @param queryResult
     * @param queryType
     * @param org
     * @param dataPeriod
     */
    private void buildMapResult(Map<String, BigDecimal> invoiceAmountMap, DynamicObjectCollection queryResult, String queryType, Long org, String dataPeriod) {
        if (QUERY_TYPE_INVOICE_STATUS.equals(queryType)) {
            DeleteServiceHelper.delete("rim_inv_warning_detail",
                    new QFilter("warning_type", "in", invoiceStatusType).and("detail_period", "=", dataPeriod).and("org", "=", org).toArray());
        } else if (QUERY_TYPE_CHECK_FAIL.equals(queryType)) {
            DeleteServiceHelper.delete("rim_inv_warning_detail",
                    new QFilter("warning_type", "=", "13").and("detail_period", "=", dataPeriod).and("org", "=", org).toArray());
        } else if (QUERY_TYPE_EINVOICE_UNORIGINAL.equals(queryType)) {
            DeleteServiceHelper.delete("rim_inv_warning_detail",
                    new QFilter("warning_type", "=", "14").and("detail_period", "=", dataPeriod).and("org", "=", org).toArray());
        }


        List<DynamicObject> detailObjs;
        String warningType;
        DynamicObject detailObj;
        if (!queryResult.isEmpty()) {
            detailObjs = new ArrayList<>(16);
            warningType = "99";
            String invoiceStatus;
            String serialNo;
            for (DynamicObject dynamicObj : queryResult) {
                if (ObjectUtils.isEmpty(dynamicObj)) {
                    continue;
                }
                if (QUERY_TYPE_INVOICE_STATUS.equals(queryType)) {
                    invoiceStatus = dynamicObj.getString("invoice_status");
                    switch (invoiceStatus) {
                        case "1":
                            warningType = "9";
                            break;
                        case "2":
                            warningType = "10";
                            break;
                        case "3":
                            warningType = "11";
                            break;
                        case "4":
                            warningType = "12";
                            break;
                        default:
                            break;
                    }
                }
                if (QUERY_TYPE_CHECK_FAIL.equals(queryType)) {
                    warningType = "13";
                }
                if (QUERY_TYPE_EINVOICE_UNORIGINAL.equals(queryType)) {
                    warningType = "14";
                }
                serialNo = dynamicObj.getString("serial_no");
                detailObj = buildWarningDetail(serialNo, org, warningType, dataPeriod);
                detailObjs.add(detailObj);
                invoiceAmountMap.put(serialNo, dynamicObj.getBigDecimal("total_amount"));
            }
            if (!CollectionUtils.isEmpty(detailObjs)) {
                SaveServiceHelper.save(detailObjs.toArray(new DynamicObject[detailObjs.size()]));
                detailObjs.clear();
            }
        }
    }

    /**
     * 统计黑名单和敏感词的数量和金额
     *
     * @param orgList
     * @param data_period
     */
    private void countBlackAndSensitive(List<Long> orgList, String data_period) {
        // Counts, per org, invoices whose seller name is on a blacklist (type 1) and invoices
        // whose goods names contain a sensitive word (type 2). The blacklist is the union of the
        // shared rim_black_list_data company names and the org's own black_list_value from its
        // verify config.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        boolean checkFlag = getCheckFlag();
        List<DynamicObject> saveBlackListObjs = new ArrayList<>(16);
        List<DynamicObject> saveSensitiveWordsObjs = new ArrayList<>(16);
        //全局黑名单
        Set<String> outerBlackListSet = new HashSet<>(16);
        QFilter blackListFilter = new QFilter("company_name", "is not null", null);
        // 排除个人
        blackListFilter = blackListFilter.and("black_list_type", "!=", "4");
        // The global names are gathered once before the org loop, because they are the same for
        // every org. A HashSet drops duplicate company names.
        DynamicObjectCollection blackListCollection = QueryServiceHelper.query("rim_black_list_data", "company_name", blackListFilter.toArray());
        if (!CollectionUtils.isEmpty(blackListCollection)) {
            for (DynamicObject dynamicObject : blackListCollection) {
                if (ObjectUtils.isEmpty(dynamicObject) || !StringUtils.isNotBlank(dynamicObject.getString("company_name"))) {
                    continue;
                }
                outerBlackListSet.add(dynamicObject.getString("company_name"));
            }
        }

        // These are the types whose removed or failed-check serial numbers are collected below.
        // getSensitiveWordsList skips those serial numbers when it counts.
        Long[] needCheckTypes = new Long[]{
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
        };
        //删除掉的发票排除
        QFilter deleteFilter = new QFilter("delete", "!=", "1").and("invoice_type", "in", needCheckTypes);
        // The sensitive-word filters never include a delete or check_status clause. Removed
        // invoices, and failed-check ones when checkFlag is set, are therefore gathered here by
        // serial number and skipped in getSensitiveWordsList.
        DynamicObjectCollection deletedSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE, "serial_no", deleteFilter.toArray());
        DynamicObjectCollection uncheckSpecialInvoice = null;
        //校验不合格的发票排除
        if (checkFlag) {
            QFilter uncheckFilter = new QFilter("check_status", "!=", "1").and("invoice_type", "in", needCheckTypes);
            uncheckSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE, "serial_no", uncheckFilter.toArray());
        }
        List<String> deletedSerialNo = null;
        if (!CollectionUtils.isEmpty(deletedSpecialInvoice)) {
            if (!CollectionUtils.isEmpty(uncheckSpecialInvoice)) {
                deletedSpecialInvoice.addAll(uncheckSpecialInvoice);
            }
            deletedSerialNo = new ArrayList<>(deletedSpecialInvoice.size());
            for (DynamicObject dynamicObject : deletedSpecialInvoice) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                deletedSerialNo.add(dynamicObject.getString("serial_no"));
            }
        }

        // Blacklist and sensitive-word data rows and details are cleared for the whole period up
        // front. Each org in the loop then only adds rows.
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"sensitive_words", "sensitive_words_amount", "black_list", "black_list_amount"})
                        .and("data_period", "=", data_period).toArray());
        DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "in", new String[]{"1", "2"}).and("detail_period", "=", data_period).toArray());

        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            Map<String, Object> orgMap = new HashMap<>(1);
            orgMap.put("orgId", singleOrg);
            // The per-org verify configuration supplies black_list_value and sensitive_word_value.
            // Both are read afresh for each org.
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(orgMap);
            JSONArray blackListArray = verifyConfig.getJSONArray("black_list_value");
            List<String> localBlackList = new ArrayList<>(16);
            if (blackListArray != null && blackListArray.size() > 0) {
                localBlackList = blackListArray.toJavaList(String.class);
                //合并两边
            }
            // A company in both lists appears twice. That only affects the contains lookups below,
            // not the counts.
            localBlackList.addAll(outerBlackListSet);
            JSONArray sensitiveWords = verifyConfig.getJSONArray("sensitive_word_value");
            List<QFilter> sensitiveWordFilters = new ArrayList<>(16);
            // Each word becomes a LIKE '%word%' condition on items.goods_name, and the conditions
            // are joined by OR. An invoice matches when any word appears in any of its item names.
            if (sensitiveWords != null && sensitiveWords.size() > 0) {
                QFilter wordFilter = null;
                for (int i = 0; i < sensitiveWords.size(); i++) {
                    if (!ObjectUtils.isEmpty(sensitiveWords.get(i))) {
                        if (wordFilter == null) {
                            wordFilter = new QFilter("items.goods_name", "like", "%" + sensitiveWords.get(i) + "%");
                        }
                        wordFilter.or("items.goods_name", "like", "%" + sensitiveWords.get(i) + "%");
                    }
                }
                if (wordFilter != null) {
                    sensitiveWordFilters.add(wordFilter);
                }
            }
            QFilter orgFilter = new QFilter("org", "=", singleOrg);
            //放在敏感词过滤里面因为每次都一样
            sensitiveWordFilters.add(orgFilter);
            // The blacklist query filters on delete, org, the month start for the monthly period,
            // and checkFlag. The seller names themselves are matched in Java below.
            if (ALL_INVOICE.equals(data_period)) {
                blackListFilter = new QFilter("delete", "=", "1").and("org", "=", singleOrg);
            } else {
                blackListFilter = new QFilter("delete", "=", "1").and(CREATE_TIME, ">=", firstDateOfTheMonth).and("org", "=", singleOrg);
                QFilter monthlyFilter = new QFilter(CREATE_TIME, ">=", firstDateOfTheMonth);
                sensitiveWordFilters.add(monthlyFilter);
            }
            if (checkFlag) {
                blackListFilter = blackListFilter.and("check_status", "=", "1");
            }
            DynamicObject blackListObj, blackListDetail;
            BigDecimal blackListAmount = BigDecimal.ZERO;
            int blackListNum = 0;
            DynamicObjectCollection allBlackListObjs = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, saler_name", blackListFilter.toArray());
            if (!CollectionUtils.isEmpty(allBlackListObjs)) {
                // Summary rows are built only for orgs with at least one invoice in range. An org
                // that has invoices but no blacklisted seller still gets black_list 0 and
                // black_list_amount 0.
                blackListObj = createDynamicObject(singleOrg, data_period);
                List<DynamicObject> blackListDetails = new ArrayList<>(16);
                String salerName;
                for (DynamicObject allBlackListObj : allBlackListObjs) {
                    if (ObjectUtils.isEmpty(allBlackListObj)) {
                        continue;
                    }
                    salerName = allBlackListObj.getString("saler_name");
                    if (StringUtils.isBlank(salerName)) {
                        continue;
                    }
                    // saler_name must equal a list entry exactly, because List.contains uses
                    // String.equals. A partial or differently-cased name does not match.
                    if (localBlackList.contains(salerName)) {
                        blackListAmount = blackListAmount.add(allBlackListObj.getBigDecimal("total_amount"));
                        blackListNum++;
                        blackListDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                        blackListDetail.set("serial_no", allBlackListObj.getString("serial_no"));
                        blackListDetail.set("org", singleOrg);
                        blackListDetail.set("warning_type", "1");
                        blackListDetail.set("detail_period", data_period);
                        blackListDetails.add(blackListDetail);
                    }
                }
                blackListObj.set("data_type", "black_list");
                blackListObj.set("data_value", blackListNum);
                saveBlackListObjs.add(blackListObj);
                DynamicObject blackListObjAmount = createDynamicObject(singleOrg, data_period);
                blackListObjAmount.set("data_type", "black_list_amount");
                blackListObjAmount.set("data_value", blackListAmount);
                saveBlackListObjs.add(blackListObjAmount);
                if (!CollectionUtils.isEmpty(blackListDetails)) {
                    SaveServiceHelper.save(blackListDetails.toArray(new DynamicObject[blackListDetails.size()]));
                }
            }
            // Running totals shared by the four getSensitiveWordsList calls. Each call adds its
            // own table's count and amount.
            JSONObject sensitiveObj = new JSONObject();
            sensitiveObj.put("sensitive_words", 0);
            sensitiveObj.put("sensitive_words_amount", BigDecimal.ZERO);
            // Sensitive-word summary rows are only saved when the org has sensitive words
            // configured. An org without words gets no sensitive_words row for this period.
            if (!ObjectUtils.isEmpty(sensitiveWords)) {
                //敏感词集合
                getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_ordinary", sensitiveObj, deletedSerialNo); //普票
                getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_special", sensitiveObj, deletedSerialNo); //专票
                getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_toll", sensitiveObj, deletedSerialNo); //通行费
                getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_electric", sensitiveObj, deletedSerialNo); //电票
                DynamicObject saveSensitiveNumObj = createDynamicObject(singleOrg, data_period, "sensitive_words", sensitiveObj.getInteger("sensitive_words"));
                saveSensitiveWordsObjs.add(saveSensitiveNumObj);
                //该机构下敏感词预警发票金额
                DynamicObject saveSensitiveAmountObj = createDynamicObject(singleOrg, data_period, "sensitive_words_amount", sensitiveObj.getBigDecimal("sensitive_words_amount"));
                saveSensitiveWordsObjs.add(saveSensitiveAmountObj);
            }
        }

        //黑名单预警数据和金额
        if (!CollectionUtils.isEmpty(saveBlackListObjs)) {
            // Summaries for all orgs are saved once after the loop, while the detail rows were
            // saved org by org inside it.
            SaveServiceHelper.save(saveBlackListObjs.toArray(new DynamicObject[0]));
            saveBlackListObjs.clear();
        }
        //敏感词和金额
        if (!CollectionUtils.isEmpty(saveSensitiveWordsObjs)) {
            SaveServiceHelper.save(saveSensitiveWordsObjs.toArray(new DynamicObject[0]));
            saveSensitiveWordsObjs.clear();
        }
        if (!CollectionUtils.isEmpty(deletedSerialNo)) {
            deletedSerialNo.clear();
        }

    }


    private List<Long> getEinvoice() {
        List<Long> einvoiceTypes = new ArrayList<>();
        einvoiceTypes.add(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        return einvoiceTypes;
    }


    /**
     * 统计电子票票据未原票的数量和金额
     *
     * @param data_period
     * @param orgList
     */
    private void countEinviceUnoriginal(String data_period, List<Long> orgList) {
        // Counts, per org, the invoices of three electronic types with original_state '0' that are
        // not deleted, together with their summed amount. The monthly period adds the month start,
        // and checkFlag adds check_status '1'.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        List<DynamicObject> saveEinvoiceUnoriginalObjs = new ArrayList<>(16);
        QFilter einvoiceFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()
                , InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()}).
                and("delete", "=", "1").and("original_state", "=", "0");
        if (!ALL_INVOICE.equals(data_period)) {
            einvoiceFilter = einvoiceFilter.and(CREATE_TIME, ">=", firstDateOfTheMonth);
        }
        boolean checkFlag = getCheckFlag();
        if (checkFlag) {
            einvoiceFilter = einvoiceFilter.and("check_status", "=", "1");
        }

        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            QFilter newInvoiceFilter = einvoiceFilter.copy().and("org", "=", singleOrg);
            // An aggregate query with no grouping yields a single row for the org. The loop keeps
            // the values of that row.
            DataSet einvoiceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE, "count (1) as unoriginal_einvoice, " +
                    "sum (total_amount) as unoriginal_einvoice_amount", newInvoiceFilter.toArray(), null);
            int unoriginalEinvoice = 0;
            BigDecimal unoriginalEinvoiceAmount = BigDecimal.ZERO;
            Row row;
            while (einvoiceDataSet != null && einvoiceDataSet.hasNext()) {
                row = einvoiceDataSet.next();
                if (ObjectUtils.isEmpty(singleOrg)) {
                    continue;
                }
                unoriginalEinvoice = row.getInteger("unoriginal_einvoice");
                unoriginalEinvoiceAmount = row.getBigDecimal("unoriginal_einvoice_amount");
            }
            // Rows are written for every non-null org, with a zero count when nothing matched. The
            // two data types therefore hold a row per listed org.
            DynamicObject einvoiceUnoriginal = createDynamicObject(singleOrg, data_period, "unoriginal_einvoice", unoriginalEinvoice);
            saveEinvoiceUnoriginalObjs.add(einvoiceUnoriginal);
            DynamicObject einvoiceUnoriginalAmount = createDynamicObject(singleOrg, data_period, "unoriginal_einvoice_amount", unoriginalEinvoiceAmount);
            saveEinvoiceUnoriginalObjs.add(einvoiceUnoriginalAmount);
        }
        // Old rows are deleted just before the save. save is called even when the list is empty,
        // which happens when every org was null.
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"unoriginal_einvoice", "unoriginal_einvoice_amount"}).and("data_period", "=", data_period).toArray());
        SaveServiceHelper.save(saveEinvoiceUnoriginalObjs.toArray(new DynamicObject[saveEinvoiceUnoriginalObjs.size()]));
        saveEinvoiceUnoriginalObjs.clear();
    }

    /**
     * 统计增值税专票信息未采集完整
     *
     * @param data_period
     * @param orgList
     */
    private void countSpecialUncomplete(String data_period, List<Long> orgList) {
        // Flags special invoices with missing buyer fields as type 3, in two entities. In the
        // entity for SPECIAL_ELECTRON, an invoice is flagged when any of address/phone, account or
        // tax number is null or empty. In the entity for ELECTRIC_SPECIAL, only the tax number is
        // checked.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        List<DynamicObject> saveSpecialUncomplete = new ArrayList<>(16);
        Long[] specialElectricType = new Long[]{InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()
                , InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()};
        //删除掉的发票排除
        QFilter deleteFilter = new QFilter("delete", "!=", "1").and("invoice_type", "in", specialElectricType);
        // These entities are queried with no delete or check_status clause. Removed and
        // failed-check serial numbers are therefore collected first and excluded with NOT IN
        // below.
        DynamicObjectCollection deletedSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE, "serial_no", deleteFilter.toArray());
        DynamicObjectCollection uncheckSpecialInvoice = null;
        boolean checkFlag = getCheckFlag();
        //校验不合格的发票排除
        if (checkFlag) {
            QFilter uncheckFilter = new QFilter("check_status", "!=", "1").and("invoice_type", "in", specialElectricType);
            uncheckSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE, "serial_no", uncheckFilter.toArray());
        }
        List<String> deletedSerialNo = null;
        if (!CollectionUtils.isEmpty(deletedSpecialInvoice)) {
            if (!CollectionUtils.isEmpty(uncheckSpecialInvoice)) {
                deletedSpecialInvoice.addAll(uncheckSpecialInvoice);
            }
            deletedSerialNo = new ArrayList<>(deletedSpecialInvoice.size());
            for (DynamicObject dynamicObject : deletedSpecialInvoice) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                deletedSerialNo.add(dynamicObject.getString("serial_no"));
            }
        }

        //专票：购方地址电话、账号、税号任一为空
        QFilter nullFilter = new QFilter("buyer_address_phone", "is null", null).or("buyer_account", "is null", null)
                .or("buyer_tax_no", "is null", null).or("buyer_address_phone", "=", "").or("buyer_account", "=", "").or("buyer_tax_no", "=", "");

        //全电专票：购方税号为空
        QFilter nullFilter1 = new QFilter("buyer_tax_no", "is null", null).or("buyer_tax_no", "=", "");
        List<QFilter> specialFilters = new ArrayList<>(2);
        List<QFilter> specialFilters1 = new ArrayList<>(2);
        specialFilters.add(nullFilter);
        specialFilters1.add(nullFilter1);

        if (MONTHLY_INVOICE.equals(data_period)) {
            QFilter monthlyFilter = new QFilter(CREATE_TIME, ">=", firstDateOfTheMonth);
            specialFilters.add(monthlyFilter);
            specialFilters1.add(monthlyFilter);
        }
        // The NOT IN clause is added once and shared by every org iteration, because the excluded
        // serial numbers do not depend on the org.
        if (!CollectionUtils.isEmpty(deletedSerialNo)) {
            QFilter deletedFilter = new QFilter("serial_no", "not in", deletedSerialNo);
            specialFilters.add(deletedFilter);
            specialFilters1.add(deletedFilter);
        }
        // Data and detail rows of this period are cleared before the loop. The org loop only
        // collects new rows, and they are saved after it.
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"special_uncompelete", "special_uncompelete_amount"}).and("data_period", "=", data_period).toArray());
        DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "3").and("detail_period", "=", data_period).toArray());
        List<DynamicObject> specialUncompeleteDetails = new ArrayList<>(16);
        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            QFilter orgFilter = new QFilter("org", "=", singleOrg);
            // The org filter is appended for this iteration and removed at its end, so the shared
            // lists never hold two org conditions at once.
            specialFilters.add(orgFilter);
            DataSet specialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode())

                    , "serial_no, total_amount as special_uncompelete_amount", specialFilters.toArray(new QFilter[specialFilters.size()]), null);
            // The summary object is saved only when the DataSet has rows. Otherwise this entity
            // contributes no special_uncompelete row for the org.
            DynamicObject specialUncompeleteObj = createDynamicObject(singleOrg, data_period);
            if (!specialDataSet.isEmpty()) {
                int specialUncompeleteNum = 0;
                BigDecimal specialUncompeleteAmount = BigDecimal.ZERO;
                Row row;
                while (specialDataSet.hasNext()) {
                    row = specialDataSet.next();
                    if (ObjectUtils.isEmpty(singleOrg)) {
                        continue;
                    }
                    DynamicObject specialUncompeleteDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    specialUncompeleteDetail.set("serial_no", row.getString("serial_no"));
                    specialUncompeleteDetail.set("org", singleOrg);
                    specialUncompeleteDetail.set("warning_type", "3");
                    specialUncompeleteDetail.set("detail_period", data_period);
                    specialUncompeleteDetails.add(specialUncompeleteDetail);
                    // The amount is read through the alias special_uncompelete_amount given to
                    // total_amount in the select list.
                    specialUncompeleteAmount = specialUncompeleteAmount.add(row.getBigDecimal("special_uncompelete_amount"));
                    specialUncompeleteNum++;

                }
                specialUncompeleteObj.set("data_type", "special_uncompelete");
                specialUncompeleteObj.set("data_value", specialUncompeleteNum);
                saveSpecialUncomplete.add(specialUncompeleteObj);
                DynamicObject specialUncompeleteAmountObj = createDynamicObject(singleOrg, data_period);
                specialUncompeleteAmountObj.set("data_type", "special_uncompelete_amount");
                specialUncompeleteAmountObj.set("data_value", specialUncompeleteAmount);
                saveSpecialUncomplete.add(specialUncompeleteAmountObj);
            }

            // The same org filter object is added to the second list, so a single remove call on
            // each list at the end takes it out again.
            specialFilters1.add(orgFilter);
            DataSet specialDataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode())

                    , "serial_no, total_amount as special_uncompelete_amount", specialFilters1.toArray(new QFilter[specialFilters1.size()]), null);
            DynamicObject especialUncompeleteObj1 = createDynamicObject(singleOrg, data_period);
            // An org with matches in both entities receives a special_uncompelete pair from each
            // entity, because each block builds and adds its own rows.
            if (!specialDataSet1.isEmpty()) {
                int specialUncompeleteNum = 0;
                BigDecimal specialUncompeleteAmount = BigDecimal.ZERO;
                Row row;
                while (specialDataSet1.hasNext()) {
                    row = specialDataSet1.next();
                    if (ObjectUtils.isEmpty(singleOrg)) {
                        continue;
                    }
                    DynamicObject specialUncompeleteDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    specialUncompeleteDetail.set("serial_no", row.getString("serial_no"));
                    specialUncompeleteDetail.set("org", singleOrg);
                    specialUncompeleteDetail.set("warning_type", "3");
                    specialUncompeleteDetail.set("detail_period", data_period);
                    specialUncompeleteDetails.add(specialUncompeleteDetail);
                    specialUncompeleteAmount = specialUncompeleteAmount.add(row.getBigDecimal("special_uncompelete_amount"));
                    specialUncompeleteNum++;
                }
                especialUncompeleteObj1.set("data_type", "special_uncompelete");
                especialUncompeleteObj1.set("data_value", specialUncompeleteNum);
                saveSpecialUncomplete.add(especialUncompeleteObj1);
                DynamicObject specialUncompeleteAmountObj = createDynamicObject(singleOrg, data_period);
                specialUncompeleteAmountObj.set("data_type", "special_uncompelete_amount");
                specialUncompeleteAmountObj.set("data_value", specialUncompeleteAmount);
                saveSpecialUncomplete.add(specialUncompeleteAmountObj);
            }
            // remove finds the exact filter object added above, leaving the shared month and NOT
            // IN filters in place for the next org.
            specialFilters.remove(orgFilter);
            specialFilters1.remove(orgFilter);
        }
        if (!CollectionUtils.isEmpty(specialUncompeleteDetails)) {
            SaveServiceHelper.save(specialUncompeleteDetails.toArray(new DynamicObject[specialUncompeleteDetails.size()]));
            specialUncompeleteDetails.clear();
        }
        if (!CollectionUtils.isEmpty(saveSpecialUncomplete)) {
            SaveServiceHelper.save(saveSpecialUncomplete.toArray(new DynamicObject[saveSpecialUncomplete.size()]));
            saveSpecialUncomplete.clear();
        }
        if (!CollectionUtils.isEmpty(deletedSerialNo)) {
            deletedSerialNo.clear();
        }
    }

    /**
     * 支出日期减去相关发票期限
     *
     * @param data_period
     * @param orgList
     */
    private void countBeyondExpense(String data_period, List<Long> orgList) {

        // Flags invoices with expense_status '30' or '60' whose expense time lies too far after
        // the invoice date, as type 5. Three rules from the org's verify config apply: a day
        // limit, a next-year flag and a next-year month. An invoice matching several rules is
        // counted once because of the continue statements.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        int deadLine;
        List<DynamicObject> saveBeyondExpenses = new ArrayList<>(16);
        QFilter beyondExpenseFilter;
        if (ALL_INVOICE.equals(data_period)) {
            beyondExpenseFilter = new QFilter("expense_status", "in", new String[]{"60", "30"}).and("delete", "=", "1");
        } else {
            beyondExpenseFilter = new QFilter("expense_status", "in", new String[]{"60", "30"}).and(CREATE_TIME, ">=", firstDateOfTheMonth).and("delete", "=", "1");
        }
        boolean checkFlag = getCheckFlag();
        if (checkFlag) {
            beyondExpenseFilter = beyondExpenseFilter.and("check_status", "=", "1");
        }
        List<DynamicObject> beyondExpenseDetails = new ArrayList<>(16);
        DeleteServiceHelper.delete("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"beyond_expense_date", "beyond_expense_date_amount"}).and("data_period", "=", data_period).toArray());
        DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "5").and("detail_period", "=", data_period).toArray());
        Date invoiceDate;
        Date expenseTime;
        BigDecimal invoiceAmount;
        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            QFilter newBeyondExpenseFilter = beyondExpenseFilter.copy().and("org", "=", singleOrg);
            DynamicObjectCollection beyondExpenseObjs = QueryServiceHelper.query(RIM_INVOICE, "serial_no, invoice_date" +
                    ",expense_time,total_amount,org", newBeyondExpenseFilter.toArray());

            DynamicObject beyondExpenseObj = createDynamicObject(singleOrg, data_period);
            Map<String, Object> orgMap = new HashMap<>(1);
            orgMap.put("orgId", singleOrg);
            // The config is fetched per org, while the deadline and next-year values are read from
            // it for each invoice.
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(orgMap);
            int beyondExpenseNum = 0;
            BigDecimal beyondExpenseAmount = BigDecimal.ZERO;
            for (DynamicObject expenseObj : beyondExpenseObjs) {
                // A missing verify config skips every invoice of the org, but the org still gets
                // count and amount rows of zero.
                if (ObjectUtils.isEmpty(expenseObj) || ObjectUtils.isEmpty(verifyConfig)) {
                    continue;
                }
                invoiceDate = expenseObj.getDate("invoice_date");
                expenseTime = expenseObj.getDate("expense_time");
                invoiceAmount = expenseObj.getBigDecimal("total_amount");
                if (ObjectUtils.isEmpty(expenseTime) || ObjectUtils.isEmpty(invoiceDate)) {
                    continue;
                }
                // An empty deadline_date skips the invoice entirely, including the next-year
                // rules. A non-numeric value makes parseInt throw, and the exception propagates
                // out of execute.
                String deadLineStr = verifyConfig.getString("deadline_date");
                if (StringUtils.isEmpty(deadLineStr)) {
                    continue;
                }
                deadLine = Integer.parseInt(deadLineStr);
                // The gap is counted in whole days by integer division of the millisecond
                // difference. For example, a gap of 31,190,400,000 ms is 361 days, which exceeds a
                // deadline of 360.
                if ((expenseTime.getTime() - invoiceDate.getTime()) / (24 * 3600 * 1000) > deadLine) {
                    beyondExpenseNum++;
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), singleOrg, "5", data_period));
                    continue;
                }
                // With expense_next_year '0', any expense in a later calendar year than the
                // invoice is flagged. getYear compares calendar years only, so a gap of a few days
                // across a year end counts.
                String expenseNextYear = verifyConfig.getString("expense_next_year");
                //次年抵扣
                if (expenseTime.getYear() - invoiceDate.getYear() > 0 && "0".equals(expenseNextYear)) {
                    beyondExpenseNum++;
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), singleOrg, "5", data_period));
                    continue;
                }
                String nextExpenseMonthStr = verifyConfig.getString("next_year_month");
                if (StringUtils.isEmpty(nextExpenseMonthStr)) {
                    continue;
                }
                // next_year_month is 1-based while Date.getMonth is 0-based, hence the minus one.
                // With '3', an expense in a later year is flagged from month index 3 (the fourth
                // month) onward, under expense_next_year '1'.
                int nextExpenseMonth = Integer.parseInt(nextExpenseMonthStr);
                //跨次年抵扣年和月
                int isCrossYear = expenseTime.getYear() - invoiceDate.getYear();
                boolean isCrossMonth = expenseTime.getMonth() > nextExpenseMonth - 1;
                //跨次年抵扣1
                if (isCrossYear > 0 && isCrossMonth && "1".equals(expenseNextYear)) {
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseNum++;
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), singleOrg, "5", data_period));
                }
            }

            // Count and amount rows are written for every non-null org, zero when nothing was
            // flagged. Old rows were already deleted before the loop.
            beyondExpenseObj.set("data_type", "beyond_expense_date");
            beyondExpenseObj.set("data_value", beyondExpenseNum);
            saveBeyondExpenses.add(beyondExpenseObj);
            DynamicObject beyondExpenseAmountObj = createDynamicObject(singleOrg, data_period);
            beyondExpenseAmountObj.set("data_type", "beyond_expense_date_amount");
            beyondExpenseAmountObj.set("data_value", beyondExpenseAmount);
            saveBeyondExpenses.add(beyondExpenseAmountObj);
        }
        if (!CollectionUtils.isEmpty(beyondExpenseDetails)) {
            SaveServiceHelper.save(beyondExpenseDetails.toArray(new DynamicObject[beyondExpenseDetails.size()]));
            beyondExpenseDetails.clear();
        }
        if (!CollectionUtils.isEmpty(saveBeyondExpenses)) {
            SaveServiceHelper.save(saveBeyondExpenses.toArray(new DynamicObject[saveBeyondExpenses.size()]));
            saveBeyondExpenses.clear();
        }
    }

    /**
     * 创建预警详情的DynamicObject
     * 黑名单 1
     * 敏感词 2
     * 专票信息未采集完整 3
     * 支出超期 5
     * 超60天 6，超90天 7
     * 异常汇总 8
     * 失控 9，作废 10，红冲 11，异常 12
     * 校验不合格 13
     * 电子票未收原票 14
     * 不可抵扣 20
     * 大额 21
     * 已勾选未签收 22
     *
     * @param beyondObj
     * @param warningType
     * @param detailPeriod
     */
    private DynamicObject buildWarningDetail(JSONObject beyondObj, String warningType, String detailPeriod) {
        // Reads the upper-case SERIAL_NO and ORG keys from the SQL rows built in sumCardData, then
        // delegates to the field-based overload.
        String serialNo = beyondObj.getString("SERIAL_NO");
        Long singleOrg = beyondObj.getLong("ORG");
        return buildWarningDetail(serialNo, singleOrg, warningType, detailPeriod);
    }

    /**
     * Builds one unsaved detail row. The callers collect these rows and save them in batches.
     */
    private DynamicObject buildWarningDetail(String serialNo, Long singleOrg, String warningType, String detailPeriod) {
        DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
        detailObj.set("serial_no", serialNo);
        detailObj.set("org", singleOrg);
        detailObj.set("warning_type", warningType);
        detailObj.set("detail_period", detailPeriod);
        return detailObj;
    }

    /**
     * 根据每个机构4种票种, 统计出敏感词数量
     *
     * @param singleOrg
     * @param data_period
     * @param sensitiveWordFilters
     * @param table
     * @param sensitiveResultObj
     * @param deletedSerialNos
     */
    private void getSensitiveWordsList(Long singleOrg, String data_period, List<QFilter> sensitiveWordFilters, String table, JSONObject sensitiveResultObj, List<String> deletedSerialNos) {
        // Queries one invoice entity with the org's word, org and month filters. It skips removed
        // or failed-check serial numbers and serial numbers already seen in this table, because a
        // join on items can return one invoice per matching item. It saves one type-2 detail per
        // remaining invoice. For example, rows A, A and B, with A in deletedSerialNos, yield a
        // count of 1 for B only.
        int countSensitiveWords = 0;
        BigDecimal sumSensitiveWordsAmount = BigDecimal.ZERO;
        DynamicObjectCollection sensitiveWordsObjs = QueryServiceHelper.query(table, "serial_no, total_amount", sensitiveWordFilters.toArray(new QFilter[sensitiveWordFilters.size()]));
        if (!CollectionUtils.isEmpty(sensitiveWordsObjs)) {
            DynamicObject sensitiveWordsDetail;
            List<DynamicObject> sensitiveWordsDetails = new ArrayList<>(16);
            Set<String> countedSerialNos = new HashSet<>(16);
            String serialNo = null;
            for (DynamicObject dynamicObject : sensitiveWordsObjs) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                serialNo = dynamicObject.getString("serial_no");
                if ((!CollectionUtils.isEmpty(deletedSerialNos) && deletedSerialNos.contains(serialNo)) || countedSerialNos.contains(serialNo)) {
                    continue;
                }
                sensitiveWordsDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                sensitiveWordsDetail.set("serial_no", serialNo);
                sensitiveWordsDetail.set("org", singleOrg);
                sensitiveWordsDetail.set("warning_type", "2");
                sensitiveWordsDetail.set("detail_period", data_period);
                countSensitiveWords++;
                sumSensitiveWordsAmount = sumSensitiveWordsAmount.add(dynamicObject.getBigDecimal("total_amount"));
                sensitiveWordsDetails.add(sensitiveWordsDetail);
                countedSerialNos.add(serialNo);
            }
            //累加到已有的数量，去重只在本表内进行
            sensitiveResultObj.put("sensitive_words", countSensitiveWords + sensitiveResultObj.getInteger("sensitive_words"));
            //累加上一张表的起始的合计
            sensitiveResultObj.put("sensitive_words_amount", sumSensitiveWordsAmount.add(sensitiveResultObj.getBigDecimal("sensitive_words_amount")));
            if (!CollectionUtils.isEmpty(sensitiveWordsDetails)) {
                SaveServiceHelper.save(sensitiveWordsDetails.toArray(new DynamicObject[sensitiveWordsDetails.size()]));

            }
            if (CollectionUtils.isNotEmpty(countedSerialNos)) {
                countedSerialNos.clear();
            }
        }
    }

    /**
     * Joins the VAT type codes with commas for the SQL IN lists. For example, a code array [1, 4,
     * 8] gives "1,4,8", and an empty array gives an empty string.
     */
    private String getVatType() {
        StringBuilder sb = new StringBuilder();
        Long[] types = InputInvoiceTypeEnum.getVatTypes();
        for (Long type : types) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(type);
        }
        return sb.toString();
    }


}
