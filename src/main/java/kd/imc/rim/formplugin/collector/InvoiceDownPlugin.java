/*
 * Downloads incoming-invoice header data for one organization's tax number and lists the rows
 * saved under a new batch number. A toolbar click checks the query fields, logs in through a
 * DeductService picked by the organization's deduction type, then starts a background task. That
 * task builds request parameters from the model, pages through InvoiceMainInfoDownService, saves
 * each page through DeductionUtils, and writes a JSON summary with the batch number into the page
 * cache. The progress bar's onProgress polls that cache key; once a value appears it filters the
 * list to that batch, starts a DealInputTableTask and stops the progress bar. When the deduct flag
 * is "1", one download per month of the chosen range runs on a shared six-thread pool, and every
 * month saves into the same batch.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DealInputTableTask;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * @Description 发票下载页面
 */
public class InvoiceDownPlugin extends LicenseListPlugin implements BeforeF7SelectListener, ProgresssListener {

    private static Log LOGGER = LogFactory.getLog(InvoiceDownPlugin.class);

    /**
     * Key of the bill list control; loadData filters it by batch number, so it only shows rows
     * from one download.
     */
    public static final String BILL_LIST_AP = "billlistap";

    /**
     * Static, so every open page of this form in the process shares these six threads. A
     * multi-period download submits one task per month, and checkParam caps the range at six
     * months, so one download can fill the pool. Tasks from other pages wait in the queue.
     */
    private static ThreadPool checkAuthThreadPool = ThreadPools.newFixedThreadPool("check_auth_period_thread", 6);

    //下载
    private static final String BTN_DOWN = "btn_down";
    //重置
    private static final String BTN_RESET = "btn_reset";
    //表格
    private static final String ENTRYENTITY = "entryentity";
    private static final String toolBarExit = "baritemap2";
    //开票日期起
    private static final String PARAM_INVOICE_START_DATE = "invoice_date_start";
    //开票日期止
    private static final String PARAM_INVOICE_END_DATE = "invoice_date_end";

    //起始属期
    private static final String PERIOD_START_DATE = "period_start_date";
    //结束属期
    private static final String PERIOD_END_DATE = "period_end_date";

    //发票类型
    private static final String PARAM_INVOICE_TYPE = "invoice_type_group";
    //抵扣标识
    private static final String PARAM_DEDUCT_FLAG = "deduct_flag_group";
    //管理状态
    private static final String PARAM_MANAGE_STATUS = "manage_status_group";
    //发票状态
    private static final String PARAM_INVOICE_STATUS = "invoice_status_group";
    //单据类型
    private static final String PARAM_BILL_TYPE = "billtype_group";
    //下载组织
    private static final String DOWN_ORG = "org";
    //进度条
    private static final String KEY_PROGRESSBAR = "progressbarap";
    //批次号
    private static final String BATCH_NO = "batch_no";

    //下载结果
    private static final String RESULT_CACHE = "result_cache:";
    //完成标识
    private static final String FINISH_FLAG = "finish";

    /**
     * 税期集合
     */
    private static final String TAX_PERIOD_SET = "taxPeriodSet";

