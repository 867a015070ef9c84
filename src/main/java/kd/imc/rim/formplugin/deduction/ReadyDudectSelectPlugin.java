/*
 * Drives a page for preparing a deduction pre-selection of input invoices for one tax period.
 * queryInvoice loads one entry grid per invoice type, and the user selects rows by hand or by
 * project. Each change to the selection recomputes per-grid footer sums and two running totals:
 * rows whose deduction_purpose is "1" (gxdk) and all other rows (bgxdk). asyncRefreshSumData
 * stores these totals in the page cache and queues a client callback, and refreshSumData then
 * reads them back to draw the pie and bar charts and the estimated tax rate. Submit, cancel, Excel
 * upload and the scanner all send rows to ReadyDeductSelectSerive and then query again. Upload
 * progress is shared as JSON in the page cache and is polled by onProgress and by the "dialog"
 * custom event.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

/**
 * Form plugin that listens to its own toolbar, grid row clicks, hyperlinks, uploads, progress
 * polling and chart clicks. All of its state lives in the form model and the page cache, so every
 * handler reads its inputs from there again instead of from instance fields.
 */
public class ReadyDudectSelectPlugin extends LicenseFormPlugin implements RowClickEventListener,
        UploadListener, ProgresssListener, HyperLinkClickListener {
	
	private static Log logger = LogFactory.getLog(ReadyDudectSelectPlugin.class);

    private final static String ENTRYENTITY_2 = "entryentity2";
    private final static String SELECT_CACHE_KEY = "select_row_";

    /**
     * Prefixed to an entry entity name to build the key of the tab holding that grid, e.g. "tab_"
     * plus the grid name; queryInvoice and clearListData toggle visibility through these keys.
     */
    private final static String TAB_KEY = "tab_";
    private final static String TABAP = "tabap";
    private final static String TEMPLATE_DIR = "templates";
    /**
     * File name looked up under TEMPLATE_DIR when the download toolbar item is clicked; the
     * uploaded Excel files are expected to follow this template, and uploadDudectSelect reports an
     * error when the service returns nothing for a file.
     */
    private final static String TEMPLATE_NAME = "预勾选模板.xlsx";

    /**
     * Model field whose change runs selectAllRows with its value; queryInvoice resets it to "0", a
     * value that isSelectObject matches to no row.
     */
    private final static String PROJECT_GROUP = "project_group";
    /**
     * Grid holding one row per project id, created in initView; clicking a row selects invoices by
     * that row's typeid.
     */
    private final static String PROJECT_ENTRY = "project_entity";

    /**
     * Project ids handled by isSelectObject: 1, 2 and 3 each compare a different date field
     * against the tax period, and 4 selects every row.
     */
    protected static final String PROJECT_1 = "1";
    protected static final String PROJECT_2 = "2";
    protected static final String PROJECT_3 = "3";
    protected static final String PROJECT_4 = "4";

    /**
     * Order of this array is the order in which initView appends rows to the project grid.
     */
    protected static final String[] PROJECT_IDS = {PROJECT_1, PROJECT_2, PROJECT_3, PROJECT_4};

    /**
     * Grid field keys are this prefix plus an invoice-type code suffix, so propertyChanged matches
     * with startsWith and strips the prefix to recover the code.
     */
    private final static String DEDUCTION_PURPOSE_FIELD = "deduction_purpose";
    private final static String EFFECTIVE_TAX_AMOUNT_FIELD = "effective_tax_amount";

    /**
     * Deducted count and tax amount from getDeductedInvoiceSum; clearListData resets both to "0",
     * and refreshSumData adds the amount to the input tax.
     */
    private final static String CACHE_DEDUCTED_TAX_AMOUNT = "deducted_tax_amount";
    private final static String CACHE_DEDUCTED_COUNT = "deducted_count";
    /**
     * Prefix for the cached output-tax map; the org id is appended so each org keeps its own
     * entry, written by getCurrentOutputTaxAmount and by the rim_current_tax_add close callback.
     */
    private final static String CACHE_OUTPUT_TAX_AMOUNT = "output_tax_amount";
    /**
     * The four ready totals below are written as strings by asyncRefreshSumData and parsed back by
     * refreshSumData, so they must hold a number whenever the refresh callback fires.
     */
    private final static String CACHE_READY_DEDUCT_TOTAL_COUNT = "ready_deduct_total_count";
    private final static String CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT = "ready_deduct_total_tax_amount";
    private final static String CACHE_READY_UNDEDUCT_TOTAL_COUNT = "ready_undeduct_total_count";
    private final static String CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT = "ready_undeduct_total_tax_amount";
    /**
     * Holds the comma-separated select list built once per page by getMainFields.
     */
    private final static String CACHE_CURRENT_MAIN_FIELDS = "current_main_Fields";
    /**
     * Holds the developer id found by getIsvId, so the ISV lookup runs at most once per page when
     * it succeeds.
     */
    private final static String CACHE_ISV_ID = "isv_id";

    /**
     * Key of the custom control used both to initialise the scanner in initView and to start a
     * scan.
     */
    private final static String SCANNER_CONTROL = "scanner_control";

    // 发票主表默认查询字段
    protected static String mainFields = "serial_no,is_revise,invoice_type.id as invoice_type,invoice_info,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,tax_period,deduction_purpose,not_deductible_type,effective_tax_amount,manage_status,check_status,expense_status,original_state,tenant_no,deduction_flag,org,tax_org,account_date,account_time,original_time,expense_time,transport_deduction";

    /**
     * Wires events before the form shows: upload on toolbarap, item clicks on both toolbars, row
     * clicks and hyperlinks on every DeductEntityEnum grid, row clicks only on the project grid,
     * and clicks on the two bar charts, which open the output-tax form.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = (Toolbar) this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
        this.addItemClickListeners("toolbarap", "toolbarap1");

        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entityEnum.getName());
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PROJECT_ENTRY);
        entryGrid.addRowClickListener(this);


        BarChart barchart1 = (BarChart) this.getControl("barchartap1");
        BarChart barchart2 = (BarChart) this.getControl("barchartap2");
        barchart1.addClickListener(this);
        barchart2.addClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Builds the page with all four projects and hides baritemap2. With config unit_test_flag "1"
     * it also computes deducted sums and redraws the charts at once, instead of leaving that to
     * the client callback queued by queryInvoice.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView(PROJECT_IDS);
        ViewUtil.hideToolbar(this, "baritemap2");

        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        if ("1".equals(unittestFlag)) {
            this.getDeductedInvoiceSum();
            this.refreshSumData();
        }
    }

    /**
     * Order matters: the date range and org fields are set before setTaxPeriod, which needs the
     * org to find the tax number. Project rows are added and the output tax is warmed into the
     * page cache before queryInvoice fills the invoice grids.
     */
    protected void initView(String[] projectArray) {
        // Default creation range runs from one month before today to today.
        this.getModel().setValue("create_startdate", DateUtils.addMonth(new Date(), -1));
        this.getModel().setValue("create_enddate", new Date());

        AdvContainer advconap = (AdvContainer) this.getControl("advconap");
        advconap.setCollapse(true);

        CustomControl scannerControl = (CustomControl) this.getControl(SCANNER_CONTROL);
        ScannerService.init(scannerControl, this.getView().getPageId());

        Long orgId = RequestContext.get().getOrgId();
        Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
        // The tax org is only filled when the lookup returns a positive id; otherwise the field
        // keeps its empty value.
        if (taxOrgId > 0) {
            this.getModel().setValue("taxorg", taxOrgId);
        }
        this.getModel().setValue("org", orgId);
        //设置税期
        this.setTaxPeriod();

        //项目编号
        for (String typeid : projectArray) {
            // Each new row carries the project id in typeid, read back by entryRowClick, and a
            // display name from getProjectName.
            int row = this.getModel().createNewEntryRow(PROJECT_ENTRY);
            this.getModel().setValue("typeid", typeid, row);
            this.getModel().setValue("typename", this.getProjectName(typeid), row);
        }

        this.getCurrentOutputTaxAmount();

        //查询发票
        this.queryInvoice();
    }

    /**
     * Sets tax_period from the tax number's stored period, given as a yyyyMM string, or else from
     * the first day of the current month. It also locks or unlocks the field according to
     * DeductionConstant.updateSkssq.
     */
    private void setTaxPeriod() {
        String taxNo = this.getTaxNo();
        String dkType = DeductionConstant.getDkType(taxNo);
        String skssq = DeductionConstant.getSkssq(taxNo);
        // The deduct service is asked for the tax period only for its effect; its return value is
        // not used here, and skssq was read before this call.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod(taxNo);
        }

        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        //允许修改税期时，税期字段可编辑
        if (DeductionConstant.updateSkssq(taxNo)) {
            this.getView().setEnable(true, "tax_period");
        } else {
            this.getView().setEnable(false, "tax_period");
        }
        this.getModel().setValue("tax_period", taxPeriod);
    }

    /**
     * Only the two bar charts are handled; clicking either opens the modal where output tax
     * figures are entered.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("barchartap1".equals(key) || "barchartap2".equals(key)) {
            this.showAddForm();
        }
    }

    /**
     * Each branch checks its permission item through PermissionUtils before running its action;
     * the keys are compared separately, so at most one action matches a given key.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        if ("query".equals(itemKey)) {
            this.queryInvoice();
        }
        if ("submit".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_LIST_SUBMIT, "submit");
            this.submitReadyDeductSelect();
        }
        if ("scanner_submit".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SCANNER_SUBMIT, "scanner_submit");
            this.scannerSubmitReadyDeductSelect();
        }
        if ("download".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXCEL_TEMP_DOWN, "download");
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
        }
        //撤销预勾选
        if ("cancel".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_CANCEL_PRE_CHECK, "cancel");
            // Only counts and confirms here; the actual cancel runs from confirmCallBack once the
            // user answers Yes.
            cancelReadyDeductSelect();
        }
    }

    /**
     * 文件上传之前
     *
     * @param evt
     */
    public void beforeUpload(BeforeUploadEvent evt) {
    }

    /**
     * Needs at least one of org and tax org. The URLs are joined with commas into taskUrls so the
     * progress handlers can later open each file's result. excel_submit is disabled and
     * startprogress set before the files are processed in this same call, and queryInvoice then
     * reloads the grids. An empty URL array does nothing.
     */
    public void afterUpload(UploadEvent evt) {

        PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXCEL_SUBMIT, "excel_submit");

        Long orgId = this.getCurrentOrgId();
        Long taxOrgId = this.getTaxOrgId();

        if (orgId == null && taxOrgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空",
                    "ReadyDudectSelectPlugin_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        Object[] urls = evt.getUrls();

        if (urls.length > 0) {
            StringJoiner taskUrls = new StringJoiner(",");

            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i].toString();
                taskUrls.add(url);
            }

            this.getView().setEnable(false, "excel_submit");
            // Result files are cached per URL under "exportResult_" plus the URL, and the pollers
            // split this string on commas to find those keys.
            this.getPageCache().put("taskUrls", taskUrls.toString());
            progressBarVisible(true, new String[]{ResManager.loadKDString("进行中...", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin", new Object[0])});
            this.getPageCache().put("startprogress", "true");
            this.uploadDudectSelect(urls);
            this.queryInvoice();
        }
    }


    /**
     * Processes the files in order and returns only the last service result. Before each file the
     * progress JSON is cached with that file as handleUrl. An empty result stops the loop with an
     * error, setting progress to 100 so the pollers can finish.
     */
    private JSONObject uploadDudectSelect(Object[] urls) {

        Long orgId = this.getCurrentOrgId();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        Long taxOrgId = this.getTaxOrgId();

        RecognitionProgress recognitionProgress = new RecognitionProgress();
        recognitionProgress.setUrls(urls);
        recognitionProgress.setProgress(1);
        recognitionProgress.setUnHandleSize(urls.length);

        int size = urls.length;
        JSONObject result = new JSONObject();
        ReadyDeductSelectSerive selectService = new ReadyDeductSelectSerive();
        for (int i = 0; i < size; i++) {
            String url = urls[i].toString();
            String fileName =  "";
            // 从上传路径截取文件名
            fileName = url.substring(url.lastIndexOf('/')+1,url.length());

            recognitionProgress.setHandleUrl(url);
            this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
            result = selectService.recognitionExcel(url, fileName, orgId, taxOrgId, taxPeriod);
            if (CollectionUtils.isEmpty(result)){
                this.getView().showErrorNotification(ResManager.loadKDString("请使用系统下载的导入模板",
                        "ReadyDudectSelectPlugin_2", "imc-rim-formplugin", new Object[0]));
                recognitionProgress.setProgress(100);
                this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
                return result;
            }
            String downloadPath = (String) result.get("downloadPath");
            if (!StringUtils.isEmpty(downloadPath)) {
                // onProgress and the "dialog" event open this path for the user and then remove
                // the key, so each result file is opened once.
                this.getPageCache().put("exportResult_" + url, downloadPath);
            }

            // Percent done after file i+1, e.g. the second of three files gives 2/3 = 0.67 at
            // scale 2, then 67. The value reaches the cache only with the next file's put or the
            // final 100.
            BigDecimal done = new BigDecimal(i + 1);
            BigDecimal total = new BigDecimal(size);
            int progress = done.divide(total, 2, BigDecimal.ROUND_HALF_UP)
                    .multiply(new BigDecimal("100")).intValue();
            recognitionProgress.setProgress(progress);
        }

        recognitionProgress.setProgress(100);
        this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
        this.getView().setEnable(true, "excel_submit");
        return result;
    }

    /**
     * Shows the custom dialog control with the given lines, falling back to a single default line
     * when the array is null; passing false hides it.
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        CustomControl customcontrol = (CustomControl) this.getControl("progressbar_rscontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 1000);
            } else {
                service.show("1", new String[]{ResManager.loadKDString("进行中...", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin", new Object[0])}, 1000);
            }
        } else {
            service.hide();
        }
    }

    /**
     * 进度条加载
     *
     * @param evt
     */
    public void onProgress(ProgressEvent evt) {

        String startProgress = this.getPageCache().get("startprogress");
        if (kd.bos.util.StringUtils.isBlank(startProgress)) {
            evt.setProgress(0);
            evt.setText(ResManager.loadKDString("未开始", "ReadyDudectSelectPlugin_3","imc-rim-formplugin", new Object[0]));
            return;
        }
        int progress = 0;
        StringBuilder text = new StringBuilder(ResManager.loadKDString("进行中...", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin", new Object[0]));

        String cacheProgress = this.getPageCache().get("progress");
        RecognitionProgress recognitionProgress = null;

        if (kd.bos.util.StringUtils.isNotEmpty(cacheProgress)) {
            logger.info("进度结果：" + cacheProgress);
            try {
                recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s转换对象异常", "ReadyDudectSelectPlugin_4", "imc-rim-formplugin", new Object[0]), cacheProgress));
            }
        }

        if (recognitionProgress != null) {
            progress = recognitionProgress.getProgress();

            String handleUrl = recognitionProgress.getHandleUrl();

            int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
            int handleUrlSize = recognitionProgress.getHandleUrlSize();
            // A size of 0 is shown as 1 so the text never reads "(n/0)".
            handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
            int unHandleSize = recognitionProgress.getUnHandleSize();
            if (kd.bos.util.StringUtils.isNotEmpty(handleUrl)) {
                String msg = String.format(ResManager.loadKDString("待处理文件剩余%1$s个,正在处理中(%2$s/%3$s)", "ReadyDudectSelectPlugin_5", "imc-rim-formplugin", new Object[0]), unHandleSize, handleUrlIndex, handleUrlSize);
                text = new StringBuilder(msg);
                String[] descriptionArray = new String[]{String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "ReadyDudectSelectPlugin_6", "imc-rim-formplugin", new Object[0]),unHandleSize),
                        String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "ReadyDudectSelectPlugin_7","imc-rim-formplugin", new Object[0]), handleUrlIndex, handleUrlSize)};
                progressBarVisible(true, descriptionArray);
            }
        }

        String taskUrls = this.getPageCache().get("taskUrls");

        evt.setProgress(progress);
        evt.setText(text.toString());

        if (kd.bos.util.StringUtils.isNotEmpty(taskUrls)) {
            String[] urls = taskUrls.split(",");
            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i];
                String resultFile = this.getPageCache().get("exportResult_" + url);
                if (kd.bos.util.StringUtils.isNotEmpty(resultFile)) {
                    this.getView().openUrl(resultFile);
                    // Removing the key after openUrl keeps later polls from opening the same file
                    // again.
                    this.getView().getPageCache().remove("exportResult_" + url);
                }
            }
        }
    }

    /**
     * Counts selected rows whose flag matches what submit writes: "4" for types that pass
     * canDeduction, "2" for types that pass canTransportDeduction, with the flag read through
     * getAuthenticateFlag. With no such row it shows a tip; otherwise it asks for confirmation
     * under callback id "cancel".
     */
    private void cancelReadyDeductSelect() {

        int count = 0;
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                    // else-if keeps a row from being counted twice when its type passes both
                    // checks.
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) {
                        count++;
                    } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && "2".equals(authenticateFlag)) {
                        count++;
                    }
                }
            }
        }

        if (count == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择[预勾选]状态的发票",
                    "ReadyDudectSelectPlugin_8", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("确定撤销预勾选吗?",
                "ReadyDudectSelectPlugin_9", "imc-rim-formplugin", new Object[0]),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                new ConfirmCallBackListener("cancel"), null);
    }

    /**
     * Routes the Yes answer of the cancel confirmation to cancelReadySelectOperate and of the
     * scanner-download prompt to ScannerService.downJsScanner; No and other callback ids do
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("cancel".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.cancelReadySelectOperate();
            }
        } else if ("downJsScanner".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                ScannerService.downJsScanner(this);
            }
        }
    }

    /**
     * A project change reselects rows. An org or tax org change resets the tax period, queries
     * again and reloads output tax; an org change first sets taxorg from the org. A deduction
     * purpose or effective tax amount change in a grid recomputes the selection sums.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        if (PROJECT_GROUP.equals(fieldKey)) {
            String project = (String) this.getModel().getValue(PROJECT_GROUP);
            this.selectAllRows(project);
        } else if ("taxorg".equals(fieldKey)) {
            this.setTaxPeriod();
            this.queryInvoice();
            this.getCurrentOutputTaxAmount();
        } else if ("org".equals(fieldKey)) {
            Long orgId = this.getCurrentOrgId();

            if (orgId != null) {
                Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
                this.getModel().setValue("taxorg", taxOrgId);
            }

            this.setTaxPeriod();
            this.queryInvoice();
            this.getCurrentOutputTaxAmount();

        } else if (fieldKey.startsWith(DEDUCTION_PURPOSE_FIELD)) {
            // Recovers the type code, e.g. key "deduction_purpose10" gives "10", which also names
            // the grid "entryentity10" whose current row was edited.
            String awsType = fieldKey.replace(DEDUCTION_PURPOSE_FIELD, "");
            int row = this.getModel().getEntryCurrentRowIndex("entryentity" + awsType);
            Object value = this.getModel().getValue(fieldKey, row);
            // Purpose "1" clears and locks the row's not-deductible reason; any other purpose
            // unlocks it so submit can require it.
            if ("1".equals(value.toString())) {
                this.getModel().setValue("not_deductible_type" + awsType, "", row);
                this.getView().setEnable(false, row, "not_deductible_type" + awsType);
            } else {
                this.getView().setEnable(true, row, "not_deductible_type" + awsType);
            }
            this.getSelectRowsData();
        } else if (fieldKey.startsWith(EFFECTIVE_TAX_AMOUNT_FIELD)) {
            this.getSelectRowsData();
        }
    }

    /**
     * Empties every invoice grid and hides its tab, then shows and activates the SPECIAL_ELECTRON
     * tab so the page never has no visible tab. It resets the count label, sum fields, deducted
     * caches and ready totals to zero and queues a chart refresh.
     */
    private void clearListData() {
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            this.getModel().deleteEntryData(entityEnum.getName());
            this.getView().setVisible(false, TAB_KEY + entityEnum.getName());
        }
        Tab tab = (Tab) this.getControl(TABAP);
        tab.activeTab(TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
        this.getView().setVisible(true, TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());

        showSelectCount(0);
        this.getModel().setValue("sum_count", 0);
        this.getModel().setValue("sum_amount", BigDecimal.ZERO);
        this.getView().getPageCache().put(CACHE_DEDUCTED_COUNT, String.valueOf(0));
        this.getView().getPageCache().put(CACHE_DEDUCTED_TAX_AMOUNT, String.valueOf(0));
        this.asyncRefreshSumData(0, BigDecimal.ZERO, 0, BigDecimal.ZERO);
    }


    /**
     * 回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        if ("rim_current_tax_add".equals(actionId)) {

            BigDecimal currentSaleTax = (BigDecimal) returnData.get("sale_tax_amount");
            BigDecimal leftTax = (BigDecimal) returnData.get("surplus_tax_amount");
            BigDecimal saleAmount = (BigDecimal) returnData.get("sale_amount");

            //当期销项税额设置缓存
            Long orgId = this.getCurrentOrgId();
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("sale_tax_amount", currentSaleTax);
            cacheObj.put("surplus_tax_amount", leftTax);
            cacheObj.put("sale_amount", saleAmount);
            this.getView().getPageCache().put(CACHE_OUTPUT_TAX_AMOUNT + orgId, SerializationUtils.toJsonString(cacheObj));

            //重新计算当期预抵扣
            this.getSelectRowsData();
        } else if("readySelect_resultCallback".equals(actionId)){
            String closeRefreshFlag = (String) returnData.get("closeRefreshFlag");
            if("yes".equals(closeRefreshFlag)){
                this.queryInvoice();
            }
        }else if("openInvoice".equals(actionId)){
            OpenVoucherDetailService.showVouchDetail(this, returnData, actionId);
        }

    }

    /**
     * 清除所有勾选的行列表
     */
    private void clearAllSelection() {
        int[] initRows = new int[0];
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentity);
            entryGrid.selectRows(initRows, 0);
        }

        this.showSelectCount(0);
    }

    /**
     * 按项目勾选发票
     */
    private void selectAllRows(String project) {

        this.clearAllSelection();


        int selectCount = 0;
        int gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;

        int bgxdkTotalCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;

        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentityName = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentityName);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentityName);

            BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;

            if (!CollectionUtils.isEmpty(entryEntity)) {
                List<Integer> rowList = new ArrayList<>();
                for (DynamicObject dynamicObject : entryEntity) {
                    if (this.isSelectObject(dynamicObject, project, awsType)) {
                        // seq is 1-based while grid rows are 0-based, so seq 3 is selected as row
                        // 2.
                        rowList.add(dynamicObject.getInt("seq") - 1);
                        String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                        // Purpose "1" goes to gxdk and anything else, including blank, goes to
                        // bgxdk; both add to the grid's effective-tax footer.
                        if ("1".equals(deduction_purpose)) {
                            gxdkTotalCount++;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        } else {
                            bgxdkTotalCount++;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        }

                        selectCount++;

                        // invoice_amount is skipped for codes 9, 16 and 20, and total_amount is
                        // summed only for 10, 9, 16 and 20, matching the footer keys
                        // setListSummaryData writes.
                        if (!"9".equals(awsType) && !"16".equals(awsType) && !"20".equals(awsType)) {
                            if (dynamicObject.get("invoice_amount" + awsType) != null) {
                                invoiceAmount = invoiceAmount.add(dynamicObject.getBigDecimal("invoice_amount" + awsType));
                            }
                        }
                        if (dynamicObject.get("total_tax_amount" + awsType) != null) {
                            totalTaxAmount = totalTaxAmount.add(dynamicObject.getBigDecimal("total_tax_amount" + awsType));
                        }
                        if (("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) || "20".equals(awsType))) {
                            if (dynamicObject.get("total_amount" + awsType) != null) {
                                totalAmount = totalAmount.add(dynamicObject.getBigDecimal("total_amount" + awsType));
                            }
                        }
                    } else {
                        // Unselected rows add to the totals only, never to the footers, which
                        // describe just the current selection.
                        String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                        String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                            if ("4".equals(authenticateFlag)) {
                                if ("1".equals(deduction_purpose)) {
                                    gxdkTotalCount++;
                                    if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                        gxdkTotalTaxAmount =
                                                gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                    }
                                } else {
                                    bgxdkTotalCount++;
                                    if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                        bgxdkTotalTaxAmount =
                                                bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                    }
                                }
                            }
                        }
                        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                            if ("2".equals(authenticateFlag)) {
                                gxdkTotalCount++;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    gxdkTotalTaxAmount =
                                            gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            }
                        }
                    }
                }

                if (!CollectionUtils.isEmpty(rowList)) {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentityName);
                    //选中数据，触发 selectRows前端事件
                    int[] rows = rowList.stream().mapToInt(Integer::intValue).toArray();
                    // rowList is non-empty here, so rows[0] exists and is passed as the focus row.
                    entryGrid.selectRows(rows, rows[0]);
                }
            }

            // Runs for every grid, so a grid with no match gets zero footers instead of keeping
            // old sums.
            this.setListSummaryData(entryentityName, awsType, effectiveTaxAmount, invoiceAmount, totalTaxAmount, totalAmount);
        }

        this.showSelectCount(selectCount);
        this.asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount);

    }

    /**
     * Project 4 accepts every row. Projects 1, 2 and 3 read account_time, expense_time or
     * original_time for the row's type code and accept it when that date is strictly before the
     * tax period's last date of month. A null date or any other project, such as the "0" set by
     * queryInvoice, gives FALSE.
     */
    protected Boolean isSelectObject(DynamicObject object, String project, String awsType) {
        if (PROJECT_4.equals(project)) {
            return Boolean.TRUE;
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
        Date date = null;
        if (PROJECT_1.equals(project)) {
            date = object.getDate("account_time" + awsType);
        } else if (PROJECT_2.equals(project)) {
            date = object.getDate("expense_time" + awsType);
        } else if (PROJECT_3.equals(project)) {
            date = object.getDate("original_time" + awsType);
        }
        if (date != null && date.before(endDate)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * A click on any invoice grid recomputes sums from the grid's current selection; a click on
     * the project grid selects by that row's typeid; other sources are ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        //点击发票列表时对勾选数据求和，点击项目行时按项目勾选
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (!PROJECT_ENTRY.equals(key)) {
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                if (entityEnum.getName().equals(key)) {
                    getSelectRowsData();
                    return;
                }
            }
        } else {
            Integer selectRow = evt.getRow();

            String projectType = (String) this.getModel().getValue("typeid", selectRow);

            this.selectAllRows(projectType);
        }
    }


    /**
     * 查询发票
     */
    protected void queryInvoice() {
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // The service receives the tax period's last date of month as its end date.
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
        this.clearListData();
        if (this.getCurrentOrgId() == null && this.getTaxOrgId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "ReadyDudectSelectPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        String taxNo = TenantUtils.getTaxNoByOrgId(this.getCurrentOrgId());
        // "0" matches no project in isSelectObject, so a fresh query starts with nothing chosen by
        // project.
        this.getModel().setValue("project_group", "0");
        int totalCount = 0;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        int gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;

        int bgxdkTotalCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;

        //查询发票
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        Object account_date_start = this.getModel().getValue("account_date_start");
        Object account_date_end = this.getModel().getValue("account_date_end");
        // 会计起始、结束日期都为空时不做校验
        if (!(account_date_start == null && account_date_end == null)) {
            // account_date_start、account_date_end 会计起始、结束日期（只允许为空 或 都填写）
            if ((account_date_start == null && account_date_end != null) || (account_date_end == null && account_date_start != null)) {
                this.getView().showTipNotification(ResManager.loadKDString("会计起始、结束日期，只允许两者都不填写，或两者都填写",
                        "ReadyDudectSelectPlugin_35",
                        "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            Date accountDateStart = account_date_start != null ? (Date) account_date_start : null;
            Date accountDateEnd = account_date_end != null ? (Date) account_date_end : null;
            // 会计起始日期<=会计结束日期
            if (accountDateStart != null && accountDateEnd != null) {
                if (DateUtils.compare(accountDateStart, accountDateEnd) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("会计起始不能大于结束日期"
                            ,"ReadyDudectSelectPlugin_36",
                            "imc-rim-formplugin", new Object[0]), 3000);
                    return;
                }
            }
        }
        // Result maps each type code to its invoice rows as maps keyed by the main field names
        // from getMainFields.
        Map<String, List<Map<String, Object>>> typeInvoiceMap =
                selectSerive.queryInvoice(endDate, (Date) this.getModel().getValue("create_startdate"),
                        (Date) this.getModel().getValue("create_enddate"),
                        account_date_start != null ? (Date) account_date_start : null,
                        account_date_end != null ? (Date) account_date_end : null,
                        this.getCurrentOrgId(), taxNo, this.getTaxOrgId(),
                        this.getMainFields());


        String isvId = this.getIsvId();

        Set<String> existEntrys = new HashSet<>();

        // beginInit/endInit wrap the bulk row creation, and updateView afterwards pushes the
        // filled grids to the client in one step.
        this.getModel().beginInit();
        if (!CollectionUtils.isEmpty(typeInvoiceMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : typeInvoiceMap.entrySet()) {
                String awsType = entry.getKey();
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                List<Map<String, Object>> list = entry.getValue();
                // Counts every returned row, not only flagged ones; refreshSumData shows sum_count
                // minus gxdk and bgxdk as the remaining slice, e.g. 10 rows with 3 gxdk and 2
                // bgxdk leave 5.
                totalCount += list.size();
                String entryentity = DeductEntityEnum.getDeductEntityEnum(awsType).getName();
                EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                existEntrys.add(entryentity);

                for (Map<String, Object> map : list) {
                    int row = this.getModel().createNewEntryRow(entryentity);
                    //动态字段赋值
                    for (FieldEdit fieldEdit : fieldEdits) {
                        String fieldKey = fieldEdit.getFieldKey();
                        // Each grid field is filled from the row map under the candidate names
                        // built by getFieldKeys, so grid keys carry the type suffix while map keys
                        // do not.
                        Object value = CommonUtils.getJsonValue(map, Object.class, this.getFieldKeys(fieldKey, awsType, isvId));
                        // For the AIR_INVOICE grid the customer id number is passed through
                        // InvoiceCheckUtils.encodeIDNumber on a copy of the row before display.
                        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) && "customer_id_no10".equals(fieldKey)) {

                            JSONObject jsonObject = new JSONObject(map);
                            InvoiceCheckUtils.encodeIDNumber(jsonObject, "customer_id_no", 8);
                            value = jsonObject.getString("customer_id_no");
                        }
                        this.getModel().setValue(fieldKey, value, row);
                        //根据抵扣用途控制不抵扣原因是否可编辑
                        if (fieldKey.contains(DEDUCTION_PURPOSE_FIELD)) {
                            // The reason field is editable only when the loaded purpose is "2";
                            // propertyChanged keeps this rule for later edits.
                            if (value != null && "2".equals(value.toString())) {
                                this.getView().setEnable(true, row, "not_deductible_type" + awsType);
                            } else {
                                this.getView().setEnable(false, row, "not_deductible_type" + awsType);
                            }
                        }
                    }
                    Object effective_tax_amount = map.get("effective_tax_amount");
                    this.getModel().setValue("effective_tax_amount" + awsType, effective_tax_amount, row);

                    //总税额
                    Object total_tax_amount = map.get("total_tax_amount");


                    Object deduction_purpose = map.get("deduction_purpose");
                    Object authenticateFlag = map.get("authenticate_flag");
                    // Flags come from the raw map: authenticate_flag "4" for canDeduction types,
                    // and transport_deduction "2" for canTransportDeduction types, the same split
                    // getAuthenticateFlag applies to grid rows.
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                        if ("4".equals(authenticateFlag)) {
                            if ("1".equals(deduction_purpose)) {
                                gxdkTotalCount++;
                                if (effective_tax_amount != null) {
                                    gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(new BigDecimal(effective_tax_amount + ""));
                                }
                            } else {
                                bgxdkTotalCount++;
                                if (effective_tax_amount != null) {
                                    bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(new BigDecimal(effective_tax_amount + ""));
                                }
                            }
                        }
                    }
                    if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        authenticateFlag = map.get("transport_deduction");
                        if ("2".equals(authenticateFlag)) {
                            gxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(new BigDecimal(effective_tax_amount + ""));
                            }
                        }
                    }

                    //有效税额为空或为0时，取总税额
                    if (effective_tax_amount == null || new BigDecimal(effective_tax_amount + "").compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("effective_tax_amount" + awsType, map.get("total_tax_amount"), row);
                    }

                    if (total_tax_amount != null) {
                        totalTaxAmount = totalTaxAmount.add(new BigDecimal(total_tax_amount + ""));
                    }
                    // A blank purpose is shown as "1" so the row counts as gxdk once selected.
                    if (StringUtils.isBlank(map.get("deduction_purpose"))) {
                        this.getModel().setValue("deduction_purpose" + awsType, "1", row);
                    }
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
        //判断列表如果存在数据，就设置为可见
        String firstEntity = null;
        // Walks the enum in declaration order, so the first grid with rows is the one whose tab
        // becomes active.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (existEntrys.contains(entityEnum.getName())) {
                this.getView().setVisible(true, TAB_KEY + entityEnum.getName());
                if (StringUtils.isEmpty(firstEntity)) {
                    firstEntity = entityEnum.getName();
                }
            } else {
                this.getView().setVisible(false, TAB_KEY + entityEnum.getName());
            }
        }
        //默认选中 第一个tab
        Tab tab = (Tab) this.getControl(TABAP);
        if (StringUtils.isNotEmpty(firstEntity)) {
            tab.activeTab(TAB_KEY + firstEntity);
        }

        //如果所有列表为空，则默认显示 专票（专电）
        if (CollectionUtils.isEmpty(existEntrys)) {
            tab.activeTab(TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
            this.getView().setVisible(true, TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
        }

        this.getModel().setValue("sum_count", totalCount);
        this.getModel().setValue("sum_amount", totalTaxAmount);
        // false avoids queueing refreshSumData here, because the getDeductedAndRefresh callback
        // below reloads the deducted sums and then refreshes anyway.
        this.asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount, false);
        this.getView().addClientCallBack("getDeductedAndRefresh", 10);

    }

    /**
     * Turns a grid field key into map key candidates by removing the type code and, when a
     * developer id exists, the "id_" prefix. For example "invoice_no10" with code "10" gives
     * "invoice_no". String.replace removes every occurrence of the code, so keys must not contain
     * it elsewhere.
     */
    private String[] getFieldKeys(String fieldKey, String awsType, String isvId) {
        Set<String> fieldKeys = Sets.newHashSet();
        fieldKeys.add(fieldKey.replace(awsType, ""));
        if (StringUtils.isNotEmpty(isvId)) {
            fieldKeys.add(fieldKey.replace(awsType, "").replace(isvId + '_', ""));
        }
        return fieldKeys.toArray(new String[fieldKeys.size()]);
    }

    /**
     * Reads the developer id from the page cache, else from ISVServiceHelper; it is cached only
     * when non-blank, so with no ISV info the lookup repeats on each call and the method returns
     * that empty value.
     */
    private String getIsvId() {
        String isvId = this.getView().getPageCache().get(CACHE_ISV_ID);
        if (StringUtils.isEmpty(isvId)) {
            ISVInfo isv = ISVServiceHelper.getISVInfo();
            if (isv != null && StringUtils.isNotBlank(isv.getId())) {
                isvId = isv.getId();
                this.getView().getPageCache().put(CACHE_ISV_ID, isvId);
            }
            logger.info("开发商标识:{}", isvId);
        }
        return isvId;
    }

    /**
     * Builds the select list once per page: the base mainFields, extra fields from the invoice
     * select service, and each grid field that, after stripping its type code, is a property of
     * rim_invoice. The isv prefix is stripped only when the stripped key is not already such a
     * property. A name found anywhere in the list, even inside a longer name, is not appended
     * again.
     */
    private String getMainFields() {
        String allMainFields = this.getView().getPageCache().get(CACHE_CURRENT_MAIN_FIELDS);
        if (StringUtils.isEmpty(allMainFields)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            Set<String> alllowMainFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            StringBuilder currMainFields = new StringBuilder(mainFields);
            InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
            List<String> newAddFileds = invoiceSelectService.getPreSelectedNewFileds();
            if (!CollectionUtils.isEmpty(newAddFileds)) {
                for (String newAddFiled : newAddFileds) {
                    if (StringUtils.isNotEmpty(newAddFiled) && !currMainFields.toString().contains(newAddFiled)) {
                        currMainFields.append(',').append(newAddFiled);
                    }
                }
            }
            String isvId = this.getIsvId();
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                String entryentity = entityEnum.getName();
                String awsType = DeductEntityEnum.getCodeByName(entryentity);
                EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                for (FieldEdit fieldEdit : fieldEdits) {
                    String fieldKey = fieldEdit.getFieldKey();
                    if (StringUtils.isNotEmpty(fieldKey)) {
                        fieldKey = fieldKey.replace(awsType, "");
                        if (StringUtils.isNotBlank(isvId) && !alllowMainFields.contains(fieldKey)) {
                            fieldKey = fieldKey.replace(isvId + '_', "");
                        }
                        if (StringUtils.isNotEmpty(fieldKey) && !currMainFields.toString().contains(fieldKey) && alllowMainFields.contains(fieldKey)) {
                            currMainFields.append(',').append(fieldKey);
                        }
                    }
                }
            }
            allMainFields = currMainFields.toString();
            this.getView().getPageCache().put(CACHE_CURRENT_MAIN_FIELDS, allMainFields);
        }


        return allMainFields;
    }

    /**
     * 根据类型获取列表字段
     */
    @Deprecated
    protected Map<String, String> getInvoiceModel(String awsType) {
        return ReadyDeductInvoiceModel.getInvoiceModel(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
    }


    /**
     * Handles the two callbacks this page queues: getDeductedAndRefresh reloads deducted sums
     * before redrawing, refreshSumData only redraws from the cached totals.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("getDeductedAndRefresh".equals(name)) {
            this.getDeductedInvoiceSum();
            this.refreshSumData();
        } else if ("refreshSumData".equals(name)) {
            this.refreshSumData();
        }
    }


    /**
     * 分发列表 勾选行后，对勾选的数据进行求和
     */
    private void getSelectRowsData() {
        Integer gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;

        Integer bgxdkTotalCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;

        Map<String, List<Integer>> selectMap = new HashMap<>();

        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);

            EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);

            BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;

            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // Records selected indexes per type code so the second pass can skip them.
                selectMap.put(awsType, Ints.asList(selectRows));
                for (int selectRow : selectRows) {

                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                    if ("1".equals(deduction_purpose)) {
                        gxdkTotalCount++;
                        if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                            gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                        }
                    } else {
                        bgxdkTotalCount++;
                        if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                            bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            effectiveTaxAmount = effectiveTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                        }
                    }

                    if (!"9".equals(awsType) && !"16".equals(awsType) && !"20".equals(awsType)) {
                        if (dynamicObject.get("invoice_amount" + awsType) != null) {
                            invoiceAmount = invoiceAmount.add(dynamicObject.getBigDecimal("invoice_amount" + awsType));
                        }
                    }
                    if (dynamicObject.get("total_tax_amount" + awsType) != null) {
                        totalTaxAmount = totalTaxAmount.add(dynamicObject.getBigDecimal("total_tax_amount" + awsType));
                    }
                    if (("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) || "20".equals(awsType))) {
                        if (dynamicObject.get("total_amount" + awsType) != null) {
                            totalAmount = totalAmount.add(dynamicObject.getBigDecimal("total_amount" + awsType));
                        }
                    }
                }
            }
            this.setListSummaryData(entryentity, awsType, effectiveTaxAmount, invoiceAmount, totalTaxAmount, totalAmount);
        }
        this.showSelectCount(gxdkTotalCount + bgxdkTotalCount);

        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentityName = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentityName);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentityName);

            if (!CollectionUtils.isEmpty(entryEntity)) {
                List<Integer> selectedRows = selectMap.getOrDefault(awsType, Collections.EMPTY_LIST);
                for (DynamicObject dynamicObject : entryEntity) {
                    // Boxed row index compared with contains against the Ints.asList view, which
                    // matches by value.
                    Integer row = dynamicObject.getInt("seq") - 1;
                    if (selectedRows.contains(row)) {
                        continue;
                    }
                    String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                    String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                        if ("4".equals(authenticateFlag)) {
                            if ("1".equals(deduction_purpose)) {
                                gxdkTotalCount++;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    gxdkTotalTaxAmount =
                                            gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            } else {
                                bgxdkTotalCount++;
                                if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                    bgxdkTotalTaxAmount =
                                            bgxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                                }
                            }
                        }
                    }
                    if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        if ("2".equals(authenticateFlag)) {
                            gxdkTotalCount++;
                            if (dynamicObject.get("effective_tax_amount" + awsType) != null) {
                                gxdkTotalTaxAmount =
                                        gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal("effective_tax_amount" + awsType));
                            }
                        }
                    }
                }
            }
        }
        this.asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount);
    }

    /**
     * Types passing canTransportDeduction keep their flag in transport_deduction; all others use
     * authenticate_flag, each with the type code suffix.
     */
    private String getAuthenticateFlag(String awsType, DynamicObject dynamicObject) {
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // 可按运输类抵扣的票种取 transport_deduction，其余取 authenticate_flag
        if(InputInvoiceTypeEnum.canTransportDeduction(invoiceType)){
            return dynamicObject.getString("transport_deduction" + awsType);
        }else{
            return  dynamicObject.getString("authenticate_flag" + awsType);
        }
    }

    /**
     * Besides updating the label, stores the count under "select_count" in the page cache.
     */
    private void showSelectCount(int count) {
        Label label = (Label) this.getControl("labelap_select_count");
        label.setText(String.format(ResManager.loadKDString("已选择 %s 条", "ReadyDudectSelectPlugin_10",
                "imc-rim-formplugin", new Object[0]), count));
        this.getPageCache().put("select_count", String.valueOf(count));
    }


    /**
     * 提交预勾选
     */
    private void submitReadyDeductSelect() {
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        int selectCount = 0;

        JSONArray taxDeductInvoiceArray = new JSONArray();
        JSONObject example = null;

        List<String> transportDeductSerialNos = new ArrayList<>();

        StringBuilder message = new StringBuilder();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    //判断有效税额和总税额比较
                    BigDecimal effectiveTaxAmount = dynamicObject.getBigDecimal("effective_tax_amount" + awsType);
                    BigDecimal totalTaxAmount = dynamicObject.getBigDecimal("total_tax_amount" + awsType);

                    if (totalTaxAmount != null && effectiveTaxAmount != null && totalTaxAmount.compareTo(BigDecimal.ZERO) > 0 &&
                            effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0 && effectiveTaxAmount.compareTo(totalTaxAmount) <= 0) {
                        //抵扣用途为不抵扣时，不抵扣原因必填
                        String deduction_purpose = dynamicObject.getString("deduction_purpose" + awsType);
                        if ("2".equals(deduction_purpose)) {
                            String not_deductible_type = dynamicObject.getString("not_deductible_type" + awsType);
                            if (StringUtils.isEmpty(not_deductible_type)) {
                                message.append(String.format(ResManager.loadKDString("发票：%s 不抵扣原因未填写。","ReadyDudectSelectPlugin_12",
                                        "imc-rim-formplugin",new Object[0]),this.getBillNo(dynamicObject, awsType))).append(ViewUtil.LINE_SEPARATOR);
                                // Skips only this row, so the loop keeps collecting messages for
                                // the rest of the selection.
                                continue;
                            }
                        }

                        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                            example = new JSONObject();
                            example.put("serial_no", dynamicObject.getString("serial_no" + awsType));
                            example.put("invoice_type", invoiceType);
                            example.put("deduction_purpose", dynamicObject.getString("deduction_purpose" + awsType));
                            example.put("not_deductible_type", dynamicObject.getString("not_deductible_type" + awsType));
                            //海关缴款书和电子专票不传发票代码
                            if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) &&
                                    !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                                example.put("invoice_code", dynamicObject.getString("invoice_code" + awsType));
                            }
                            example.put("invoice_no", dynamicObject.getString("invoice_no" + awsType));
                            example.put("effective_tax_amount", dynamicObject.get("effective_tax_amount" + awsType));
                            example.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
                            example.put("authenticate_flag", "4");
                            taxDeductInvoiceArray.add(example);
                        } else {
                            transportDeductSerialNos.add(dynamicObject.getString("serial_no" + awsType));
                        }
                    } else {
                        message.append(String.format(ResManager.loadKDString("发票：%s 有效税额错误。","ReadyDudectSelectPlugin_11",
                                "imc-rim-formplugin",new Object[0]),this.getBillNo(dynamicObject, awsType))).append(ViewUtil.LINE_SEPARATOR);
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(message.toString())) {
            ViewUtil.showMessage(this, message.toString());
            return;
        }

        if (CollectionUtils.isEmpty(taxDeductInvoiceArray) && CollectionUtils.isEmpty(transportDeductSerialNos)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ReadyDudectSelectPlugin_13",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // One batch number covers both service calls of this submit.
        String batchNo = UUID.getBatchNo("READY");
        selectCount += selectSerive.readyDeductSelect(taxDeductInvoiceArray, "4",
                taxPeriod, batchNo);
        selectCount += selectSerive.readyDeductTransport(transportDeductSerialNos, "2"
                , taxPeriod, batchNo);

        // The two calls return how many invoices they changed; zero for both means none was
        // accepted, and the user is asked to query again.
        if (selectCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("选中发票抵扣状态未'已勾选'或'已认证',请点击'查询',刷新数据后再选择",
                    "ReadyDudectSelectPlugin_14",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        // Clears the grid selection before requerying, since queryInvoice rebuilds the rows.
        this.clearAllSelection();

        this.queryInvoice();

        this.getView().showSuccessNotification(ResManager.loadKDString("提交预勾选成功",
                "ReadyDudectSelectPlugin_15", "imc-rim-formplugin", new Object[0]));
    }

    /**
     * Label used in error messages: the invoice number for 21 and 27, ticket and print number for
     * 10, train and sequence number for 9, code and number for 1, 2, 4, 12, 15, 16 and 20; any
     * other code gives "".
     */
    private String getBillNo(DynamicObject dynamicObject, String awsType) {
        String billNo = "";
        if (StringUtils.isNotEmpty(awsType) && dynamicObject != null) {
            switch (awsType) {
                case "21":
                case "27":
                    billNo = dynamicObject.getString("invoice_no" + awsType);
                    break;
                case "10":
                    billNo = dynamicObject.getString("eticket_no" + awsType) + "-" + dynamicObject.getString("print_num" + awsType);
                    break;
                case "9":
                    billNo = dynamicObject.getString("train_num" + awsType) + "-" + dynamicObject.getString("sequence_no" + awsType);
                    break;
                case "1":
                case "2":
                case "4":
                case "12":
                case "15":
                case "16":
                case "20":
                    billNo = dynamicObject.getString("invoice_code" + awsType) + "-"
                            + dynamicObject.getString("invoice_no" + awsType);
                    break;
            }
        }
        return billNo;
    }

    /**
     * 扫描仪预勾选
     */
    private void scannerSubmitReadyDeductSelect() {
        Long orgId = this.getCurrentOrgId();
        if (orgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("扫描仪预勾选核算组织不能为空", "ReadyDudectSelectPlugin_16", "imc-rim-formplugin",
                    new Object[0]));
            return;
        }
        CustomControl scannerControl = (CustomControl) this.getControl(SCANNER_CONTROL);
        ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
    }

    /**
     * Handles scanner events and the progress dialog. A scan failure opens the result page when
     * ScannerService.scannerFail returns true. Each scanned file's data.url and data.name go to
     * recognitionReadySelect with this page id, and an upload-finish event opens the result page.
     */
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();

        if ("scanner_fail".equals(e.getEventName())) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                this.readyDeductSelect();
            }
        } else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪预勾选：" + eventArgs);
            Long orgId = this.getCurrentOrgId();
            Long taxOrgId = this.getTaxOrgId();
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            String pageId = this.getView().getPageId();

            Date taxPeriod = (Date) this.getModel().getValue("tax_period");
            ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
            selectSerive.recognitionReadySelect(RequestContext.get(), url, name, pageId, orgId, taxOrgId, taxPeriod);
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            this.readyDeductSelect();
        } else if("dialog".equals(e.getEventName())){
            String startProgress = this.getPageCache().get("startprogress");
            if (kd.bos.util.StringUtils.isBlank(startProgress)) {
                progressBarVisible(false,null);
                return;
            }
            int progress = 0;

            String cacheProgress = this.getPageCache().get("progress");
            RecognitionProgress recognitionProgress = null;

            if (kd.bos.util.StringUtils.isNotEmpty(cacheProgress)) {
                logger.info("进度结果：" + cacheProgress);
                try {
                    recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
                } catch (Exception e1) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s转换对象异常", "ReadyDudectSelectPlugin_4", "imc-rim-formplugin", new Object[0]), cacheProgress));
                }
            }

            if (recognitionProgress != null) {
                progress = recognitionProgress.getProgress();
                String handleUrl = recognitionProgress.getHandleUrl();

                int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
                int handleUrlSize = recognitionProgress.getHandleUrlSize();
                handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                int unHandleSize = recognitionProgress.getUnHandleSize();
                if (kd.bos.util.StringUtils.isNotEmpty(handleUrl)) {
                    String[] descriptionArray = new String[]{String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "ReadyDudectSelectPlugin_6", "imc-rim-formplugin", new Object[0]),unHandleSize),
                            String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "ReadyDudectSelectPlugin_7", "imc-rim-formplugin", new Object[0]),handleUrlIndex,handleUrlSize)};
                    progressBarVisible(true, descriptionArray);
                }
            }

            String taskUrls = this.getPageCache().get("taskUrls");

            if (progress >= 100) {
                this.getPageCache().remove("progress");
                this.getPageCache().remove("taskUrls");
                this.getView().setEnable(true, "excel_submit");
                progressBarVisible(false, null);

            }
            if (kd.bos.util.StringUtils.isNotEmpty(taskUrls)) {
                String[] urls = taskUrls.split(",");
                for (int i = 0, size = urls.length; i < size; i++) {
                    String url = urls[i];
                    String resultFile = this.getPageCache().get("exportResult_" + url);
                    if (kd.bos.util.StringUtils.isNotEmpty(resultFile)) {
                        this.getView().openUrl(resultFile);
                        this.getView().getPageCache().remove("exportResult_" + url);
                    }
                }
            }
        }
    }


    /**
     * Opens the scanner result list modally with this page's id as lastPageId; its close returns
     * through readySelect_resultCallback.
     */
    private void readyDeductSelect() {
        Map<String, Object> customParams = new HashMap<>();
        // lastPageId 为返回上一页ID
        customParams.put("lastPageId", this.getView().getPageId());
        FormShowParameter showParameter = this.newPage("rim_scanner_select_result", customParams, "readySelect_resultCallback");
        showParameter.setCaption(ResManager.loadKDString("扫描仪预勾选结果列表", "ReadyDudectSelectPlugin_17",
                "imc-rim-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds a modal, titled form with the given parameters; a close callback is attached only
     * when callBackId is non-empty.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }


    /**
     * 撤销预勾选
     */
    private void cancelReadySelectOperate() {
        JSONArray taxDeductInvoiceArray = new JSONArray();
        JSONObject example = null;
        List<String> transportDeductSerialNos = new ArrayList<>();

        StringBuilder message = new StringBuilder();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType) && "4".equals(authenticateFlag)) {
                        example = new JSONObject();
                        example.put("serial_no", dynamicObject.getString("serial_no" + awsType));
                        example.put("invoice_type", invoiceType);
                        example.put("deduction_purpose", dynamicObject.getString("deduction_purpose" + awsType));
                        example.put("effective_tax_amount", dynamicObject.get("effective_tax_amount" + awsType));
                        example.put("tax_period", DateUtils.format((Date) this.getModel().getValue("tax_period"), "yyyyMM"));
                        example.put("authenticate_flag", "0");
                        taxDeductInvoiceArray.add(example);
                    } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && "2".equals(authenticateFlag)) {
                        transportDeductSerialNos.add(dynamicObject.getString("serial_no" + awsType));
                    }
                }
            }
        }

        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();

        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        String batchNo = UUID.getBatchNo("READY");
        selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0",
                taxPeriod, batchNo);
        selectSerive.readyDeductTransport(transportDeductSerialNos, "0"
                , taxPeriod, batchNo);

        this.queryInvoice();

        this.getView().showSuccessNotification(ResManager.loadKDString("撤销预勾选成功",
                "ReadyDudectSelectPlugin_18", "imc-rim-formplugin", new Object[0]));
    }

    /**
     * Shortcut that always queues the chart refresh.
     */
    private void asyncRefreshSumData(int gxdkTotalCount, BigDecimal gxdkTotalTaxAmount
            , int bgxdkTotalCount, BigDecimal bgxdkTotalTaxAmount) {
        this.asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount, true);
    }

    /**
     * Stores the totals as strings for refreshSumData; sumFlag false leaves the refresh to a
     * caller that queues its own callback, as queryInvoice does.
     */
    private void asyncRefreshSumData(int gxdkTotalCount, BigDecimal gxdkTotalTaxAmount
            , int bgxdkTotalCount, BigDecimal bgxdkTotalTaxAmount, boolean sumFlag) {
        this.getView().getPageCache().put(CACHE_READY_DEDUCT_TOTAL_COUNT, String.valueOf(gxdkTotalCount));
        this.getView().getPageCache().put(CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT, String.valueOf(gxdkTotalTaxAmount));

        this.getView().getPageCache().put(CACHE_READY_UNDEDUCT_TOTAL_COUNT, String.valueOf(bgxdkTotalCount));
        this.getView().getPageCache().put(CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT, String.valueOf(bgxdkTotalTaxAmount));

        if (sumFlag) {
            this.getView().addClientCallBack("refreshSumData", 10);
        }
    }

    /**
     * Redraws from cached totals. Input tax is gxdk tax plus the deducted cache; pay tax is output
     * tax minus carried-over tax minus input. The rate is pay×100/sale amount at 2 decimals
     * half-up, clamped at 0. Example: 130 − 20 − 50 = 60, and 6000/1000 gives "6.00%". A missing
     * value or zero sale amount gives "0%" with pay tax 0.
     */
    private void refreshSumData() {
        int gxdkTotalCount = Integer.parseInt(this.getView().getPageCache().get(CACHE_READY_DEDUCT_TOTAL_COUNT));
        BigDecimal gxdkTotalTaxAmount = BigDecimalUtil.transDecimal(this.getView().getPageCache().get(CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT));

        int bgxdkTotalCount = Integer.parseInt(this.getView().getPageCache().get(CACHE_READY_UNDEDUCT_TOTAL_COUNT));
        BigDecimal bgxdkTotalTaxAmount = BigDecimalUtil.transDecimal(this.getView().getPageCache().get(CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT));

        int sumCount = (int) this.getModel().getValue("sum_count");
        // Remaining slice of the pie: all loaded rows minus the gxdk and bgxdk counts.
        int leftCount = sumCount - gxdkTotalCount - bgxdkTotalCount;

        BigDecimal sumAmount = BigDecimal.ZERO;
        //画饼图
        this.drawPieChart(gxdkTotalCount, bgxdkTotalCount, leftCount);

        String cache = this.getView().getPageCache().get(CACHE_DEDUCTED_TAX_AMOUNT);

        //进项
        BigDecimal inputTaxAmount = BigDecimal.ZERO;
        inputTaxAmount = inputTaxAmount.add(gxdkTotalTaxAmount).add(new BigDecimal(cache));

        //销项
        Map<String, BigDecimal> dataMap = this.getCurrentOutputTaxAmount();
        BigDecimal currentSaleTax = dataMap.get("sale_tax_amount");
        BigDecimal leftTax = dataMap.get("surplus_tax_amount");
        BigDecimal saleAmount = dataMap.get("sale_amount");

        //应纳税额 = 当期销项税额 - 上期留抵税额 -（当期预抵扣 + 已抵扣）
        BigDecimal payTaxAmount = BigDecimal.ZERO;
        if (inputTaxAmount == null || currentSaleTax == null || leftTax == null ||
                saleAmount == null || saleAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue("tax_rate", "0%");

        } else {
            payTaxAmount = currentSaleTax.subtract(leftTax).subtract(inputTaxAmount);
            BigDecimal payTaxAmountPercent = payTaxAmount.multiply(new BigDecimal(100));
            BigDecimal taxRate = payTaxAmountPercent.divide(saleAmount, 2, BigDecimal.ROUND_HALF_UP);
            // Only the displayed rate is clamped; a negative payTaxAmount still reaches the bar
            // chart and pay_tax_amount.
            if(taxRate.compareTo(BigDecimal.ZERO) < 0) {
            	taxRate = BigDecimal.ZERO;
            }
            this.getModel().setValue("tax_rate", taxRate + "%");

        }

        //画柱状图
        this.drawCustomChart(currentSaleTax, leftTax, inputTaxAmount, payTaxAmount);
    }

    /**
     * Opens the output-tax entry form modally for the current org, else the tax org, else the
     * request context org, along with the tax period; its answer comes back through closedCallBack
     * as rim_current_tax_add.
     */
    private void showAddForm() {

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_current_tax_add");

        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        String taxPeriodStr = DateUtils.format(taxPeriod);

        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_current_tax_add");

        Map<String, Object> customParam = new HashMap<>();
        Long org = RequestContext.get().getOrgId();
        if (this.getCurrentOrgId() != null) {
            org = this.getCurrentOrgId();
        } else if (this.getTaxOrgId() != null) {
            org = this.getTaxOrgId();
        }
        customParam.put("orgId", org);
        customParam.put("tax_period", taxPeriodStr);
        param.setCustomParams(customParam);

        param.setCloseCallBack(closeCallBack);

        this.getView().showForm(param);
    }

    /**
     * Returns the output-tax map for the org, or the tax org when org is empty, reading the page
     * cache first. On a miss it asks DeductionConstant and caches only a non-empty result, so an
     * empty answer is fetched again next time.
     */
    private Map<String, BigDecimal> getCurrentOutputTaxAmount() {

        Map<String, BigDecimal> map = new HashMap<>(3);

        Long orgId = this.getCurrentOrgId();
        if (orgId == null) {
            orgId = this.getTaxOrgId();
        }

        String cache = this.getView().getPageCache().get(CACHE_OUTPUT_TAX_AMOUNT + orgId);
        if (StringUtils.isNotEmpty(cache)) {
            map = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(cache, Map.class);
            return map;
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        map = DeductionConstant.getCurrentTaxAmount(orgId, taxPeriod);
        if (!CollectionUtils.isEmpty(map)) {
            this.getView().getPageCache().put(CACHE_OUTPUT_TAX_AMOUNT + orgId, SerializationUtils.toJsonString(map));
        }
        return map;
    }

    /**
     * Tax number of the org, falling back to the tax org's when the org gives none; "" when
     * neither yields one.
     */
    private String getTaxNo() {
        Long orgId = this.getCurrentOrgId();
        Long taxOrgId = this.getTaxOrgId();
        String taxNo = "";
        if (orgId != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo) && taxOrgId != null) {
            taxNo = TenantUtils.getTaxNoByTaxOrgId(taxOrgId);
        }
        return taxNo;
    }

    /**
     * Id of the selected org, or null when the field is empty.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }


    /**
     * Adds up three already-deducted queries for the tax period (selected deductions, ordinary
     * calculation with "1", other calculation with "1"), skipping empty results. Example: counts
     * 3, 2 and 0 give 5. The totals are cached for refreshSumData.
     */
    private void getDeductedInvoiceSum() {
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");

        ReadyDeductConfirmService readyDeductConfirmService = new ReadyDeductConfirmService();
        Long orgId = this.getCurrentOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        BigDecimal deductedTaxAmount = BigDecimal.ZERO;
        int deductedCount = 0;

        Map<String, Object> taxDeductSumMap = readyDeductConfirmService.queryDeductSelected
                (orgId, this.getTaxOrgId(), taxNo, taxPeriod, null);
        if (!CollectionUtils.isEmpty(taxDeductSumMap)) {
            deductedCount += Integer.parseInt(taxDeductSumMap.get("deduct_selected_num") + "");
            deductedTaxAmount = deductedTaxAmount.add(new BigDecimal(taxDeductSumMap.get("deduct_selected_amount") + ""));
        }

        Map<String, Object> ordinarySumMap = readyDeductConfirmService.queryDeductCalcOrdinary
                (orgId, this.getTaxOrgId(), taxNo, taxPeriod, "1");
        if (!CollectionUtils.isEmpty(ordinarySumMap)) {
            deductedCount += Integer.parseInt(ordinarySumMap.get("calc_ordinary_deduct_num") + "");
            deductedTaxAmount = deductedTaxAmount.add(new BigDecimal(ordinarySumMap.get("calc_ordinary_deduct_amount") + ""));
        }

        Map<String, Object> otherTransportSumMap = readyDeductConfirmService.queryDedutCalcOthers
                (orgId, this.getTaxOrgId(), taxPeriod, "1");
        if (!CollectionUtils.isEmpty(otherTransportSumMap)) {
            deductedCount += Integer.parseInt(otherTransportSumMap.get("calc_others_deduct_num") + "");
            deductedTaxAmount = deductedTaxAmount.add(new BigDecimal(otherTransportSumMap.get("calc_others_deduct_amount") + ""));
        }

        this.getView().getPageCache().put(CACHE_DEDUCTED_COUNT, String.valueOf(deductedCount));
        this.getView().getPageCache().put(CACHE_DEDUCTED_TAX_AMOUNT, String.valueOf(deductedTaxAmount));
    }

    /**
     * 画饼图
     *
     * @param gxdkCount
     * @param bgxdkCount
     * @param leftCount
     */
    private void drawPieChart(int gxdkCount, int bgxdkCount, int leftCount) {

        PieChart pieChart = (PieChart) this.getControl("piechartap");
        if (pieChart == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到piechartap标识，无法绘制饼图",
                    "ReadyDudectSelectPlugin_19", "imc-rim-formplugin", new Object[0]));
            return;
        }
        if (pieChart != null) {
            pieChart.clearData();
        }
        PieSeries pieSeries = pieChart.createPieSeries(ResManager.loadKDString("所有可抵扣发票",
                "ReadyDudectSelectPlugin_20", "imc-rim-formplugin", new Object[0]));
        pieChart.setShowTitle(false);
        pieChart.setShowTooltip(true);

        pieSeries.setRadius("40%", "70%");

        Map<String, Object> itemStyleMap = new HashMap<>(3);
        itemStyleMap.put("borderRadius", 10);
        itemStyleMap.put("borderColor", "#fff");
        itemStyleMap.put("borderWidth", 1);
        pieSeries.setPropValue("itemStyle", itemStyleMap);

        Map<String, Object> labelItem = new HashMap<>();
        Map<String, Object> label = new HashMap<>(1);
        label.put("label", labelItem);

        labelItem.put("show", Boolean.TRUE);
        labelItem.put("fontSize", "40");
        labelItem.put("fontWeight", "bold");
        pieSeries.setPropValue("emphasis", label);

        ItemValue item1 = new ItemValue(ResManager.loadKDString("当期预抵扣", "ReadyDudectSelectPlugin_21",
                "imc-rim-formplugin", new Object[0]), gxdkCount, "#40A9FF");
        ItemValue item2 = new ItemValue(ResManager.loadKDString("当期不抵扣", "ReadyDudectSelectPlugin_22",
                "imc-rim-formplugin", new Object[0]), bgxdkCount, "#FFA940");
        ItemValue item3 = new ItemValue(ResManager.loadKDString("剩余发票", "ReadyDudectSelectPlugin_23",
                "imc-rim-formplugin", new Object[0]), leftCount, "#91CC75");

        pieSeries.setData(new ItemValue[]{item1, item2, item3});
        pieChart.refresh();
    }


    /**
     * 画自定义图表
     */
    private void drawCustomChart(BigDecimal currentSaleTax, BigDecimal leftTax,
                                 BigDecimal inputTaxAmount, BigDecimal payTaxAmount) {
        BarChart barchart1 = (BarChart) this.getControl("barchartap1");
        BarChart barchart2 = (BarChart) this.getControl("barchartap2");
        if (ObjectUtils.isEmpty(barchart1) || ObjectUtils.isEmpty(barchart2)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到图表的标识",
                    "ReadyDudectSelectPlugin_24", "imc-rim-formplugin", new Object[0]));
            return;
        }
        barchart1.clearData();
        barchart2.clearData();

        if (currentSaleTax == null) {
            currentSaleTax = BigDecimal.ZERO;
        }
        if (leftTax == null) {
            leftTax = BigDecimal.ZERO;
        }

        if (inputTaxAmount == null) {
            inputTaxAmount = BigDecimal.ZERO;
        }
        if (payTaxAmount == null) {
            payTaxAmount = BigDecimal.ZERO;
        }

        barchart1.setShowLegend(false);
        barchart2.setShowLegend(false);

        barchart1.setShowTooltip(true);
        barchart2.setShowTooltip(true);

        barchart1.setLegendVertical(false);
        barchart2.setLegendVertical(false);

        barchart1.addTooltip("confine", Boolean.TRUE);
        barchart2.addTooltip("confine", Boolean.TRUE);

        //1. 左侧 图
        Axis categoryAxis = this.createCategoryAxis(barchart1, ResManager.loadKDString("左",
                "ReadyDudectSelectPlugin_25", "imc-rim-formplugin", new Object[0]), true);
        categoryAxis.setCategorys(
                new String[]{ResManager.loadKDString("预估当期销项税额",
                        "ReadyDudectSelectPlugin_26", "imc-rim-formplugin", new Object[0])}
        );

        Axis valueAxis = this.createValueAxis(barchart1, ResManager.loadKDString("左",
                "ReadyDudectSelectPlugin_25", "imc-rim-formplugin", new Object[0]), false);

        BarSeries barSeries = barchart1.createBarSeries(ResManager.loadKDString("预估当期销项税额",
                "ReadyDudectSelectPlugin_26", "imc-rim-formplugin", new Object[0]));
        barSeries.setItemColor("#9F69E2");
        barSeries.setAnimationDuration(2000);
        barSeries.setData(new Number[]{currentSaleTax, null});
        barSeries.setType(ChartType.bar);
        barSeries.setStack("total");
        barSeries.setBarWidth("48px");
        barSeries.setPropValue("emphasis", new HashMap<>().put("focus", "series"));


        //2. 右侧 图
        Axis categoryAxis2 = this.createCategoryAxis(barchart2, ResManager.loadKDString("右",
                "ReadyDudectSelectPlugin_27", "imc-rim-formplugin", new Object[0]), true);
        categoryAxis2.setCategorys(
                new String[]{ResManager.loadKDString("当期预抵扣进项税额",
                        "ReadyDudectSelectPlugin_28", "imc-rim-formplugin", new Object[0])}
        );

        Axis valueAxis2 = this.createValueAxis(barchart2, ResManager.loadKDString("右",
                "ReadyDudectSelectPlugin_27", "imc-rim-formplugin", new Object[0]), false);

        //上期留底税额
        BarSeries barSeries1 = barchart2.createBarSeries(ResManager.loadKDString("上期留底税额",
                "ReadyDudectSelectPlugin_29", "imc-rim-formplugin", new Object[0]));
        barSeries1.setItemColor("#6682F5");
        barSeries1.setAnimationDuration(2000);
        barSeries1.setData(new Number[]{leftTax});
        barSeries1.setType(ChartType.bar);
        barSeries1.setStack("total");
        Map<String, Object> emphasis = new HashMap<>(1);
        emphasis.put("focus", "series");
        barSeries1.setPropValue("emphasis", emphasis);
        barSeries1.setBarWidth("48px");


        //当期进项预抵扣
        BarSeries barSeries2 = barchart2.createBarSeries(ResManager.loadKDString("当期预抵扣进项税额",
                "ReadyDudectSelectPlugin_28", "imc-rim-formplugin", new Object[0]));
        barSeries2.setItemColor("#FFC53D");
        barSeries2.setAnimationDuration(2000);
        barSeries2.setData(new Number[]{inputTaxAmount});
        barSeries2.setType(ChartType.bar);
        barSeries2.setStack("total");
        barSeries2.setPropValue("emphasis", emphasis);
        barSeries2.setBarWidth("48px");

        //预估当期应纳税额
        BarSeries barSeries3 = barchart2.createBarSeries(ResManager.loadKDString("预估当期应纳税额",
                "ReadyDudectSelectPlugin_30", "imc-rim-formplugin", new Object[0]));
        barSeries3.setItemColor("#F57582");
        barSeries3.setAnimationDuration(2000);
        barSeries3.setData(new Number[]{payTaxAmount});
        barSeries3.setType(ChartType.bar);
        barSeries3.setStack("total");
        barSeries3.setPropValue("emphasis", emphasis);
        barSeries3.setBarWidth("48px");

        barchart1.addTooltip("trigger", "axis");
        barchart2.addTooltip("trigger", "axis");

        barchart1.addTooltip("axisPointer", new HashMap<>(1).put("type", "shadow"));
        barchart2.addTooltip("axisPointer", new HashMap<>(1).put("type", "shadow"));

        //赋值给文本框
        this.getModel().setValue("current_sale_tax", currentSaleTax);  //销项
        this.getModel().setValue("pay_tax_amount", payTaxAmount);      //应纳税额
        this.getModel().setValue("input_tax_amount", inputTaxAmount);  //当期进项
        this.getModel().setValue("left_tax", leftTax);                 //上期留底
        this.getView().updateView("barchartap1");
        this.getView().updateView("barchartap2");

        barchart1.refresh();
        barchart2.refresh();
    }


    /**
     * Builds a hidden category axis on the X or Y side of the chart.
     */
    private Axis createCategoryAxis(Chart chart, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.category);
        } else {
            axis = chart.createYAxis(name, AxisType.category);
        }
        axis.setPropValue("show", Boolean.FALSE);
        return axis;
    }

    /**
     * Builds a hidden value axis starting at 0.
     */
    private Axis createValueAxis(Chart chart, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.value);
        } else {
            axis = chart.createYAxis(name, AxisType.value);
        }
        axis.setPropValue("show", Boolean.FALSE);
        axis.setPropValue("min", 0);
        return axis;
    }

    /**
     * Display name per project id; any other id gives "".
     */
    protected String getProjectName(String project) {
        switch (project) {
            case PROJECT_1:
                return ResManager.loadKDString("已入账", "ReadyDudectSelectPlugin_31", "imc-rim-formplugin", new Object[0]);
            case PROJECT_2:
                return ResManager.loadKDString("已提报", "ReadyDudectSelectPlugin_32", "imc-rim-formplugin", new Object[0]);
            case PROJECT_3:
                return ResManager.loadKDString("已签收", "ReadyDudectSelectPlugin_33", "imc-rim-formplugin", new Object[0]);
            case PROJECT_4:
                return ResManager.loadKDString("可抵扣", "ReadyDudectSelectPlugin_34", "imc-rim-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * Id of the selected tax org, or null when the field is empty.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxOrgId = null;
        if (taxorg != null) {
            taxOrgId = taxorg.getLong("id");
        }
        return taxOrgId;
    }

    /**
     * Writes a grid's footer values under its type-suffixed keys; total_amount is written only for
     * codes 10, 9, 16 and 20, the same codes whose rows sum it.
     */
    private void setListSummaryData(String entryentity, String awsType, BigDecimal effectiveTaxAmount,
                                    BigDecimal invoiceAmount, BigDecimal totalTaxAmount, BigDecimal totalAmount) {

        Map<String, Object> map = new HashMap<>();
        map.put("effective_tax_amount" + awsType, effectiveTaxAmount);
        map.put("invoice_amount" + awsType, invoiceAmount);
        map.put("total_tax_amount" + awsType, totalTaxAmount);
        if (("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) || "20".equals(awsType))) {
            map.put("total_amount" + awsType, totalAmount);
        }
        ViewUtil.setSummaryData(this, entryentity, map);
    }

    /**
     * A click on a vouch_no field resolves the grid's type code and row, then opens the voucher
     * for that row's serial number with callback id openInvoice.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.contains(fieldName, "vouch_no")) {
            EntryGrid entryGrid = (EntryGrid) hyperLinkClickEvent.getSource();
            String entryKey = entryGrid.getEntryKey();
            String awsType = DeductEntityEnum.getCodeByName(entryKey);
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
            String serialNo = entryRowEntity.getString("serial_no" + awsType);
            OpenVoucherDetailService.openVoucherViewBySerialNo(this, serialNo, "openInvoice");
        }
    }
}
