/*
 * Drives a three-step wizard for the current-period drawback statistics table: it resolves the
 * taxpayer from the selected org or tax org, embeds a filtered list of this month's invoices, and
 * lets the user query and then confirm the statistics through a DeductService. Changing org or
 * taxorg resets the view and schedules a client callback that reloads the embedded list. Query and
 * confirm operations must first pass a login check in beforeDoOperation; afterDoOperation then
 * routes them, and confirmation completes only after the user answers Yes in the dialog handled by
 * confirmCallBack. The tax number and company name are kept in model fields, so later steps read
 * them back instead of looking them up again.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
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
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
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
import kd.imc.rim.common.utils.UUID;

/**
 * 退免税抵扣
 */
public class DrawbackStatisticsPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {
    private static Log LOGGER = LogFactory.getLog(DrawbackStatisticsPlugin.class);
    /**
     * Entry entity holding one row per statistics line; initView clears it and
     * addCurrentStatisticsModel refills it on each successful query.
     */
    private static final String CURRENT_STATISTICSE_NTRYENTITY = "entryentity_cur";
    /**
     * Wizard control whose step is moved by setStep: 0 "process" before a query, 1 "finish" after
     * a query, 2 "finish" after confirmation.
     */
    private static final String CURRENT_WIZARDAP = "wizardap";
    /**
     * Container key where showInvoiceLists embeds the invoice list.
     */
    private static final String KEY_DATA_FLEX = "flex_current_invoice";
    private static final String BATCH_NO_CREATE_STATISTICS = "batch_no_create_statistics";
    private static final String BATCH_NO_CANCEL_STATISTICS = "batch_no_cancel_statistics";
    private static final String BATCH_NO_CONFIRM_STATISTICS = "batch_no_confirm_statistics";
    /**
     * 纳税人识别号
     */
    private static final String TAX_NO = "tax_no";
    /**
     * Model field filled by setCompanyInfo alongside TAX_NO.
     */
    private static final String COMPANY_NAME = "company_name";
    /**
     * Query operation key; like CONFIRM_STATISTICS it is gated by the login check in
     * beforeDoOperation.
     */
    public static final String QUERY_CURRENT_STATISTICS = "query_current_statistics";
    /**
     * One key with three uses: the confirm operation key, the key of the control shown or hidden
     * with setVisible, and the callback id of the Yes/No dialog.
     */
    private static final String CONFIRM_STATISTICS = "confirm_statistics";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        BasedataEdit base = this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        addItemClickListeners("advcontoolbarap11");
    }

    public void initialize() {
        super.initialize();
    }

    /**
     * The org is defaulted to the request's org before setCompanyInfo, so the taxpayer lookup has
     * an org to work from. With config unit_test_flag equal to "1" the list is shown at once;
     * otherwise it is deferred through the "queryInvoice" client callback, which clientCallBack
     * turns into showInvoiceLists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        initView();
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        if("1".equals(unittestFlag)){
            showInvoiceLists(getCurrentOrgId());
        }else{
            getView().addClientCallBack("queryInvoice", 100);
        }
    }

    /**
     * Puts the view back in its pre-query state: confirm control hidden, wizard at step 0, both
     * period labels set to the current month as yyyyMM, status blank and no statistics rows.
     */
    private void initView() {
        this.getView().setVisible(Boolean.FALSE, CONFIRM_STATISTICS);
        //设置当前为第一步
        setStep(CURRENT_WIZARDAP, 0, "process");
        Label labelCurPeriod = (Label) this.getView().getControl("label_cur_period");
        String taxPeriod = DateUtils.format(new Date(), "yyyyMM");
        labelCurPeriod.setText(String.format(ResManager.loadKDString("当前属期:%s",
                "DrawbackStatisticsPlugin_25", "imc-rim-formplugin"), taxPeriod));
        Label labeCurrentTaxPeriod = (Label) this.getView().getControl("label_curr_tax_period");
        labeCurrentTaxPeriod.setText(taxPeriod);
        setStatisticsStatus("");
        // Clearing rows here keeps lines from a previous org's query from staying on screen after
        // the org changes.
        this.getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
    }

    /**
     * Reads the name and tax number for the current org and tax org; a missing map, a missing key
     * or an empty value each becomes "", so the labels never print null.
     */
    private void setCompanyInfo() {
        Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(
                getCurrentOrgId(), getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        if (!CollectionUtils.isEmpty(companyInfo)) {
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }
        Label labeCurrentName = (Label) this.getView().getControl("label_cur_name");
        labeCurrentName.setText(String.format(ResManager.loadKDString("纳税人名称:%s", "DrawbackStatisticsPlugin_26",
                        "imc-rim-formplugin"),
                companyName));
        Label labelCurrentTaxno = (Label) this.getView().getControl("label_cur_taxno");
        labelCurrentTaxno.setText(String.format(ResManager.loadKDString("纳税人识别号:%s", "DrawbackStatisticsPlugin_27",
                "imc-rim-formplugin"), taxNo));
        // Later steps (showInvoiceLists, beforeDoOperation, queryCurrentStatistics,
        // confirmCallBack, inserSelectLog) all read the tax number back from this field.
        getModel().setValue(TAX_NO, taxNo);
        getModel().setValue(COMPANY_NAME, companyName);
    }

    /**
     * Embeds a bos_list view of invoices for the current taxpayer. The bill form defaults to
     * rim_invoice unless the form was opened with a non-blank "mainformid" custom param. The list
     * receives a copy of this form's custom params plus querytype, invoicetype 0 and a "filters"
     * object whose org and tax_org are added only when non-null and whose tax_period is the first
     * day of the current month.
     */
    private void showInvoiceLists(Long orgId) {
        String taxNo = (String) getModel().getValue(TAX_NO);
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> parameter = getView().getFormShowParameter().getCustomParams();
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        if(StringUtils.isNotBlank(mainFormId)){
            formId = mainFormId.toString();
        }

        showParameter.setBillFormId(formId);
        Map<String, Object> customParams = new HashMap<>();
        customParams.putAll(parameter);
        customParams.put("querytype", "drawback_period");
        customParams.put("invoicetype", 0L);
        String skssq = DeductionConstant.getSkssq(taxNo);
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        JSONObject orgFilter = new JSONObject();
        if (orgId != null) {
            orgFilter.put("org", orgId);
        }
        Long taxOrgId = getTaxOrgId();
        if(taxOrgId != null){
            orgFilter.put("tax_org", taxOrgId);
        }
        orgFilter.put("tax_period", taxPeriod);
        customParams.put("filters", orgFilter);
        //过滤后台加载的数据
        List<QFilter> filters=new ArrayList<>(5);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDrawbackTypes());
        QFilter tenantFilter= new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "=", "3");
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        QFilter authenticateFilter = new QFilter("authenticate_flag", "in", new String[]{"1","2","3"});
        filters.add(invoiceTypeFilter);
        filters.add(tenantFilter);
        filters.add(delFilter);
        filters.add(checkFilter);
        filters.add(taxNoFilter);
        filters.add(authenticateFilter);
        filters.add(taxPeriodFilter);
        filters.add(deductionPurposeFilter);
        listFilterParameter.setQFilters(filters);

        //设置标题
        showParameter.setCaption(ResManager.loadKDString("当期退税勾选发票", "DrawbackStatisticsPlugin_28",
                "imc-rim-formplugin"));
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // Action id "rim_invoice" is matched in closedCallBack, where a "close" return value also
        // closes this form.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_invoice"));
        showParameter.setListFilterParameter(listFilterParameter);
        // InContainer with the flex target renders the list inside this form rather than as a
        // separate page.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(showParameter);
    }

    /**
     * Only org and taxorg react. Company info is refreshed first because the list reads TAX_NO,
     * then the view is reset and the list reload is deferred through the client callback.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if("org".equals(fieldKey) || "taxorg".equals(fieldKey)){
            setCompanyInfo();
            initView();
            getView().addClientCallBack("queryInvoice", 100);
        }
    }

    /**
     * Only the "queryInvoice" callback does anything; it reloads the embedded list for the org
     * currently in the model.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        String batchNo = null;
        if ("queryInvoice".equals(name)) {
            showInvoiceLists(getCurrentOrgId());
        }
    }

    /**
     * Acts only for the CONFIRM_STATISTICS dialog when the user chose Yes; No or any other dialog
     * leaves everything unchanged. The request carries the tax number, a batch number built from
     * it and the current user id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRM_STATISTICS.equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String taxNo = (String) getModel().getValue(TAX_NO);
            String dkType = getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,
                    getCurrentOrgId(), this);
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("batchNo", batchNo);
            param.put("userId", RequestContext.get().getUserId());
            JSONObject createResult = deductService.drawbackStatisticConfirm(param);
            // On success the same batch number is logged with operate type "10", so the log entry
            // matches the confirm request. The authenticate flag update uses the period from
            // getSkssq parsed as yyyyMM. Hiding the confirm control and setting status CONFIRMED
            // stops another confirmation from this view.
            if (ResultContant.isSuccess(createResult)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认退税统计表成功",
                        "DrawbackStatisticsPlugin_29", "imc-rim-formplugin"));
                setStep(CURRENT_WIZARDAP, 2, "finish");
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                deductInvoiceOperateService.updateAuthenticateFlag("2",
                        taxNo, DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"),
                        new String[]{"3"});
                inserSelectLog(batchNo, "10");
                this.getView().setVisible(Boolean.FALSE, CONFIRM_STATISTICS);
                setStatisticsStatus(StatisticsStatusEnum.CONFIRMED.getCode());
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("确认退税统计表失败:%1$s",
                                "DrawbackStatisticsPlugin_24", "imc-rim-formplugin"),
                        createResult != null ? createResult.getString("description") : ""));
            }
        }
    }

    /**
     * Applies only to the query and confirm operations: it logs in for the model's tax number, and
     * any failure cancels the operation. A NEED_LOGIN error code cancels without an error
     * notification; other failures show the service's description.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operationKey = oprate.getOperateKey();
        if(QUERY_CURRENT_STATISTICS.equals(operationKey)
                || CONFIRM_STATISTICS.equals(operationKey)){
            String taxNo = (String) getModel().getValue(TAX_NO);
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
            JSONObject loginResult = service.login(taxNo, operationKey, this);
            if(!ResultContant.isSuccess(loginResult)){
                if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
                    getView().showErrorNotification(loginResult.getString("description"));
                }
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * The wizard goes back to step 0 first, so a failed query never leaves the earlier "finish"
     * state on screen. A null service stops with a configuration message.
     */
    private void queryCurrentStatistics() {
        setStep(CURRENT_WIZARDAP, 0, "process");
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误",
                    "DrawbackStatisticsPlugin_30", "imc-rim-formplugin"));
            return;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject queryJson = deductService.getDrawbackStatisticTable(param);
        if (ResultContant.isSuccess(queryJson)) {
            //添加明细
            addCurrentStatisticsModel(queryJson);
        } else {
            // Error code "10068" shows the service description as it is; other failures get the
            // "query failed" prefix, and a null result shows nothing.
            if(queryJson != null){
                if("10068".equals(queryJson.getString("errcode"))){
                    this.getView().showTipNotification(queryJson.getString("description"));
                    return;
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查询统计表失败:%1$s",
                                "DrawbackStatisticsPlugin_31", "imc-rim-formplugin"),
                        queryJson.getString("description")));
            }
        }
    }

    /**
     * The period label takes data.taxPeriod, falls back to data.skssq when that is empty, and
     * shows "" when both are absent. Marking status CREATED_CONFIRM, showing the confirm control
     * and moving to step 1 is what opens the confirm step.
     */
    private void addCurrentStatisticsModel(JSONObject queryJson) {
        JSONObject data = queryJson.getJSONObject("data");
        Label labelCurrPeriod = (Label) this.getView().getControl("label_cur_period");
        String taxPeriod = data.getString("taxPeriod");
        if(StringUtils.isEmpty(taxPeriod)){
            taxPeriod = data.getString("skssq");
        }
        taxPeriod = Optional.ofNullable(taxPeriod).orElse("");
        labelCurrPeriod.setText(String.format(ResManager.loadKDString("当前属期:%s",
                "DrawbackStatisticsPlugin_25", "imc-rim-formplugin"), taxPeriod));
        this.setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
        String skssq = data.getString("skssq");
        Boolean show = Boolean.TRUE;
        Boolean hide = Boolean.FALSE;
        this.getView().setVisible(show, CONFIRM_STATISTICS);
        setStep(CURRENT_WIZARDAP, 1, "finish");
        // Rows are rebuilt from scratch: a zzszp row typed "4" and an hgjks row typed "21" when
        // those strings are non-empty, then one row per tjInfoArr element whose invoiceType is not
        // "99".
        this.getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
        String zzszp = data.getString("zzszp");
        String hgjks = data.getString("hgjks");
        if(StringUtils.isNotEmpty(zzszp)){
            addStatisticsData("4", zzszp);
        }
        if(StringUtils.isNotEmpty(hgjks)){
            addStatisticsData("21", hgjks);
        }
        JSONArray tjInfoArr = data.getJSONArray("tjInfoArr");
        if(!CollectionUtils.isEmpty(tjInfoArr)){
            for(int i = 0; i < tjInfoArr.size(); i++){
                JSONObject statistic = tjInfoArr.getJSONObject(i);
                String invoiceType = statistic.getString("invoiceType");
                if(!"99".equals(invoiceType)){
                    int row = this.getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                    this.getModel().setValue("c_deduct_invoice_type", invoiceType, row);
                    this.getModel().setValue("c_deduct_num", statistic.getString("deductibleNum"), row);
                    // Amount and tax go through BigDecimalUtil.transDecimal, while the count is
                    // stored as the raw string.
                    this.getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(statistic.get("deductibleAmount")), row);
                    this.getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(statistic.get("deductibleTax")), row);
                }
            }
        }
    }

    /**
     * Parses one "~"-separated statistics string into a new row: count, then amount, then
     * effective tax. For example "3~100.00~13.00" gives count "3", amount 100.00 and tax 13.00;
     * "3" alone sets only the count and leaves the two amount fields at their row defaults.
     * Callers pass only non-empty strings.
     */
    private void addStatisticsData(String invoiceType, String statisticsData) {
        int row = this.getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
        String[] cells = statisticsData.split("~");
        int size = cells.length;
        this.getModel().setValue("c_deduct_invoice_type", invoiceType, row);
        this.getModel().setValue("c_deduct_num", cells[0], row);
        if (size > 1) {
            this.getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(cells[1]), row);
        }
        if (size > 2) {
            this.getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(cells[2]), row);
        }
    }

    /**
     * Wraps the step index and status in the currentStep/currentStatus map that the Wizard control
     * expects.
     */
    private void setStep(String key, int step, String status) {
        Wizard wizard = (Wizard) getControl(key);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Returns the id of the selected org, or null when the org field is empty; getTaxOrgId works
     * the same way for taxorg.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    /**
     * An empty code produces a blank status name without an enum lookup; the code itself is also
     * stored in tjbb_status.
     */
    private void setStatisticsStatus(String status) {
        String statusName = "";
        if(StringUtils.isNotEmpty(status)){
            statusName = StatisticsStatusEnum.getNameByCode(status);
        }
        Label labelStatus = (Label) this.getView().getControl("label_statistics_status");
        labelStatus.setText(String.format(ResManager.loadKDString("统计表状态:%s",
                "DrawbackStatisticsPlugin_32", "imc-rim-formplugin"), statusName));
        this.getModel().setValue("tjbb_status", status);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * The log uses the org id, falling back to the tax org id when no org is set, and the current
     * month as yyyyMM rather than the period returned by the service.
     */
    private void inserSelectLog(String batchNo, String operateType){
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        Long orgId = getCurrentOrgId() != null ? getCurrentOrgId(): getTaxOrgId();
        DeductStatisticsService.inserSelectLog(
                batchNo,
                taxNo,
                orgId,
                operateType,
                DateUtils.format(new Date(), "yyyyMM"));
    }

    /**
     * Every operation key is forwarded, and doOperate decides which ones do anything.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * At least one of org and taxorg must be set; otherwise an error is shown and no operation
     * runs. Query runs at once, while confirm only opens the Yes/No dialog, and the real
     * confirmation happens in confirmCallBack. Any other key, including "export", does nothing
     * here.
     */
    private void doOperate(String operateKey){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        if(ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)){
            getView().showErrorNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "DrawbackStatisticsPlugin_33",
                    "imc-rim-formplugin"));
            return;
        }

        switch(operateKey){
            case QUERY_CURRENT_STATISTICS:
                queryCurrentStatistics();
                break;
            case CONFIRM_STATISTICS:
                getView().showConfirm(
                        ResManager.loadKDString("确定要确认退税勾选统计表吗?",
                                "DrawbackStatisticsPlugin_34", "imc-rim-formplugin"),
                        ResManager.loadKDString("注意：确认签名成功之后，无法撤销。",
                                "DrawbackStatisticsPlugin_35", "imc-rim-formplugin"),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRM_STATISTICS),
                        null
                );
                break;
            case "export":

        }
    }

    /**
     * Caches the type per tax number in the page cache under "dktype" plus the tax number, so a
     * different taxpayer after an org change gets its own entry. An empty cached value is looked
     * up again.
     */
    private String getDkType(String taxNo) {
        String cacheKey = "dktype" + taxNo;
        String dkType = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(dkType)) {
            dkType = DeductionConstant.getDkType(taxNo);
            getPageCache().put(cacheKey, dkType);
        }
        return dkType;
    }

    /**
     * The parent's handling runs first; after that, this form closes only when the embedded list
     * reports "close" under the "rim_invoice" action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("rim_invoice".equals(actionId) && "close".equals(closedCallBackEvent.getReturnData())){
            this.getView().close();
        }
    }
}