    /**
     * Registers the toolbar, the org picker's F7 filter and the progress listener. Downloads
     * depend on the progress listener, because onProgress is the only place that reads the result
     * cache and ends a run.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册菜单工具栏点击事件
        this.addItemClickListeners(new String[]{"toolbarap"});

        BasedataEdit base = this.getView().getControl(DOWN_ORG);
        base.addBeforeF7SelectListener(this);

        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label label = this.getControl("label_remark");
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载进项发票表头信息，该功能不限制下载次数。下载结果与税局数据有1小时时差。",
                "InvoiceDownPlugin_7", "imc-rim-formplugin", new Object[]{})).append("\n");
        sb.append(ResManager.loadKDString("2、由于全票面信息需要通过查验获取，当下载的发票数据较多时，数据同步至全票池可能存在时差，请您耐心等候！",
                "InvoiceDownPlugin_8", "imc-rim-formplugin", new Object[]{}));
        label.setText(sb.toString());
        // setVisibleFlex runs before initCondition sets the org field. This still works because
        // getCurrentOrgId falls back to the request context's org when the field is empty.
        setVisibleFlex();
        initCondition();
        // Hides the toolbar item stored in toolBarExit.
        ViewUtil.hideToolbar(this, toolBarExit);

        // The bar starts hidden. downInvoice starts it later so that its progress events drive
        // onProgress.
        this.getView().setVisible(Boolean.FALSE, KEY_PROGRESSBAR);
    }

    /**
     * 设置抵扣类型并清空列表
     **/
    private void setVisibleFlex() {

        // Derives dk_type from the tax number of the selected org. It is run again whenever the
        // org changes, because each org can use a different collection channel.
        String taxNo = TenantUtils.getTaxNoByOrgId(getCurrentOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);
        getModel().setValue("dk_type", dkType);
        // 使用新的随机批次号加载，列表显示为空
        String batchNo = UUID.randomUUID();

        // The batch number is new, so the list filter matches no saved rows and the list shows
        // nothing.
        loadData(batchNo);
    }

