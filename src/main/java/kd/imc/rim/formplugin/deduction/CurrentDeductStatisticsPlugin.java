/*
 * Shows the current-period deduction statistics for the taxpayer behind the selected org and tax
 * org, embeds a filtered invoice list, and lets the user query, create, cancel, confirm and export
 * the statistics table. Each of these calls goes through a DeductService chosen by the dkType
 * derived from the tax number. Toolbar operations pass a login check in beforeDoOperation and then
 * reach doOperate, either from afterDoOperation or from a close callback whose id starts with
 * "loginAfter"; create, cancel and confirm first ask the user and then run from confirmCallBack or
 * closedCallBack. For dkType "3" and "5" those three calls only submit a task: startProgress
 * caches it and starts the progress bar, and onProgress polls until the result is finished or
 * times out. The model fields tax_no, company_name, tjbb_status and updatetime carry state between
 * handlers, and outcomes are recorded through inserSelectLog.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * Of the three listener interfaces, only the progress listener does real work here: its ticks
 * drive onProgress, which polls asynchronous tasks.
 */
public class CurrentDeductStatisticsPlugin extends LicenseFormPlugin implements TabSelectListener, BeforeF7SelectListener, ProgresssListener {

    /**
     * Used only by onProgress, to log an exception thrown while polling a task result.
     */
    private static Log LOGGER = LogFactory.getLog(CurrentDeductStatisticsPlugin.class);

    /**
     * Entry entity with one row per invoice type; initView empties it, and
     * addCurrentStatisticsModel empties and refills it.
     */
    private static final String CURRENT_STATISTICSE_NTRYENTITY = "entryentity_cur";

    private static final String CURRENT_WIZARDAP = "wizardap";

    /**
     * Flex container that holds the embedded invoice list opened by showInvoiceLists.
     */
    private static final String KEY_DATA_FLEX = "flex_current_invoice";

    /**
     * Page-cache key that addCurrentStatisticsModel removes when invoice selection is not allowed
     * and the status is not "21".
     */
    private static final String BATCH_NO_CREATE_STATISTICS = "batch_no_create_statistics";

    /**
     * Page-cache key that cancelStatistics sets to the returned batch number; it is removed once a
     * later result allows invoice selection again.
     */
    private static final String BATCH_NO_CANCEL_STATISTICS = "batch_no_cancel_statistics";

    /**
     * Page-cache key cleared by updateInvoiceStatus whenever it updates invoice authenticate
     * flags.
     */
    private static final String BATCH_NO_CONFIRM_STATISTICS = "batch_no_confirm_statistics";


    /**
     * Model field holding the taxpayer number written by setCompanyInfo; every service call reads
     * the tax number back from here.
     */
    private static final String TAX_NO = "tax_no";

    /**
     * Model field holding the company name; exportData passes it into the exported sheet.
     */
    private static final String COMPANY_NAME = "company_name";


    /**
     * Progress bar control; once started, each tick calls onProgress.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * Page-cache key under which startProgress stores the JSON of the task being polled;
     * onProgress stops as soon as it is missing or unreadable.
     */
    private static final String KEY_LOADING_PARAM = "loading_param";

    /**
     * Each operation key below is used in several roles at once: button key for setVisible,
     * confirm-callback id, close-callback id and the operateType stored for polling. Changing one
     * value changes all of these routes.
     */
    public static final String QUERY_CURRENT_STATISTICS = "query_current_statistics";

    private static final String CANCE_STATISTICS = "cance_statistics";

    private static final String CONFIRM_STATISTICS = "confirm_statistics";

    private static final String CREATE_STATISTICS = "create_statistics";

    /**
     * Operation that refreshes selected invoices in the background; setCompanyInfo shows its
     * button only for dkType "5".
     */
    private static final String QUERY_LQ_INVOICES = "query_lq_invoices";


    /**
     * Registers the tab, toolbar, org F7 and progress-bar listeners; without the progress
     * listener, tasks started by startProgress would never be polled.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("toolbarap");
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap11");

        ProgressBar progressbar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Defaults org to the request's org and fills company info before initView, because
     * showInvoiceLists reads tax_no. With config unit_test_flag "1" the list opens at once;
     * otherwise a "queryInvoice" client callback fires after 100 ms and clientCallBack opens it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        initView();
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        if ("1".equals(unittestFlag)) {
            showInvoiceLists(getCurrentOrgId());
        } else {
            getView().addClientCallBack("queryInvoice", 100);
        }
    }

    /**
     * Resets the form to its empty state: create, cancel and confirm buttons hidden, wizard at
     * step 0 "process", blank period, status and update-time labels, updatetime cleared, and all
     * statistics rows removed. setStatisticsStatus("") also writes "" into tjbb_status. Taxpayer
     * number and name are left untouched.
     */
    private void initView() {
        getView().setVisible(Boolean.FALSE, CANCE_STATISTICS, CONFIRM_STATISTICS, CREATE_STATISTICS);
        setStep(CURRENT_WIZARDAP, 0, "process");
        Label labelCurPeriod = this.getView().getControl("label_cur_period");
        String labelCurPeriodValueTemp = ResManager.loadKDString("当前属期:%s", "CurrentDeductStatisticsPlugin_49", "imc-rim-formplugin");
        labelCurPeriod.setText(String.format(labelCurPeriodValueTemp, ""));
        setStatisticsStatus("");
        Label labelUpdateTime = this.getView().getControl("label_cur_updatetime");
        String labelUpdateTimeValueTemp = ResManager.loadKDString("统计表更新时间:%s", "CurrentDeductStatisticsPlugin_50", "imc-rim-formplugin");
        labelUpdateTime.setText(String.format(labelUpdateTimeValueTemp, ""));
        getModel().setValue("updatetime", null);
        getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
    }

