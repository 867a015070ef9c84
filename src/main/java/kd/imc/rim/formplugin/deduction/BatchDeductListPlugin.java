/*
 * List plugin that starts batch deduction runs and shows how many result logs the current user
 * has. On "batch_deduct", it loads the selected rows with their taxpayer organization data. For
 * each row it creates or reuses a pending selection log, all under one shared task UUID, then
 * passes the log ids to a background thread. A badge on the "view_result" button shows the number
 * of logs, with the running total kept in the page cache between calls. "view_result" opens the
 * log list for the current user and date window, and page creation and "refresh" recount those
 * logs.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

public class BatchDeductListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(BatchDeductListPlugin.class);
    /**
     * Page cache key whose string value is the badge total shown on the view_result button.
     */
    private static final String RESULT_SUM = "result_sum";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the badge as soon as the list opens, so earlier runs in the date window are
        // counted.
        refresh();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "batch_deduct")) {
            //校验列表
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Returns before any query, log insert or background task when nothing is selected.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchDeductListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            // Organization fields are aliased so each row can be read by plain names such as
            // taxpayer_tax_no.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_batch_deduct", "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret", qFilter.toArray());
            //生成日志
            String taskNo = UUID.randomUUID();
            // One id per selected row, whether the log is newly inserted or reused.
            List<Long> logIdList = new ArrayList<>(collection.size());
            // Counts only logs newly inserted by insertLog, not reused ones, so the badge grows
            // just by new work.
            AtomicInteger sumNum = new AtomicInteger();
            for (DynamicObject dynamicObject : collection) {
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("taxpayer_org"));
                long logId = insertLog(taskNo, dynamicObject.getString("taxpayer_tax_no"), orgId, sumNum);
                logIdList.add(logId);
            }
            // Adds to the cached total, so with "4" cached and 2 new logs the badge shows 6.
            refreshViewResultBadgeInfo(sumNum.get());

            // The deduction runs on a pool thread that carries the request context, so the
            // notification below appears without waiting for it.
            ThreadPools.executeOnceIncludeRequestContext("BatchDeductListPlugin.deductSync",
                    () -> BatchDeductService.batchDeduct(logIdList.toArray(), null));
            this.getView().showSuccessNotification(ResManager.loadKDString("批量处理中，请耐心等待，稍后点击【查看抵扣结果】查看进度并下载结果。","BatchDeductListPlugin_4", "imc-rim-formplugin"));
        } else if (StringUtils.equals(operateKey, "view_result")) {
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            // Same user and date window as refresh, but without the operate type filter.
            filters.add(new QFilter("creater.id", QCP.equals, Long.parseLong(RequestContext.get().getUserId())));
            filters.add(new QFilter("create_time", QCP.large_equals, getStartDate()));
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_select_log_layout");
            listFilterParameter.setQFilters(filters);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }else if ("refresh".equals(operateKey)){
            refresh();
        }

    }

    private void refresh(){
        QFilter userFilter = new QFilter("creater.id", QCP.equals, Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", QCP.large_equals, getStartDate());
        QFilter operateFilter = new QFilter("operate_type", QCP.equals, "9");
        DynamicObjectCollection objects = QueryServiceHelper.query("rim_select_log", "id", new QFilter[]{userFilter, timeFilter, operateFilter});
        // Clears the cached total first so the fresh count replaces it instead of being added to
        // it.
        this.getPageCache().remove(RESULT_SUM);
        refreshViewResultBadgeInfo(objects.size());
    }

    private Date getStartDate() {
        // Number of days to look back: the configured batch_deduct_days, or 30 by default; with
        // 30, the window starts at the beginning of the day 30 days ago.
        int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(30, "batch_deduct_days");
        return DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * Adds sum to the cached total, stores the new total and sets it as the badge count; counts
     * above 99 show in overflow form.
     */
    private void refreshViewResultBadgeInfo(int sum) {
        Toolbar functionToolBarRight = this.getControl("toolbarap");
        String chche = this.getPageCache().get(RESULT_SUM);
        if (StringUtils.isNotEmpty(chche)) {
            sum += Integer.parseInt(chche);
        }
        this.getPageCache().put(RESULT_SUM, String.valueOf(sum));

        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(sum);
        functionToolBarRight.setBadgeInfo("view_result", checkFailInfo);
    }

    /**
     * Returns the id of an existing log for this user and tax number in the window with operate
     * type 9 and handle status 3; only when none exists does it insert one and increment sumNum.
     */
    private long insertLog(String taskNo, String taxNo, Long orgId, AtomicInteger sumNum) {
        QFilter userFilter = new QFilter("creater.id", QCP.equals, Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", QCP.large_equals, getStartDate());
        QFilter taxNoFilter = new QFilter("tax_no", QCP.equals, taxNo);
        QFilter operateFilter = new QFilter("operate_type", QCP.equals, "9");
        QFilter handleFilter = new QFilter("handle_status", QCP.equals, "3");
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "id", new QFilter[]{taxNoFilter, userFilter, timeFilter, operateFilter, handleFilter});
        if (log != null) {
            return log.getLong("id");
        }
        sumNum.addAndGet(1);
        // The value built from the tax number is stored as the task number and the shared UUID as
        // the batch number.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(batchNo);
        selectLog.setBatchNo(taskNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        // Same handle status the lookup above filters on, so a later run reuses this log while its
        // status stays unchanged.
        selectLog.setHandleStatus("3");
        selectLog.setSelectType("6");
        return SelectAccountService.insertSelectLog(selectLog);
    }

}