    private void initCondition() {
        DateRangeEdit dateRangeEdit = this.getControl("invoice_date_field");
        //初始化开票起始和结束日期
        dateRangeEdit.setMinDate(DateUtils.stringToDate("2017-01-01"));
        dateRangeEdit.setMaxDate(new Date());
        getModel().setValue(PARAM_INVOICE_START_DATE, DateUtils.getFirstDateOfMonth(new Date()));
        getModel().setValue(PARAM_INVOICE_END_DATE, new Date());
        // Defaults the download org to the user's current org. The org picker may narrow this
        // choice later (see beforeF7Select).
        getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());
        // 表格清空
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().setValue("invoice_code1", null);
        getModel().setValue("invoice_no1", null);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取字段名称
        final String fieldKey = e.getProperty().getName();
        // Changing the org resets dk_type and empties the list, so rows from another org's batch
        // are not left on screen.
        if (DOWN_ORG.equals(fieldKey)) {
            setVisibleFlex();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        //下载
        if (BTN_DOWN.equals(itemKey)) {
            // The permission check runs before any validation or model change.
            PermissionUtils.checkPermission(this, RimPermItemEnum.BTN_DOWNLOAD, BTN_DOWN);

            String checkMsg = checkParam();
            if (StringUtils.isNotEmpty(checkMsg)) {
                this.getView().showErrorNotification(checkMsg);
                return;
            }
            // Clears the entry grid before the channel check and the login, so even a rejected
            // attempt leaves the grid empty.
            getModel().deleteEntryData(ENTRYENTITY);
            Long orgId = getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            String dkType = DeductionConstant.getDkType(taxNo);

            // 这两种收票通道不支持此功能
            if ("5".equals(dkType) || "6".equals(dkType)) {
                // Deduction types "5" and "6" get a tip shown for 2000 ms, and nothing is
                // downloaded.
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选收票通道暂不支持此功能，请前往【全量发票数据同步设置】配置归集任务",
                                "InvoiceDownPlugin_2", "imc-rim-formplugin", new Object[]{}), 2000);
                return;
            }

            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            // The login result decides what happens next. On success the download starts at once.
            // Otherwise an error is shown unless both errcode and description match
            // ErrorType.NEED_LOGIN. A download can also be started later from closedCallBack.
            JSONObject loginResult = service.login(taxNo, BTN_DOWN, this);
            if (ResultContant.isSuccess(loginResult)) {
                downInvoice(orgId, taxNo);
            } else {
                if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                        || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                    this.getView().showErrorNotification(loginResult.getString("description"));
                }
            }
        }

    }

    /**
     * 参数校验
     **/
    private String checkParam() {
        // Returns the first error message it finds, or null when the fields are acceptable. Which
        // fields are required depends on deduct_flag_group. For "-1" and "0", both invoice dates
        // are required. For "1", both period dates are required. For "2", taxperiod_date is
        // required. Any other value, null included, passes.
        Date startDate = (Date) getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) getModel().getValue(PARAM_INVOICE_END_DATE);
        Date taxperiod = (Date) getModel().getValue("taxperiod_date");
        Date periodStartDate = (Date) getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date) getModel().getValue(PERIOD_END_DATE);
        String deductFlag = (String) getModel().getValue(PARAM_DEDUCT_FLAG);
        // 是否抵扣
        if ("-1".equals(deductFlag) || "0".equals(deductFlag)) {
            if (startDate == null || endDate == null) {
                return ResManager.loadKDString("开票日期范围不能为空", "InvoiceDownPlugin_1", "imc-rim-formplugin", new Object[]{});
            }
        }else if("1".equals(deductFlag)) {
            if(periodStartDate==null){
                return ResManager.loadKDString("起始属期不能为空","InvoiceDownPlugin_10","imc-rim-formplugin");
            }
            if(periodEndDate==null){
                return ResManager.loadKDString("结束属期不能为空","InvoiceDownPlugin_11","imc-rim-formplugin");
            }
            // Both periods are moved to the first day of their month, so the comparisons below
            // count whole months.
            periodStartDate=setFirstDayOfMonth(periodStartDate);
            periodEndDate=setFirstDayOfMonth(periodEndDate);
            if (DateUtils.compare(periodStartDate, periodEndDate) > 0) {
                return ResManager.loadKDString("起始属期不能大于结束属期","InvoiceDownPlugin_12","imc-rim-formplugin");
            }
            // The range may span at most six months, inclusive. For example, start 2024-01-01 and
            // end 2024-06-01 give end minus 5 months = 2024-01-01, which is not after the start,
            // so the range passes. An end of 2024-07-01 gives 2024-02-01, which is after the
            // start, so the range is rejected.
            if (DateUtils.compare(DateUtils.addMonth(periodEndDate,-5), periodStartDate) > 0) {
                return ResManager.loadKDString("多属期最多支持跨度6个月，例：2024-01~2024-06","InvoiceDownPlugin_13","imc-rim-formplugin");
            }
        }else if ("2".equals(deductFlag) && taxperiod == null) {
            return ResManager.loadKDString("税款属期不能为空", "InvoiceDownPlugin_9", "imc-rim-formplugin", new Object[]{});
        }
        return null;
    }

    /**
     * 根据税号下载
     *
     * @param taxNo
     */
    private void downInvoice(Long orgId, String taxNo) {
        // Removes the previous run's result first. Otherwise onProgress would pick up a stale
        // summary and stop the new run at once.
        getPageCache().remove(RESULT_CACHE);
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.start();
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("发票下载中", "InvoiceDownPlugin_3", "imc-rim-formplugin", new Object[]{})), 0, false);
        // The request context is captured on the UI thread and handed to the background task.
        // downByPage restores it there before any service call.
        RequestContext requestContext = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("AsyncDownInvoiceRun", () -> downByPage(orgId, taxNo, requestContext));
    }

    /**
     * 分页下载
     */
    private void downByPage(Long orgId, String taxNo, RequestContext requestContext) {
        RequestContext.copyAndSet(requestContext);
        String dkType = DeductionConstant.getDkType(taxNo);
        // getPageParam reads the form model from this background thread. It depends on checkParam
        // having passed in itemClick, because for deduct flag "1" it dereferences both period
        // dates.
        InvoiceMainInfoDownService downService = DeductServiceFactory.newInstanceForInvoiceMainInfoDown(dkType, orgId, this);
        // 下载参数
        JSONObject param = getPageParam();
        param.put("taxNo", taxNo);
        // 下载结果
        JSONObject result = null;
        // All pages, and in multi-period mode all months, are saved under this single batch
        // number. onProgress then lists them together.
        String batchNo = UUID.randomUUID();
        Object taxPeriodObject = param.get(TAX_PERIOD_SET);
        // getPageParam adds the tax period set only when deduct flag "1" gave a non-empty set, so
        // the key being present selects parallel mode.
        if (taxPeriodObject != null) {
            long startTime = System.currentTimeMillis();
            LOGGER.info("InvoiceDownPlugin-多属期下载开始");
            boolean successFlag = false;
            JSONObject totalResult = new JSONObject();
            Set<Date> taxPeriodSet = (Set<Date>) taxPeriodObject;
            List<Future<JSONObject>> futureList = new ArrayList<>(6);
            for (Date taxPeriod : taxPeriodSet) {
                JSONObject paramCheckAuth = new JSONObject();
                // Each month gets its own shallow copy of the parameters. downSurplusInvoice
                // writes requestId, serialNo and paging indexes into the map it receives, and
                // separate copies keep concurrent months from overwriting each other's paging
                // state.
                paramCheckAuth.putAll(param);
                paramCheckAuth.put("taxPeriod", taxPeriod);
                Future<JSONObject> future = checkAuthThreadPool.submit(() -> getDownResult(orgId, taxNo, downService, paramCheckAuth, batchNo));
                futureList.add(future);
            }
            // Futures are read in submission order, which follows the HashSet's iteration order
            // rather than calendar order. A future that throws is logged, and result keeps the
            // value read before it.
            for (Future<JSONObject> future : futureList) {
                try {
                    result = future.get();
                    // 同一批次只要出现一次下载成功，则取首个成功结果
                    if (ResultContant.isSuccess(result) && !successFlag) {
                        successFlag = true;
                        totalResult = result;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("异步调用异常" + e);
                }
            }
            // If no month succeeded, the summary is the last result read from the futures. It is
            // null only when every future threw, and an empty object is used in that case.
            if (!successFlag) {
                totalResult = result;
            }
            if (totalResult == null) {
                totalResult = new JSONObject();
            }
            // The batch number is needed because onProgress reads it from the cached summary to
            // filter the list and to start DealInputTableTask.
            totalResult.put("batchNo", batchNo);
            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(totalResult));
            getPageCache().put(RESULT_CACHE, SerializationUtils.toJsonString(totalResult));
            LOGGER.info("InvoiceDownPlugin-多属期下载耗时: {}", System.currentTimeMillis() - startTime);
        } else {
            // getDownResult never returns null, so adding batchNo here cannot fail.
            result = getDownResult(orgId, taxNo, downService, param, batchNo);
            result.put("batchNo", batchNo);
            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(result));
            getPageCache().put(RESULT_CACHE, SerializationUtils.toJsonString(result));
        }
    }

    /**
     * Downloads the first page and saves it, then follows the remaining pages. It turns every
     * failure into a result object instead of throwing. A MsgException keeps its own code and
     * message. Any other exception is logged and reported with the ErrorType.PARAM_NULL code and
     * the exception message.
     */
    private JSONObject getDownResult(Long orgId, String taxNo, InvoiceMainInfoDownService downService, JSONObject param, String batchNo) {
        LOGGER.info("当前线程， {}", Thread.currentThread().getName());
        JSONObject result;
        try {
            result = downService.downInvoice(param);
            if (ResultContant.isSuccess(result)) {
                JSONArray invoiceArray = result.getJSONArray("data");
                DeductionUtils.saveInvoiceToInputTable(invoiceArray, orgId, taxNo, batchNo);
                // If a later page fails, its error is replaced by a generic "下载失败" result. Pages
                // saved before the failure stay saved under the batch.
                if (!downSurplusInvoice(result, downService, param, orgId, batchNo)) {
                    result = ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                            ResManager.loadKDString("下载失败", "InvoiceDownPlugin_5", "imc-rim-formplugin", new Object[]{}));
                }
            }
        } catch (MsgException msg) {
            result = ResultContant.createJSONObject(msg.getErrorCode(), msg.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("下载发票:" + taxNo, e);
            result = ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), e.getMessage());
        }
        if (result != null) {
            // Invoice data is stripped, so the JSON put into the page cache carries only status
            // fields. A null result becomes an empty object, so callers can always add batchNo.
            result.remove("data");
        } else {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * 继续下载剩余分页的发票
     *
     * @param result
     * @param downService
     * @param param
     * @param orgId
     * @return
     */
    private boolean downSurplusInvoice(JSONObject result, InvoiceMainInfoDownService downService, JSONObject param, Long orgId, String batchNo) {
        // Returns true when there is nothing more to fetch or every later page succeeded. It
        // returns false at the first failed page, and pages saved before that stay saved.
        if (result == null || downService == null || param == null) {
            return true;
        }
        //是否还有后续数据
        String continueFlag = result.getString("continueFlag");
        // Only the exact string "true" means more data follows. A missing flag or any other value
        // ends paging.
        if (!"true".equals(continueFlag)) {
            return true;
        }
        boolean flag = true;
        do {
            // Each request gets a new requestId, plus the serialNo and next indexes from the
            // previous response. For example, a first page with continueFlag "true" leads to a
            // request for page two with that page's serialNo. If page two's flag is "false", the
            // loop ends and true is returned.
            param.put("requestId", UUID.randomUUID());
            param.put("serialNo", result.getString("serialNo"));
            param.put("dataFromIndex", result.get("nextDataFromIndex"));
            param.put("dataIndex", result.get("nextDataIndex"));
            // 下载保存
            result = downService.downInvoice(param);
            if (ResultContant.isSuccess(result)) {
                JSONArray invoiceArray = result.getJSONArray("data");
                // The tax number comes from param, where downByPage put it before the first
                // request.
                DeductionUtils.saveInvoiceToInputTable(invoiceArray, orgId, param.getString("taxNo"), batchNo);
            } else {
                flag = false;
                break;
            }
        } while ("true".equals(result.getString("continueFlag")));
        return flag;
    }

    /**
     * 保存数据表
     *
     * @param invoiceArray
     * @param orgId
     * @param taxNo
     * @param batchNo
     */
    private void saveInvoiceAndShow(JSONArray invoiceArray, Long orgId, String taxNo, String batchNo) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return;
        }
        JSONObject invoice;
        for (int i = 0; i < invoiceArray.size(); i++) {
            invoice = invoiceArray.getJSONObject(i);
            DynamicObject inputTableObj = BusinessDataServiceHelper.newDynamicObject("rim_input_table");
        }
    }

    /**
     * 获取请求参数
     *
     * @return
     */
    private JSONObject getPageParam() {
        // Builds the service request from the current field values. Per-month taxPeriod values and
        // paging fields are added later by the callers.
        Date startDate = (Date) getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) getModel().getValue(PARAM_INVOICE_END_DATE);
        Date taxperiod = (Date) getModel().getValue("taxperiod_date");

        String deductFlag = (String) getModel().getValue(PARAM_DEDUCT_FLAG);
        String invoiceType = (String) getModel().getValue(PARAM_INVOICE_TYPE);
        String manageStatus = (String) getModel().getValue(PARAM_MANAGE_STATUS);
        String invoiceStatus = (String) getModel().getValue(PARAM_INVOICE_STATUS);
        String billType = (String) getModel().getValue(PARAM_BILL_TYPE);

        Date periodStartDate = (Date) getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date) getModel().getValue(PERIOD_END_DATE);
        // Bill type "1" replaces the chosen invoice type with the aws type of
        // InputInvoiceTypeEnum.HGJKS.
        if ("1".equals(billType)) {
            invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
        }
        Set<Date> taxPeriodSet = null;
        // 多属期下载
        if ("1".equals(deductFlag)) {
            // 将属期起始日期、结束日期设置成该月第一天
            periodStartDate = setFirstDayOfMonth(periodStartDate);
            periodEndDate = setFirstDayOfMonth(periodEndDate);
            // For example, periods 2024-01-15 and 2024-03-20 become 2024-01-01 and 2024-03-01,
            // giving a set of three month-start dates.
            taxPeriodSet = calculateTaxPeriod(periodStartDate, periodEndDate);
        }
        String invoiceCode = (String) getModel().getValue("invoice_code1");
        // Codes and numbers are trimmed, and blank values are sent as empty strings rather than
        // null.
        invoiceCode = StringUtils.isNotEmpty(invoiceCode) ? invoiceCode.trim() : "";
        String invoiceNo = (String) getModel().getValue("invoice_no1");
        invoiceNo = StringUtils.isNotEmpty(invoiceNo) ? invoiceNo.trim() : "";

        JSONObject param = new JSONObject();

        /* 抵扣标识 */
        param.put("deductFlag", deductFlag);
        /* 单据类型 */
        param.put("billType", billType);

        /* 发票类型 */
        param.put("invoiceType", invoiceType);

        /* 管理状态 */
        param.put("manageStatus", manageStatus);

        /* 发票状态 */
        param.put("invoiceStatus", invoiceStatus);
        /* 开票日期起 */
        param.put("startDate", startDate);
        /* 开票日期止 */
        param.put("endDate", endDate);
        /* 查询属期 */
        param.put("taxPeriod", taxperiod);
        /* 发票代码 */
        param.put("invoiceCode", invoiceCode);
        /* 发票号码 */
        param.put("invoiceNo", invoiceNo);
        /* 不分页查询标识 */
        param.put("notQueryPage", "1");
        /* 多属期请求参数 */
        if (!CollectionUtils.isEmpty(taxPeriodSet)) {
            // An empty or null set is left out, so downByPage takes the single-request path.
            param.put(TAX_PERIOD_SET, taxPeriodSet);
        }
        return param;
    }

    /**
     * 计算多属期查询的税期集合
     *
     * @param periodStartDate
     * @param periodEndDate
     * @return
     */
    private Set<Date> calculateTaxPeriod(Date periodStartDate, Date periodEndDate) {
        // The set holds one first-of-month date for each month from start to end, inclusive. It is
        // empty when the start is after the end.
        Set<Date> taxPeriodSet = new HashSet<>();
        getTaxPeriodSet(periodStartDate, periodEndDate, taxPeriodSet);
        return taxPeriodSet;
    }

    /**
     * 获取税期集合（递归）
     *
     * @param periodStartDate
     * @param periodEndDate
     * @param taxPeriodSet
     */
    private void getTaxPeriodSet(Date periodStartDate, Date periodEndDate, Set<Date> taxPeriodSet) {
        // Adds the start date and recurses one month later until the start passes the end. The
        // recursion depth equals the month count, which checkParam limits to six.
        if (DateUtils.compare(periodStartDate, periodEndDate) <= 0) {
            taxPeriodSet.add(periodStartDate);
            Date nextMontyDate = DateUtils.addMonth(periodStartDate, 1);
            getTaxPeriodSet(nextMontyDate, periodEndDate, taxPeriodSet);
        }
    }

    /**
     * 回调
     *
     * @param
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Resumes a download after a closed form whose action id starts with loginAfter returns
        // non-blank data. This path does not run checkParam again; it reuses the fields that
        // itemClick checked before the login.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.startsWith("loginAfter")) {
            if (!StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                Long orgId = getCurrentOrgId();
                String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                downInvoice(orgId, taxNo);
            }
        }
    }

    /**
     * 发票展示
     *
     * @param invoice
     */
    private void showInvoice(JSONObject invoice) {
        int index = this.getModel().createNewEntryRow(ENTRYENTITY);
        // 发票类型
        String invoiceType = invoice.getString("invoiceType");
        getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), index);
        // 发票代码
        getModel().setValue("invoice_code", invoice.getString("invoiceCode"), index);
        // 发票号码
        getModel().setValue("invoice_no", invoice.getString("invoiceNo"), index);
        // 开票日期
        getModel().setValue("invoice_date", invoice.getString("invoiceDate"), index);
        // 销方名称
        getModel().setValue("saler_name", invoice.getString("salerName"), index);
        // 金额
        getModel().setValue("invoice_amount", invoice.getString("invoiceAmount"), index);
        // 有效税额
        getModel().setValue("effective_tax_amount", invoice.getString("effectiveTaxAmount"), index);
        // 发票状态
        String invoiceStatus = invoice.getString("invoiceStatus");
        getModel().setValue("invoice_status", invoiceStatus, index);
        // 发票查询时间
        getModel().setValue("select_time", invoice.getString("selectTime"), index);
        // 管理状态
        getModel().setValue("manage_status", invoice.getString("manageStatus"), index);
        // 税额
        getModel().setValue("tax_amount", invoice.getString("taxAmount"), index);
        // 税期
        getModel().setValue("tax_period", invoice.getString("taxPeriod"), index);
        String authenticateFlag = invoice.getString("authenticateFlag");
        String authenticateTime = null;
        if ("2".equals(authenticateFlag)) {
            authenticateTime = invoice.getString("selectAuthenticateTime");
        } else if ("3".equals(authenticateFlag)) {
            authenticateTime = invoice.getString("scanAuthenticateTime");
        }
        // 认证标识
        getModel().setValue("authenticate_flag", authenticateFlag, index);
        // 认证时间
        getModel().setValue("authenticate_time", authenticateTime, index);
        String deductionPurpose = invoice.getString("deductionPurpose");
        // 抵账用途
        getModel().setValue("deduction_purpose", deductionPurpose, index);
        // 不抵扣类型
        if ("2".equals(deductionPurpose)) {
            getModel().setValue("not_deductible_type", invoice.getString("notDeductibleType"), index);
        }
    }

    private Long getCurrentOrgId() {
        // 获取下载组织
        DynamicObject org = (DynamicObject) getModel().getValue(DOWN_ORG);
        // The org field wins when it is set. Otherwise the user's current org from the request
        // context is used.
        Long orgId = RequestContext.get().getOrgId();
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //只能选择有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice_down_shuipan", "47150e89000000ac");
        // Unless the user has permission on all orgs, the org picker is limited to the org ids the
        // permission helper returns.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // 设置用户具有权限的组织过滤条件
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            // 基础资料能够显示的组织
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Events arrive repeatedly while the bar runs, and each does nothing until the background
        // task has written the summary to the cache.
        String resultString = getPageCache().get(RESULT_CACHE);
        if (!StringUtils.isEmpty(resultString)) {
            JSONObject result = JSONObject.parseObject(resultString);
            if (ResultContant.isSuccess(result)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("下载成功", "InvoiceDownPlugin_4", "imc-rim-formplugin", new Object[]{}));
            } else {
                String description = ResManager.loadKDString("下载失败", "InvoiceDownPlugin_5", "imc-rim-formplugin", new Object[]{});
                if (result != null) {
                    // On failure, the notification includes the service description and stays for
                    // 5000 ms.
                    description = String.format(ResManager.loadKDString("下载失败:%1$s", "InvoiceDownPlugin_6", "imc-rim-formplugin", new Object[]{}),
                            result.getString("description"));
                } else {
                    result = new JSONObject();
                }
                this.getView().showTipNotification(description, 5000);
            }
            // 查询发票数据
            String batchNo = result.getString("batchNo");
            // Shows every row saved under the run's batch. It then processes that batch
            // asynchronously with DealInputTableTask, using the UI thread's request context.
            loadData(batchNo);
            DealInputTableTask dealInputTableTask = new DealInputTableTask(RequestContext.get(), batchNo);
            ThreadPools.executeOnce("InvoiceDownProgressPool", dealInputTableTask);
            // Stopping the bar ends the polling. The loading mask shown in downInvoice is hidden
            // here.
            stop();
        }
    }

    private void stop() {
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.stop();
        this.getView().hideLoading(false);
    }

    /**
     * Replaces the list's filter parameter with a single equality on batch_no and refreshes. A
     * batch number no row carries gives an empty list.
     */
    private void loadData(String batchNo) {
        // 设置过滤条件
        QFilter filter = new QFilter(BATCH_NO, "=", batchNo);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billList.setFilterParameter(fp);

        billList.refresh();
    }

    /**
     * Only the day of the month is reset. The hour, minute and second of the given date are kept,
     * and a null date throws.
     */
    private static Date setFirstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