    /**
     * Looks up name and tax number from the org and tax org ids. A missing map or empty values
     * fall back to "", so the labels still render, just with no value after the prefix.
     */
    private void setCompanyInfo() {
        Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(getCurrentOrgId(), getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        if (!CollectionUtils.isEmpty(companyInfo)) {
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }

        Label labeCurrentName = this.getView().getControl("label_cur_name");
        String labeCurrentNameValueTemp = ResManager.loadKDString("纳税人名称:%s", "CurrentDeductStatisticsPlugin_51", "imc-rim-formplugin");
        labeCurrentName.setText(String.format(labeCurrentNameValueTemp, companyName));

        Label labelCurrentTaxno = this.getView().getControl("label_cur_taxno");
        String labelCurrentTaxnoValueTemp = ResManager.loadKDString("纳税人识别号:%s", "CurrentDeductStatisticsPlugin_52", "imc-rim-formplugin");
        labelCurrentTaxno.setText(String.format(labelCurrentTaxnoValueTemp, taxNo));

        // dkType is derived from the tax number and decides which DeductService implementation is
        // used. getTaxPeriod runs before getSkssq is read below, and its return value is
        // discarded.
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod();
        }
        // The LQ refresh button is visible only when dkType is "5" and hidden for every other
        // type, including an empty tax number.
        if ("5".equals(dkType)) {
            this.getView().setVisible(Boolean.TRUE, QUERY_LQ_INVOICES);
        } else {
            this.getView().setVisible(Boolean.FALSE, QUERY_LQ_INVOICES);
        }
        Label labeCurrentTaxPeriod = this.getView().getControl("label_curr_tax_period");
        labeCurrentTaxPeriod.setText(DeductionConstant.getSkssq(taxNo));
        // Stored in the model so that later handlers, dialogs and callbacks reuse the same
        // taxpayer without repeating the lookup.
        getModel().setValue(TAX_NO, taxNo);
        getModel().setValue(COMPANY_NAME, companyName);
    }



    /**
     * Opens bos_list for rim_invoice, or for the mainformid custom parameter when one is present.
     * It forwards this page's custom params plus querytype "current_period", invoicetype 0 and an
     * org filter JSON, and also sets the QFilters below.
     */
    private void showInvoiceLists(Long orgId) {
        String taxNo = (String) getModel().getValue(TAX_NO);
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);
        Map<String, Object> customParams = new HashMap<>();
        customParams.putAll(parameter);
        customParams.put("querytype", "current_period");
        customParams.put("invoicetype", 0L);

        // The tax period defaults to the first day of the current month. A cached skssq, read as
        // yyyyMM, replaces it, and the result is used both in the JSON filter and in the
        // tax_period QFilter.
        String skssq = DeductionConstant.getSkssq(taxNo);
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }

        JSONObject orgFilter = new JSONObject();
        // The selected org is appended only when the child-org list is non-null, non-empty and
        // does not already contain it. An empty list stays empty, and the org is not added in that
        // case.
        List<Long> orgIdList = TenantUtils.queryChildOrgIdList(taxNo);
        if (orgIdList != null && !orgIdList.isEmpty() && orgId != null && !orgIdList.contains(orgId)) {
            orgIdList.add(orgId);
        }
        orgFilter.put("orgIds", orgIdList);

        // taxOrgIds is sent only when a tax org is selected; otherwise the key is absent from the
        // filter JSON.
        Long taxOrgId = this.getTaxOrgId();
        if (taxOrgId != null) {
            List<Long> taxIdList = Lists.newArrayList();
            taxIdList.add(taxOrgId);
            orgFilter.put("taxOrgIds", taxIdList);
        }
        orgFilter.put("tax_period", taxPeriod);

        customParams.put("filters", orgFilter);

        // The list shows only deduction-type invoices of this tenant with delete "1", the buyer
        // tax number, the tax period, deduction_purpose "1" or "2" and authenticate_flag "1" to
        // "3". All of these filters apply together.
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes()));

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxPeriod);


        // When show_uncheck is blank or "0", check_status is limited to "1" or "4". Any other
        // value, such as "1", drops that filter so unchecked invoices appear too.
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        if (!needShow) {
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }


        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "in", new String[]{"1", "2"});
        QFilter authenticateFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        filters.add(deductionPurposeFilter);
        filters.add(tenantFilter);
        filters.add(delFilter);
        filters.add(taxNoFilter);
        filters.add(authenticateFilter);
        filters.add(taxPeriodFilter);



        listFilterParameter.setQFilters(filters);
        String titleName = ResManager.loadKDString("当期抵扣勾选发票", "CurrentDeductStatisticsPlugin_53", "imc-rim-formplugin");
        showParameter.setCaption(titleName);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // closedCallBack closes this whole form when the embedded list returns "close" under this
        // action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_invoice"));
        showParameter.setListFilterParameter(listFilterParameter);
        // Opened inside the flex container instead of a separate window, so it refreshes in place
        // each time this method runs.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(showParameter);
    }

    /**
     * Only org and taxorg changes matter: the taxpayer is re-resolved, the view is reset and the
     * invoice list is reloaded through the same delayed client callback used on creation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            this.setCompanyInfo();
            this.initView();
            getView().addClientCallBack("queryInvoice", 100);
        }
    }

    /**
     * Only "queryInvoice" is acted on; it opens the invoice list for the currently selected org.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        String batchNo = null;
        if ("queryInvoice".equals(name)) {
            showInvoiceLists(getCurrentOrgId());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        tabSelectEvent.getTabKey();
    }

    /**
     * Routes dialog returns by action id. For CONFIRM_STATISTICS the rim_confirm_statistics modal
     * returns a secret, and an empty return means the user backed out, so nothing happens. The
     * fpdk_* ids re-run the matching action only when the dialog returns "success".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CONFIRM_STATISTICS.equals(actionId)) {
            Object confirmSecret = closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(confirmSecret)) {
                return;
            }
            confirmStatistics((String) confirmSecret);
        } else if ("fpdk_dkgx_dktjcx".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                queryCurrentStatistics();
            }
        } else if ("fpdk_scdktjbb".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {

                createStatistics();
            }
        } else if ("fpdk_qxdktjbb".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                cancelStatistics();
            }
        } else if ("fpdk_gxConfirm".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
            }
        } else if ("rim_invoice".equals(actionId)) {
            if ("close".equals(closedCallBackEvent.getReturnData())) {
                this.getView().close();
            }
        } else if (actionId != null && actionId.indexOf("loginAfter") == 0) {
            if (StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
                doOperate(actionId.replace("loginAfter", ""));
            }

        }
    }

    /**
     * Export is allowed only when tjbb_status is one of 02, 03, 04, 05, 24 or 25. It then queries
     * invoice details for the cached period and builds an Excel file from the current statistics
     * rows plus those details, opening the returned URL.
     */
    private void exportData() {
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        boolean isAllowExport = "02".equals(tjbbStatus) || "03".equals(tjbbStatus) || "04".equals(tjbbStatus)
                || "05".equals(tjbbStatus) || "24".equals(tjbbStatus) || "25".equals(tjbbStatus);
        if (!isAllowExport) {
            getView().showTipNotification(ResManager.loadKDString("暂无统计数据", "CurrentDeductStatisticsPlugin_55", "imc-rim-formplugin"));
            return;
        }

        String taxNo = (String) getModel().getValue(TAX_NO);
        String taxperiod = DeductionConstant.getSkssq(taxNo);

        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showTipNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"), 2000);
            return;
        }

        // The cached period is stored as yyyyMM but this query expects yyyy-MM, hence the parse
        // and reformat. The final true is passed on to queryHistoryStatistics.
        JSONObject queryJson = deductService.queryHistoryStatistics(taxNo, DateUtils.format(DateUtils.stringToDate(taxperiod, "yyyyMM"), "yyyy-MM"), true);
        if (queryJson != null && ResultContant.isSuccess(queryJson)) {
            // A successful query that returns an empty data array stops here with a tip, and no
            // file is built.
            if (CollectionUtils.isEmpty(queryJson.getJSONArray("data"))) {
                getView().showTipNotification(ResManager.loadKDString("未查询到已勾选发票明细", "CurrentDeductStatisticsPlugin_56", "imc-rim-formplugin"), 2000);
                return;
            }

            DynamicObjectCollection entryEntity = getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
            Date updateTime = (Date) getModel().getValue("updatetime");
            // Falls back to the request's org when no org is selected.
            Long orgId = getCurrentOrgId() == null ? RequestContext.get().getOrgId() : getCurrentOrgId();
            String companyName = (String) getModel().getValue(COMPANY_NAME);
            String title = ResManager.loadKDString("当期抵扣发票统计表", "CurrentDeductStatisticsPlugin_58", "imc-rim-formplugin");
            JSONObject result = DeductStatisticsService.exportData(entryEntity, queryJson, orgId, taxNo, companyName, updateTime, title, taxperiod);
            if (ResultContant.isSuccess(result)) {
                String urls = result.getString("data");
                // A success result with an empty URL is still reported as an export failure.
                if (StringUtils.isEmpty(urls)) {
                    getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。", "CurrentDeductStatisticsPlugin_59", "imc-rim-formplugin"), 5000);
                    return;
                }
                getView().openUrl(urls);
            } else {
                getView().showTipNotification(result.getString("description"), 5000);
            }
        } else {
            String description = queryJson != null ? queryJson.getString("description") : "";
            String msgTemp = ResManager.loadKDString("查询已勾选发票明细失败：%1$s", "CurrentDeductStatisticsPlugin_57", "imc-rim-formplugin");
            getView().showTipNotification(String.format(msgTemp, description), 2000);
        }
    }


    /**
     * The status comes from data.createTjbbStatus and defaults to "05" when data or the field is
     * missing. The confirm button is hidden, the wizard moves to step 2 "finish", and invoices are
     * flagged with authenticate flag "2".
     */
    private void handleConfirmStatistics(JSONObject result, String dkType) {
        JSONObject data = result.getJSONObject("data");
        String createTjbbStatus = "05";
        if (data != null && StringUtils.isNotEmpty(data.getString("createTjbbStatus"))) {
            createTjbbStatus = data.getString("createTjbbStatus");
        }
        setStatisticsStatus(createTjbbStatus);
        this.getView().setVisible(Boolean.FALSE, CONFIRM_STATISTICS);
        setStep(CURRENT_WIZARDAP, 2, "finish");

        updateInvoiceStatus("2", dkType, result);
    }

    /**
     * For dkType "3" and "5", invoices are updated only when the result reports isFinish "true";
     * for other types they are always updated. It sets the given flag, "2" after confirm and "1"
     * after cancel, on the taxpayer's invoices for the cached period, passing {"1","2"} as the
     * last argument.
     */
    private void updateInvoiceStatus(String authenticateFlag, String dkTpye, JSONObject result) {
        boolean update = true;
        if ("3".equals(dkTpye) || "5".equals(dkTpye)) {
            update = isFinish(result);
        }
        if (update) {
            String taxNo = (String) getModel().getValue(TAX_NO);
            this.getView().getPageCache().remove(BATCH_NO_CONFIRM_STATISTICS);
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo, DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"), new String[]{"1", "2"});
        }
    }


    /**
     * Only a Yes answer continues. The callback id equals the operation key passed in doOperate.
     * Confirm reached through this message box sends an empty secret, while the modal path in
     * closedCallBack sends the secret the user typed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if (CANCE_STATISTICS.equals(callBackId)) {
            cancelStatistics();
        } else if (CREATE_STATISTICS.equals(callBackId)) {
            createStatistics();
        } else if (CONFIRM_STATISTICS.equals(callBackId)) {
            confirmStatistics("");
        }
    }

    /**
     * Sends the secret as both password and confirmSecret, with sqbz "1". For dkType "3" and "5" a
     * successful call only submits a task and returns before logging, since asyncConfirm logs the
     * final outcome. Other types finish right away and are logged as operation "8" with status
     * "1".
     */
    private void confirmStatistics(String confirmSecret) {
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }
        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("password", confirmSecret);
        param.put("confirmSecret", confirmSecret);
        param.put("sqbz", "1");
        param.put("userId", RequestContext.get().getUserId());
        JSONObject createResult = deductService.confirmStatisticTable(param);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
            }
            String status = "1";
            if ("3".equals(dkType) || "5".equals(dkType)) {
                startProgress(CONFIRM_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("确认抵扣统计表成功", "CurrentDeductStatisticsPlugin_60", "imc-rim-formplugin"));
            handleConfirmStatistics(createResult, dkType);
            inserSelectLog(taskNo, batchNo, "8", status, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
        } else {
            String confirmStatisticsTemp = ResManager.loadKDString("确认抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin");
            // A failed or null result shows a tip, with an empty description when the result is
            // null.
            getView().showTipNotification(String.format(confirmStatisticsTemp, createResult != null ? createResult.getString("description") : ""));
        }
    }

    /**
     * Requests creation with tjbz "1". Asynchronous types hand over to startProgress. Other types
     * fill the form straight from the response and log operation "7" with status "1". When the
     * service returns null, nothing is shown.
     */
    private void createStatistics() {

        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }

        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("tjbz", "1");
        JSONObject createResult = deductService.createStatisticTable(param);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
            }
            String status = "1";
            if ("3".equals(dkType) || "5".equals(dkType)) {
                startProgress(CREATE_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("生成抵扣统计表成功", "CurrentDeductStatisticsPlugin_62", "imc-rim-formplugin"));
            addCurrentStatisticsModel(createResult);
            inserSelectLog(taskNo, batchNo, "7", status, StatisticsStatusEnum.UN_CREATE.getCode());
        } else if (null != createResult) {
            String tempGenerate = ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin");
            getView().showTipNotification(String.format(tempGenerate, createResult.getString("description")));
        }
    }

    /**
     * Sends tjbz "0" together with the current tjbb_status so the service knows which state is
     * being cancelled. The returned batch number is cached under BATCH_NO_CANCEL_STATISTICS.
     */
    private void cancelStatistics() {
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }

        String batchNo = "";
        String taskNo = "";

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("tjbz", "0");
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        param.put("tjbbStatus", tjbbStatus);
        JSONObject cancelResult = deductService.cancelStatisticTable(param);
        if (ResultContant.isSuccess(cancelResult)) {
            JSONObject data = cancelResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
                this.getView().getPageCache().put(BATCH_NO_CANCEL_STATISTICS, batchNo);
            }
            String status = "1";
            if ("3".equals(dkType) || "5".equals(dkType)) {
                status = "3";
                startProgress(CANCE_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计", "CurrentDeductStatisticsPlugin_64", "imc-rim-formplugin"));
            // When dkType is "5" or "6" and the table was CONFIRMED, only the confirmation is
            // undone: the status becomes CREATED_CONFIRM and the confirm button reappears. In
            // every other case the view is reset; for example, dkType "4" with CONFIRMED still
            // resets. The create button is shown either way.
            boolean flag = StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus);
            if (!("5".equals(dkType) || "6".equals(dkType)) || !flag) {
                initView();
            } else {
                setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                getView().setVisible(Boolean.TRUE, CONFIRM_STATISTICS);
            }
            getView().setVisible(Boolean.TRUE, CREATE_STATISTICS);
            updateInvoiceStatus("1", dkType, cancelResult);
            // Logged as operation "-7" with the status held before the cancel, since the model
            // value was read before the call.
            inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
        } else if (cancelResult != null) {
            String tempCancle = ResManager.loadKDString("撤销统计表失败:%1$s", "CurrentDeductStatisticsPlugin_65", "imc-rim-formplugin");
            getView().showTipNotification(String.format(tempCancle, cancelResult.getString("description")));
        }
    }

    /**
     * Puts the wizard back to step 0 before querying, so a failed query leaves the wizard at the
     * first step.
     */
    private void queryCurrentStatistics() {
        setStep(CURRENT_WIZARDAP, 0, "process");
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject queryJson = deductService.getStatisticTable(param);
        if (ResultContant.isSuccess(queryJson)) {
            addCurrentStatisticsModel(queryJson);
        } else if (queryJson != null) {
            String queryStatistics = ResManager.loadKDString("查询统计表失败:%1$s", "CurrentDeductStatisticsPlugin_48", "imc-rim-formplugin");
            getView().showTipNotification(String.format(queryStatistics, queryJson.getString("description")));
        }
    }

    /**
     * Expects a "data" object in the response. It fills labels, status, button visibility, wizard
     * step and rows from that object and caches skssq for later calls.
     */
    private void addCurrentStatisticsModel(JSONObject queryJson) {

        JSONObject data = queryJson.getJSONObject("data");
        Label labelCurrPeriod = this.getView().getControl("label_cur_period");
        String taxPeriod = data.getString("taxPeriod");
        String labelCurrPeriodValueTemp = ResManager.loadKDString("当前属期:%s", "CurrentDeductStatisticsPlugin_49", "imc-rim-formplugin");
        labelCurrPeriod.setText(String.format(labelCurrPeriodValueTemp, taxPeriod));
        // The top label always gets the period, even an empty one, while the tax-period label is
        // overwritten only by a non-empty value.
        if (StringUtils.isNotEmpty(taxPeriod)) {
            Label labeCurrentTaxPeriod = this.getView().getControl("label_curr_tax_period");
            labeCurrentTaxPeriod.setText(taxPeriod);
        }
        Label labelUpdateTime = this.getView().getControl("label_cur_updatetime");
        String updateTime = data.getString("updateTime");
        updateTime = Optional.ofNullable(updateTime).orElse("");
        String labelUpdateTimeValueTemp = ResManager.loadKDString("统计表更新时间:%s", "CurrentDeductStatisticsPlugin_50", "imc-rim-formplugin");
        labelUpdateTime.setText(String.format(labelUpdateTimeValueTemp, updateTime));
        // updateTime must use the yyyy-MM-dd HH:mm:ss pattern to be stored in the updatetime
        // field; an empty value clears it.
        if (StringUtils.isNotEmpty(updateTime)) {
            getModel().setValue("updatetime", DateUtils.stringToDate(updateTime, "yyyy-MM-dd HH:mm:ss"));
        } else {
            getModel().setValue("updatetime", null);
        }


        setStatisticsStatus(data.getString("createTjbbStatus"));

        // Caching skssq per tax number makes later getSkssq calls, used for logging, invoice
        // updates and the invoice list, use the period the service returned.
        String skssq = data.getString("skssq");
        if (StringUtils.isNotEmpty(skssq)) {
            String taxNo = (String) getModel().getValue(TAX_NO);
            DeductionConstant.cacheSkssq(taxNo, skssq);
        }


        Boolean show = Boolean.TRUE;
        Boolean hide = Boolean.FALSE;
        // Flags are compared with the string "true", so a missing flag counts as false. When
        // cancel is allowed, status "05" puts the wizard at step 2 "finish", and any other status
        // at step 1 "finish".
        if ("true".equals(data.getString("isAllowQxTj"))) {
            this.getView().setVisible(show, CANCE_STATISTICS);
            if ("05".equals(data.getString("createTjbbStatus"))) {
                setStep(CURRENT_WIZARDAP, 2, "finish");
            } else {
                setStep(CURRENT_WIZARDAP, 1, "finish");
            }
        } else {
            this.getView().setVisible(hide, CANCE_STATISTICS);
        }

        // Even when confirmation is allowed, if the last update falls in the tax period's own
        // month the status is overridden to "25" and the confirm button is hidden.
        if ("true".equals(data.getString("isAllowQrtj"))) {
            if (checkPreStatistic(taxPeriod, updateTime)) {
                this.setStatisticsStatus("25");
                this.getView().setVisible(hide, CONFIRM_STATISTICS);
            } else {
                this.getView().setVisible(show, CONFIRM_STATISTICS);
            }
        } else {
            this.getView().setVisible(hide, CONFIRM_STATISTICS);
        }
        // Checked last, so when invoice selection is allowed the wizard returns to step 0
        // "process" regardless of the step chosen above.
        if ("true".equals(data.getString("isAllowGxInvoice"))) {
            this.getView().setVisible(show, CREATE_STATISTICS);
            setStep(CURRENT_WIZARDAP, 0, "process");
            this.getView().getPageCache().remove(BATCH_NO_CANCEL_STATISTICS);
        } else {
            if (!"21".equals(data.getString("createTjbbStatus"))) {
                this.getView().getPageCache().remove(BATCH_NO_CREATE_STATISTICS);
            }
            this.getView().setVisible(hide, CREATE_STATISTICS);
        }

        // Row data is taken from tjxx, then from tjInfoArr, and only when both are empty from the
        // delimited tjInfo string.
        JSONArray statistics = data.getJSONArray("tjxx");
        if (CollectionUtils.isEmpty(statistics)) {
            statistics = data.getJSONArray("tjInfoArr");
        }


        getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
        if (!CollectionUtils.isEmpty(statistics)) {
            for (int i = 0; i < statistics.size(); i++) {
                JSONObject item = statistics.getJSONObject(i);
                // Entries with invoice type "99" get no row.
                if ("99".equals(item.getString("invoiceType"))) {
                    continue;
                }
                int row = getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                getModel().setValue("c_deduct_invoice_type", item.getString("invoiceType"), row);
                getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                // Amount and tax values go through BigDecimalUtil.transDecimal, while counts are
                // stored as returned.
                getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")), row);
                getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")), row);
                getModel().setValue("c_undeduct_num", item.get("unDeductibleNum"), row);
                getModel().setValue("c_undeduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("unDeductibleAmount")), row);
                getModel().setValue("c_undeducteffectiveamount", BigDecimalUtil.transDecimal(item.get("unDeductibleTax")), row);
            }
        } else if (StringUtils.isNotEmpty(data.getString("tjInfo"))) {
            // tjInfo holds rows separated by ";" with cells separated by "=". Cell 0 is a type
            // code that HolytaxInvoiceTypeEnum must map, or the row is skipped. Cells 1 to 6 fill
            // count, amount and tax for deductible and then non-deductible invoices. For example,
            // "T=3=100=13" has size 4, so only count 3, amount 100 and tax 13 are set.
            String[] rows = data.getString("tjInfo").split(";");
            for (String row : rows) {
                String[] cells = row.split("=");
                int size = cells.length;
                if ("99".equals(cells[0])) {
                    continue;
                }
                String invoiceTpye = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(cells[0]);
                if (StringUtils.isEmpty(invoiceTpye)) {
                    continue;
                }
                int index = getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                getModel().setValue("c_deduct_invoice_type", invoiceTpye, index);
                if (size > 1) {
                    getModel().setValue("c_deduct_num", cells[1], index);
                }
                if (size > 2) {
                    getModel().setValue("c_deduct_invoice_amount", cells[2], index);
                }
                if (size > 3) {
                    getModel().setValue("c_deducteffectiveamount", cells[3], index);
                }
                if (size > 4) {
                    getModel().setValue("c_undeduct_num", cells[4], index);
                }
                if (size > 5) {
                    getModel().setValue("c_undeduct_invoice_amount", cells[5], index);
                }
                if (size > 6) {
                    getModel().setValue("c_undeducteffectiveamount", cells[6], index);
                }
            }
        } else {
            // When no statistics arrive in any of the three forms, the wizard stays at step 0.
            setStep(CURRENT_WIZARDAP, 0, "process");
        }
    }

    /**
     * True only when both values are non-empty and the update time, parsed with DateUtils' default
     * pattern, formats to the same yyyyMM as taxPeriod, meaning it falls inside the tax period's
     * month.
     */
    private boolean checkPreStatistic(String taxPeriod, String updateTime) {
        if (StringUtils.isEmpty(taxPeriod) || StringUtils.isEmpty(updateTime)) {
            return false;
        }
        Date updateDate = DateUtils.stringToDate(updateTime);
        return StringUtils.equals(taxPeriod, DateUtils.format(updateDate, "yyyyMM"));
    }

    /**
     * Sets the wizard's current step index, starting at 0, and its status string, such as
     * "process" or "finish".
     */
    private void setStep(String key, int step, String status) {
        Wizard wizard = (Wizard) this.getControl(key);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", Integer.valueOf(step));
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Id of the selected org, or null when none is selected.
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
     * Id of the selected tax org, or null when none is selected.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    /**
     * An empty code gives an empty status name. The raw code is also stored in tjbb_status, which
     * exportData, the cancel paths and the poll handlers read back.
     */
    private void setStatisticsStatus(String status) {
        String statusName = "";
        if (StringUtils.isNotEmpty(status)) {
            statusName = StatisticsStatusEnum.getNameByCode(status);
        }

        Label labelStatus = (Label) this.getView().getControl("label_statistics_status");
        String tempStatus = ResManager.loadKDString("统计表状态:%s", "CurrentDeductStatisticsPlugin_66", "imc-rim-formplugin");
        labelStatus.setText(String.format(tempStatus, statusName));
        getModel().setValue("tjbb_status", status);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }


    /**
     * The org falls back to the tax org when no org is selected, and the period comes from the
     * skssq cache. Operation types used in this form are "7" for create, "8" for confirm and "-7"
     * for cancel. Handle status is "1" on success, "2" on failure and "3" when polling timed out.
     */
    private void inserSelectLog(String taskNo, String batchNo, String operateType, String handleStatus, String statisticsStatus) {
        String taxNo = (String) getModel().getValue(TAX_NO);
        Long orgId = getCurrentOrgId() != null ? getCurrentOrgId() : getTaxOrgId();
        DeductStatisticsService.inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, DeductionConstant.getSkssq(taxNo),
                handleStatus, "0", null, "1", null, statisticsStatus);
    }



    /**
     * Only query, cancel, create and confirm require a tax-service login; export and the LQ
     * refresh skip this check. When login fails the operation is cancelled. An error is shown
     * unless both the code and description equal NEED_LOGIN.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operationKey = oprate.getOperateKey();
        if (!QUERY_CURRENT_STATISTICS.equals(operationKey) && !CANCE_STATISTICS.equals(operationKey) && !CREATE_STATISTICS.equals(operationKey) && !CONFIRM_STATISTICS.equals(operationKey)) {
            return;
        }

        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
        JSONObject loginResult = service.login(taxNo, operationKey, this);
        if (!ResultContant.isSuccess(loginResult)) {
            if (ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) &&
                    ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
            } else {
                this.getView().showErrorNotification(loginResult.getString("description"));
            }
            args.setCancel(true);
        }
    }

    /**
     * Every operation key is passed to doOperate; keys it does not recognise reach the empty
     * default branch.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * Needs at least one of org and tax org. Query runs directly. Cancel and create open a Yes/No
     * box whose callback id is the operation key, and confirmCallBack continues from there.
     */
    private void doOperate(String operateKey) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
            getView().showErrorNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "CurrentDeductStatisticsPlugin_67", "imc-rim-formplugin"));
            return;
        }

        String taxNo = (String) getModel().getValue(TAX_NO);

        switch (operateKey) {
            case QUERY_CURRENT_STATISTICS:
                queryCurrentStatistics();
                break;
            case CANCE_STATISTICS:
                this.getView().showConfirm(ResManager.loadKDString("确定要撤销统计表吗?", "CurrentDeductStatisticsPlugin_68", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CANCE_STATISTICS), null);
                break;
            case CREATE_STATISTICS:
                this.getView().showConfirm(ResManager.loadKDString("确定要申请生成统计表吗?", "CurrentDeductStatisticsPlugin_69", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CREATE_STATISTICS), null);
                break;
            case CONFIRM_STATISTICS:
                // For dkType "5", "4" and "6", confirming is a simple Yes/No. Any other type opens
                // the rim_confirm_statistics modal with dkType, and its returned secret arrives in
                // closedCallBack.
                String dkType = DeductionConstant.getDkType(taxNo);
                if ("5".equals(dkType) || "4".equals(dkType) || "6".equals(dkType)) {
                    this.getView().showConfirm(ResManager.loadKDString("确定要确认签名吗?", "CurrentDeductStatisticsPlugin_70", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_STATISTICS), null);
                    break;
                }
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("dkType", dkType);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_confirm_statistics");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, CONFIRM_STATISTICS);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case "export":
                // The finally block hides the loading mask even when exportData returns early or
                // throws.
                try {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("数据导出中", "CurrentDeductStatisticsPlugin_71", "imc-rim-formplugin")));
                    exportData();
                } finally {
                    getView().hideLoading();
                }
                break;

            case QUERY_LQ_INVOICES:
                // The org is resolved before the lambda and the work runs on a pool thread that
                // carries the request context. The success notice appears at once, before the
                // update has finished.
                Long lqOrgId = getCurrentOrgId() != null ? getCurrentOrgId() : getTaxOrgId();
                ThreadPools.executeOnceIncludeRequestContext("AsyncCurrentDeductStatisticsRun", () -> {
                    DeductStatisticsService.updateLqSelected(lqOrgId, taxNo);
                });
                getView().showSuccessNotification(ResManager.loadKDString("已勾选发票更新中,请稍后刷新勾选统计清单", "CurrentDeductStatisticsPlugin_72", "imc-rim-formplugin"));
                break;

            default:

        }
    }

    /**
     * True only for a successful result whose data has isFinish equal to the string "true".
     */
    private boolean isFinish(JSONObject result) {
        return ResultContant.isSuccess(result) && result.getJSONObject("data") != null && "true".equals(result.getJSONObject("data").getString("isFinish"));
    }

    /**
     * Saves operation, dkType, taxNo, taskNo, batchNo and the start time in milliseconds as JSON
     * in the page cache, because each progress tick is a separate call that must rebuild the task
     * from the cache. The start time is what isTimeout measures against.
     */
    private void startProgress(String operateType, String dkType, String taxNo, String taskNo, String batchNo) {
        JSONObject param = new JSONObject();
        param.put("operateType", operateType);
        param.put("dkType", dkType);
        param.put("taxNo", taxNo);
        param.put("taskNo", taskNo);
        param.put("batchNo", batchNo);
        param.put("millis", Long.valueOf(System.currentTimeMillis()));
        this.getPageCache().put(KEY_LOADING_PARAM, SerializationUtils.toJsonString(param));

        ProgressBar progressbar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
        progressbar.start();

        this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中", "CurrentDeductStatisticsPlugin_73", "imc-rim-formplugin")), 0, false);
    }

    /**
     * Stops the progress bar and hides the loading mask opened by startProgress.
     */
    private void stop() {
        ProgressBar progressbar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
        progressbar.stop();
        this.getView().hideLoading(false);
    }

    /**
     * Each tick reloads the cached task and sends it to the matching poll method. A return of
     * false means not finished yet, so polling continues; true means finished, failed or timed
     * out, so the bar stops. Any exception is logged, stops polling and shows an error.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {

        boolean endFlag = false;
        String paramStr = this.getPageCache().get(KEY_LOADING_PARAM);

        if (StringUtils.isEmpty(paramStr)) {
            stop();
            return;
        }
        JSONObject param = JSONObject.parseObject(paramStr);
        if (param == null) {
            stop();
            return;
        }
        String operateType = param.getString("operateType");

        if (StringUtils.isEmpty(operateType)) {
            stop();
            return;
        }

        try {
            switch (operateType) {
                case CREATE_STATISTICS:
                    endFlag = asyncCreate(param);
                    break;
                case CANCE_STATISTICS:
                    endFlag = asyncCancel(param);
                    break;
                case CONFIRM_STATISTICS:
                    endFlag = asyncConfirm(param);
                    break;
                default:
                    endFlag = true;
                    break;
            }

            if (endFlag) {
                stop();
            }
        } catch (Exception e) {
            LOGGER.error("获取结果异常" + param.getString("taxNo") + operateType, e);
            stop();
            getView().showErrorNotification(ResManager.loadKDString("获取结果异常", "CurrentDeductStatisticsPlugin_74", "imc-rim-formplugin"));
        }


    }

    /**
     * Polls the confirm task. tjbb_status is read before handleConfirmStatistics changes it, so
     * the log records the earlier status. A failure that carries data.message is shown in a
     * message box and returns without writing a log entry.
     */
    private boolean asyncConfirm(JSONObject param) {
        if (param == null) {
            return true;
        }

        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        JSONObject result = deductService.queryConfirmStatisticTable(param);
        if (ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                // Still running: once the configured timeout has passed, the task is logged with
                // status "3" and polling ends; otherwise false keeps it going.
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "8", status, tjbbStatus);
                    getView().showTipNotification(ResManager.loadKDString("确认抵扣统计表申请成功，查询异步处理结果超时，请稍后到\'进项抵扣-勾选认证日志\'列表查看处理结果", "CurrentDeductStatisticsPlugin_77", "imc-rim-formplugin"));
                    return true;
                }

                return false;
            }
            handleConfirmStatistics(result, dkType);
            getView().showSuccessNotification(ResManager.loadKDString("确认抵扣统计表成功", "CurrentDeductStatisticsPlugin_60", "imc-rim-formplugin"));
        } else {
            if (result != null) {
                String subMsg = getSubMsg(result);
                if (StringUtils.isNotEmpty(subMsg)) {
                    String confirmTempFailed = ResManager.loadKDString("确认抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin");
                    getView().showMessage(String.format(confirmTempFailed, result.getString("description")), subMsg, MessageTypes.Default);
                    return true;
                }
            }
            status = "2";
            String confirmTempFailed = ResManager.loadKDString("确认抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin");
            getView().showTipNotification(String.format(confirmTempFailed, result != null ? result.getString("description") : ""));
        }

        inserSelectLog(taskNo, batchNo, "8", status, tjbbStatus);
        return true;
    }

    /**
     * Polls the cancel task with tjbz "0". A dkType "5" table that was CONFIRMED is checked
     * through the confirm query; every other case uses the ordinary statistics query.
     */
    private boolean asyncCancel(JSONObject param) {
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        param.put("tjbz", "0");
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        JSONObject result;
        if ("5".equals(dkType) && StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            result = deductService.queryConfirmStatisticTable(param);
        } else {
            result = deductService.queryStatisticTable(param);
        }

        if (ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
                    getView().showTipNotification(ResManager.loadKDString("撤销抵扣统计表申请成功，查询异步处理结果超时，请稍后到\'进项抵扣-勾选认证日志\'列表查看处理结果", "CurrentDeductStatisticsPlugin_76", "imc-rim-formplugin"));
                    return true;
                }
                return false;
            }
            // Same branching as the direct cancel path: dkType "5" or "6" with CONFIRMED reverts
            // to CREATED_CONFIRM, and anything else resets the view and shows the create button.
            boolean flag = StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus);
            if (!("5".equals(dkType) || "6".equals(dkType)) || !flag) {
                initView();
                getView().setVisible(Boolean.TRUE, CREATE_STATISTICS);
                getView().showSuccessNotification(ResManager.loadKDString("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计", "CurrentDeductStatisticsPlugin_64", "imc-rim-formplugin"));
            } else {
                setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                getView().setVisible(Boolean.TRUE, CONFIRM_STATISTICS);
                getView().showSuccessNotification(ResManager.loadKDString("抵扣统计表撤销确认签名成功", "CurrentDeductStatisticsPlugin_78", "imc-rim-formplugin"));
            }

            updateInvoiceStatus("1", dkType, result);
        } else {
            status = "2";
            String tempCancle = ResManager.loadKDString("撤销统计表失败:%1$s", "CurrentDeductStatisticsPlugin_65", "imc-rim-formplugin");
            getView().showTipNotification(String.format(tempCancle, result != null ? result.getString("description") : ""));
        }
        inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
        return true;
    }


    /**
     * Polls the create task with tjbz "1". Failures that carry data.message return without a log
     * entry, as in asyncConfirm.
     */
    private boolean asyncCreate(JSONObject param) {
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }

        String status = "1";
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        param.put("tjbz", "1");
        JSONObject result = deductService.queryStatisticTable(param);
        if ((result != null) && ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "7", status, tjbbStatus);
                    getView().showTipNotification(ResManager.loadKDString("生成抵扣统计表申请成功，查询异步处理结果超时，请稍后到\'进项抵扣-勾选认证日志\'列表查看处理结果", "CurrentDeductStatisticsPlugin_75", "imc-rim-formplugin"));
                    return true;
                }
                return false;
            }
            // For dkType "5", rows are computed locally for the cached period and put into
            // data.tjxx. addCurrentStatisticsModel reads tjxx first, so these rows replace any
            // tjInfoArr or tjInfo in the response. This happens only when data exists and the
            // period is non-empty.
            if ("5".equals(dkType)) {
                JSONObject data = result.getJSONObject("data");
                String taxNo = param.getString("taxNo");
                String taxPeriod = DeductionConstant.getSkssq(taxNo);
                if (data != null && StringUtils.isNotEmpty(taxPeriod)) {
                    JSONArray tjxx = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
                    data.put("tjxx", tjxx);
                }
            }
            addCurrentStatisticsModel(result);
            getView().showSuccessNotification(ResManager.loadKDString("生成抵扣统计表成功", "CurrentDeductStatisticsPlugin_62", "imc-rim-formplugin"));
        } else {
            if (result != null) {
                String subMsg = getSubMsg(result);
                if (StringUtils.isNotEmpty(subMsg)) {
                    String confirmTempFailed = ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin");
                    getView().showMessage(String.format(confirmTempFailed, result.getString("description")), subMsg, MessageTypes.Default);
                    return true;
                }
            }
            status = "2";
            String tempGenerate = ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin");
            getView().showTipNotification(String.format(tempGenerate, result != null ? result.getString("description") : ""));
        }

        inserSelectLog(taskNo, batchNo, "7", status, tjbbStatus);
        return true;
    }



    /**
     * Returns data.message, or null when the result or its data is missing.
     */
    private String getSubMsg(JSONObject result) {
        if (result == null || result.get("data") == null) {
            return null;
        }
        return result.getJSONObject("data").getString("message");
    }

    /**
     * A missing or non-positive start time never times out. The limit comes from config
     * current_async_timeout in seconds, and both its default and any non-positive value become
     * 120. Example: a task started at time t with a 120-second limit times out on the first poll
     * after t plus 120 seconds.
     */
    private boolean isTimeout(Long millis) {
        if (millis == null || millis <= 0) {
            return false;
        }
        Date start = new Date(millis);
        int timeout = InvoiceDownloadConstant.getPageSizeFromConfig(120, "current_async_timeout");
        if (timeout <= 0) {
            timeout = 120;
        }
        start = DateUtils.addSecond(start, timeout);

        return new Date().compareTo(start) > 0;
    }

}
