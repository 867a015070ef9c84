/*
 * Builds a per-organization summary of deduction selections for one tax period, shows it in an
 * entry grid, and sends the flagged rows on to a confirmation operation. When the form is created
 * or the org or tax org changes, the grid is filled from ReadyDeductConfirmService, and the
 * invoice id lists behind each count are stored in the page cache under keys suffixed with the
 * row's org id. Hyperlink clicks and the confirm button read those cached ids, so the grid must be
 * queried before either is used. Confirmation groups flagged rows by tax number into JSON in the
 * page cache and starts an InvoiceOperateService. Its callback, showResult, reports the outcome
 * and re-queries, which rebuilds both the grid and the cache.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @描述 预勾选确认
 */
public class ReadyDudectSelectConfirmPlugin extends LicenseListPlugin implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(ReadyDudectSelectConfirmPlugin.class);

    /**
     * Key of the summary entry grid, used both as the control key and as the entry entity name in
     * the model.
     */
    private static final String RIM_READY_DUDECT_CONFIRM = "entryentity";

    /**
     * Written into is_selected1 when a row has any cached ready ids; selectConfirmInvoice only
     * sends rows carrying this value.
     */
    private static final String IS_SELECTED_YES = "1";

    private static final String IS_SELECTED_NO ="0";

    /**
     * Target container key for the invoice lists opened by forwardInvoiceList.
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    private static final String[] AUTHENTICATE_FLAG_LIST = new String[]{"1","2","3","4"};

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Grid hyperlinks go to hyperLinkClick, items of toolbar toolbarap1 to itemClick, and the
     * query_button control to click.
     */
    @Override
    public void registerListener(EventObject e) {
        //给分录上的超链接添加监听事件
        EntryGrid entryGrid = this.getView().getControl(RIM_READY_DUDECT_CONFIRM);
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap1");
        this.addClickListeners("query_button");
    }

    /**
     * 分录数量超链接跳转
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row holds each count twice: a plain field and one ending in 1. Whichever the
        // user clicked decides the ready or the select id cache that is used later.
        DynamicObject dynamicObject = this.getView().getModel()
                .getEntryEntity(RIM_READY_DUDECT_CONFIRM)
                .get(event.getRowIndex());
        String deductNum = dynamicObject.getString("selected_deduct_num");
        String unDeductNum = dynamicObject.getString("selected_undeduct_num");
        String customDeductNum = dynamicObject.getString("custom_selected_num");
        String customUnDeductNum = dynamicObject.getString("custom_undeduct_num");
        String deductNum1 = dynamicObject.getString("selected_deduct_num1");
        String unDeductNum1 = dynamicObject.getString("selected_undeduct_num1");
        String customDeductNum1 = dynamicObject.getString("custom_selected_num1");
        String customUnDeductNum1 = dynamicObject.getString("custom_undeduct_num1");

        String readyCalcNum = dynamicObject.getString("ready_calc_num");
        String readyCalcNum1 = dynamicObject.getString("ready_calc_num1");
        String fieldName = event.getFieldName();
        // The period goes out as the first day of its month, so filters cover the whole month
        // whatever day is stored.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        DynamicObject org = null;
        // The row org is read only when the header org is set. Without it, orgId stays null and
        // forwardInvoiceList falls back to taxOrgId as its cache key. This matches
        // queryReadyConfirmList, which suffixes cache keys with the tax org id in that mode.
        if(this.getView().getModel().getValue("org") != null){
            org = (DynamicObject) dynamicObject.get("orgid1");
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null;
        Long taxOrgId = taxOrg == null ? null : taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
        jsonObject.put("org", orgId);
        jsonObject.put("tax_org", taxOrgId);
        //抵扣勾选，金额不等于0才跳转
        if("selected_deduct_num".equals(fieldName) && !"0".equals(deductNum) || "selected_deduct_num1".equals(fieldName) && !"0".equals(deductNum1)){
            forwardInvoiceList(jsonObject,fieldName,orgId,taxOrgId,null);
        }else if("selected_undeduct_num".equals(fieldName) && !"0".equals(unDeductNum) || "selected_undeduct_num1".equals(fieldName) && !"0".equals(unDeductNum1)){
            forwardInvoiceList(jsonObject,fieldName,orgId,taxOrgId,null);
        }else if("custom_selected_num".equals(fieldName) && !"0".equals(customDeductNum) || "custom_selected_num1".equals(fieldName) && !"0".equals(customDeductNum1)){
            // The HGJKS code makes forwardInvoiceList read the custom_-prefixed caches and pass
            // that invoice type on, instead of 0.
            forwardInvoiceList(jsonObject,fieldName,orgId,taxOrgId,InputInvoiceTypeEnum.HGJKS.getCode());
        }else if("custom_undeduct_num".equals(fieldName) && !"0".equals(customUnDeductNum) || "custom_undeduct_num1".equals((fieldName)) && !"0".equals(customUnDeductNum1)){
            forwardInvoiceList(jsonObject,fieldName,orgId,taxOrgId,InputInvoiceTypeEnum.HGJKS.getCode());
        } else if (("ready_calc_num".equals(fieldName) && !"0".equals(readyCalcNum))||("ready_calc_num1".equals(fieldName) && !"0".equals(readyCalcNum1))) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_invoice_query_main");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("querytype","readyselect_taxdeduction");
            customParams.put("invoicetype",0L);
            jsonObject.put("transport_flag","1");
            // transport_deduction is "1" for the field ending in 1 and "2" for the plain field.
            if ("ready_calc_num1".equals(fieldName)){
                jsonObject.put("transport_deduction","1");
            }else{
                jsonObject.put("transport_deduction","2");
            }
            customParams.put("filters",jsonObject);
            showParameter.setShowTitle(false);
            showParameter.setCustomParams(customParams);
            showParameter.setCaption(ResManager.loadKDString("旅客运输抵扣", "ReadyDudectSelectConfirmPlugin_36", "imc-rim-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the rim_invoice list restricted to the ids cached for the clicked count. invoiceType
     * is null for the plain counts and the HGJKS code for the custom counts; hyperLinkClick passes
     * no other value, so the other branches leave querytype and the id strings unset.
     */
    private void forwardInvoiceList(JSONObject jsonObject,String fieldName,Long orgId, Long taxOrgId,Long invoiceType){
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_invoice");
        Map<String, Object> customParams = new HashMap<>(8);
        String ids = "";
        String selectIds = "";
        // Must equal the suffix queryReadyConfirmList used when writing the cache: the row org
        // when the header org is set, otherwise the tax org.
        Long cacheKey = orgId != null ? orgId : taxOrgId;
        if (invoiceType == null) {
            // Both the plain and the 1-suffixed deduct fields map to readyselect_deduction; the
            // two undeduct fields map to readyselect_undeduction.
            customParams.put("querytype", "selected_deduct_num".equals(fieldName) || "selected_deduct_num1".equals(fieldName) ? "readyselect_deduction" : "readyselect_undeduction");
            // Only one of ids and selectIds is consumed later, chosen by whether the field name
            // contains "1". For selected_deduct_num1, for example, only selectIds
            // (select_deduct_cache_) matters, so the value read into ids here is ignored.
            ids = "selected_deduct_num".equals(fieldName) ? this.getView().getPageCache().get("ready_deduct_cache_" + cacheKey) :
                    this.getView().getPageCache().get("ready_undeduct_cache_" + cacheKey);
            selectIds = "selected_deduct_num1".equals(fieldName) ? this.getView().getPageCache().get("select_deduct_cache_" + cacheKey)
                    : this.getView().getPageCache().get("select_undeduct_cache_" + cacheKey);
            customParams.put("invoicetype", 0L);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            customParams.put("querytype", "custom_selected_num".equals(fieldName) || "custom_selected_num1".equals((fieldName)) ? "readyselect_deduction" : "readyselect_undeduction");
            ids = "custom_selected_num".equals(fieldName) ? this.getView().getPageCache().get("custom_ready_deduct_cache_" + cacheKey) :
                    this.getView().getPageCache().get("custom_ready_undeduct_cache_" + cacheKey);
            selectIds = "custom_selected_num1".equals(fieldName) ? this.getView().getPageCache().get("custom_select_deduct_cache_" + cacheKey)
                    : this.getView().getPageCache().get("custom_select_undeduct_cache_" + cacheKey);
            customParams.put("invoicetype", InputInvoiceTypeEnum.HGJKS.getCode());
        }
        customParams.put("filters",jsonObject);
        List<QFilter> filters = new ArrayList<>(4);
        List<Long> idReadyList = Lists.newArrayList();
        List<Long> idSelectList = Lists.newArrayList();
        // The cached strings come from listToString as comma-joined longs, for example "5,7,9". A
        // non-numeric piece would make Long.parseLong throw.
        if (!StringUtils.isEmpty(ids)){
            String[] split = ids.split(",");
            for (String s : split) {
                idReadyList.add(Long.parseLong(s));
            }
        }
        if (!StringUtils.isEmpty(selectIds)){
            String[] split = selectIds.split(",");
            for (String s : split) {
                idSelectList.add(Long.parseLong(s));
            }
        }
        List<Long> idlist = Lists.newArrayList();
        // Every 1-suffixed field name contains "1", and none of the plain names do. For example,
        // custom_undeduct_num1 takes the select ids and custom_undeduct_num takes the ready ids.
        if (fieldName.contains("1")) {
            idlist.addAll(idSelectList);
        }else{
            idlist.addAll(idReadyList);
        }
        // With an empty id list no id filter is added, and the list opens with only the custom
        // params.
        if (!CollectionUtils.isEmpty(idlist)) {
            QFilter filter = new QFilter("id","in",idlist);
            filters.add(filter);

        }

        logger.info("预勾选确认穿透idlist:{}",idlist.size());
        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // Caption follows the same split as querytype: deduct or undeduct, for the plain or the
        // HGJKS variant.
        if (invoiceType == null) {
            showParameter.setCaption("selected_deduct_num".equals(fieldName) || "selected_deduct_num1".equals(fieldName) ? ResManager.loadKDString("抵扣勾选", "ReadyDudectSelectConfirmPlugin_37", "imc-rim-formplugin") :
                    ResManager.loadKDString("不抵扣勾选", "ReadyDudectSelectConfirmPlugin_38", "imc-rim-formplugin"));
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            showParameter.setCaption("custom_selected_num".equals(fieldName) || "custom_selected_num1".equals((fieldName)) ? ResManager.loadKDString("海关缴款书抵扣勾选", "ReadyDudectSelectConfirmPlugin_39", "imc-rim-formplugin") :
                    ResManager.loadKDString("海关缴款书不抵扣勾选", "ReadyDudectSelectConfirmPlugin_40", "imc-rim-formplugin"));
        }
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 新建时设置初始化查询
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Org comes from the request context. The tax org is set only when the lookup returns a
        // positive id, otherwise it stays null. Order matters: setTaxPeriod reads org and taxorg
        // to find the tax number, and the query reads tax_period, so both must be set before the
        // query runs.
        ViewUtil.hideToolbar(this, new String[]{"exit"});
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
        Long taxOrgId = null;
        Long taxOrgIdByOrgId = TenantUtils.getTaxOrgId(orgId);
        if (taxOrgIdByOrgId > 0) {
            taxOrgId = taxOrgIdByOrgId;
            this.getModel().setValue("taxorg", taxOrgId);
        }
        setTaxPeriod();
        queryReadyConfirmList(orgId, taxOrgId);
    }

    /**
     * Resolves the tax number from the current org, falling back to the tax org, and sets
     * tax_period from it. If no period string is returned, the period defaults to the first day of
     * the current month; otherwise it is parsed as yyyyMM, so "202403" becomes 1 March 2024.
     * Setting tax_period here does not trigger a re-query, because propertyChanged only reacts to
     * org and taxorg.
     */
    private void setTaxPeriod() {
        String taxNo = getTaxNo();
        String dkType = DeductionConstant.getDkType(taxNo);
        String skssq = DeductionConstant.getSkssq(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod(taxNo);
        }

        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        // Whether users may edit the period is decided per tax number by
        // DeductionConstant.updateSkssq.
        if (DeductionConstant.updateSkssq(taxNo)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"tax_period"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"tax_period"});
        }
        this.getModel().setValue("tax_period", taxPeriod);
    }

    /**
     * 监听属性变更
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch refreshes the period and then re-queries the grid, so the cached id lists
        // always match the org pair and period shown.
        String name = e.getProperty().getName();
        if("org".equals(name)){
            // Runs before taxorg is updated below. If the new org yields no tax number, getTaxNo
            // falls back to the previous tax org.
            setTaxPeriod();
            //组织变更
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = null;
            if (org != null) {
                orgId = org.getLong("id");
                Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
                // The taxorg update is wrapped in beginInit/endInit, so the taxorg branch below
                // does not fire and query the grid a second time. updateView then shows the new
                // value.
                this.getModel().beginInit();
                this.getModel().setValue("taxorg",taxOrgId);
                this.getModel().endInit();
                this.getView().updateView();
            }
            // If org was cleared, taxorg keeps its old value and the query runs in tax-org-only
            // mode.
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            Long taxOrgId = taxOrg == null ? null : taxOrg.getLong("id");
            queryReadyConfirmList(orgId,taxOrgId);
        }else if("taxorg".equals(name)) {
            setTaxPeriod();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = null;
            if (org != null) {
                orgId = org.getLong("id");
            }
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            Long taxOrgId = taxOrg == null ? null : taxOrg.getLong("id");
            queryReadyConfirmList(orgId,taxOrgId);
        }
    }

    /**
     * 工具栏点击：勾选确认，导出按钮的权限校验
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The period and org are read up front for select_confirm. export_button only checks
        // permission here.
        String itemKey = evt.getItemKey();
        Date taxPeriod = (Date)this.getModel().getValue("tax_period");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        if("select_confirm".equals(itemKey)){
            // The permission check comes before confirmation.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SELECT_CONFIRM, "select_confirm");
            selectConfirmInvoice(orgId, taxPeriod);
        }else if("export_button".equals(itemKey)){
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DERIVE, "export_button");
        }
    }

    /**
     * @description: 点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only query_button triggers a refresh, using the org and tax org currently on the form.
        Button button = (Button) evt.getSource();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null;
        Long taxOrgId = taxOrg == null ? null : taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        if(button != null && "query_button".equals(button.getKey())) {
            queryReadyConfirmList(orgId,taxOrgId);
        }
    }

    /**
     * 回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // When the deduct_login_ready_select form closes, its event goes to a new operate service
        // built with the same key and with showResult as the callback, the same way
        // selectConfirmInvoice creates it.
        String actionId = closedCallBackEvent.getActionId();
        if ("deduct_login_ready_select".equals(actionId)) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_ready_select", 0L, this, this::showResult);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * 主页面查询列表
     */
    private void queryReadyConfirmList(Long orgId, Long taxOrgId) {
        // Clears the grid first, so every early return leaves an empty grid instead of stale rows.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        this.getModel().deleteEntryData(RIM_READY_DUDECT_CONFIRM);
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "ReadyDudectSelectConfirmPlugin_41", "imc-rim-formplugin"));
            return;
        }
        List<Map<String, String>> businessOrgIdList = null;
        String orgFieldName = ResManager.loadKDString("核算组织", "ReadyDudectSelectConfirmPlugin_42", "imc-rim-formplugin");
        // With an org, one map per business org comes from queryChildOrgList. With only a tax org,
        // a single map holding just taxNo is built, so businessOrgId stays null and name is empty.
        if (!ObjectUtils.isEmpty(orgId)) {
            businessOrgIdList = TenantUtils.queryChildOrgList(orgId, taxOrgId);
        } else {
            businessOrgIdList = new ArrayList<>(2);
            Map<String, String> orgMap = new HashMap<>(2);
            orgMap.put("taxNo", TenantUtils.getTaxNoByOrgId(taxOrgId));
            businessOrgIdList.add(orgMap);
            orgFieldName = ResManager.loadKDString("税务组织", "ReadyDudectSelectConfirmPlugin_43", "imc-rim-formplugin");
        }
        // Renames the orgid1 column to match the mode, because that column holds a business org id
        // or the tax org id.
        EntryGrid entryGrid = this.getControl("entryentity");
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if ("orgid1".equals(fieldKey)) {
                fieldEdit.setCaption(new LocaleString(orgFieldName));
                break;
            }
        }
        if (CollectionUtils.isEmpty(businessOrgIdList)) {
            return;
        }
        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        for (Map<String, String> map : businessOrgIdList) {
            Long businessOrgId = null;
            if (!ObjectUtils.isEmpty(map.get("orgId"))) {
                businessOrgId = Long.valueOf(map.get("orgId"));
            }
            String name = MapUtils.getString(map, "name", "");
            String taxNo = map.get("taxNo");
            // Maps without a tax number are skipped with a notice naming the org if there is one.
            // Other rows still load.
            if (StringUtils.isEmpty(taxNo)) {
                if (StringUtils.isNotEmpty(name)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织[%1$s]税号为空", "ReadyDudectSelectConfirmPlugin_33", "imc-rim-formplugin"), name));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("组织和税号都为空", "ReadyDudectSelectConfirmPlugin_44", "imc-rim-formplugin"));
                }
                continue;
            }
            // Row org and cache-key suffix: the tax org id in tax-org-only mode, otherwise the
            // business org id. hyperLinkClick and selectConfirmInvoice derive the same value to
            // read the cache back.
            Long org = ObjectUtils.isEmpty(orgId) ? taxOrgId : businessOrgId;
            //已勾选金额和张数
            Map<String, Object> deductMap = rdcs.getDeductNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            //发票不抵扣金额和张数
            Map<String, Object> unDeductMap = rdcs.getUndeductNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            //预勾选金额和张数
            Map<String, Object> calcMap = rdcs.getCalcNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);

            Map<String, BigDecimal> currentTaxAmount = DeductionConstant.getCurrentTaxAmount(org, taxPeriod);
            BigDecimal currentSale = BigDecimal.ZERO;
            BigDecimal saleAmount = BigDecimal.ZERO;
            BigDecimal lastTaxAmount = BigDecimal.ZERO;
            // An empty result from getCurrentTaxAmount leaves all three figures at zero.
            if(currentTaxAmount.size() > 0){
                currentSale = currentTaxAmount.get("sale_tax_amount");
                saleAmount = currentTaxAmount.get("sale_amount");
                lastTaxAmount = currentTaxAmount.get("surplus_tax_amount");
            }
            BigDecimal deductAmount = (BigDecimal) deductMap.get("selected_deduct_amount");
            BigDecimal calcAmount = (BigDecimal) calcMap.get("ready_calc_amount");
            //本期应纳税额 = 当期销项 - 当期已勾选 - 预勾选 - 上期留抵
            BigDecimal readyCurrentPayamount = currentSale.subtract(deductAmount).subtract(calcAmount).subtract(lastTaxAmount);

            BigDecimal readyCurrentTaxrate = BigDecimal.ZERO;
            // The rate is payable×100/sale amount, rounded half-up to 2 places, computed only when
            // both are positive. Payable 400 on sale amount 20000 gives 2.00, shown as "2.00%".
            // Otherwise it shows "0%".
            if (readyCurrentPayamount.compareTo(BigDecimal.ZERO) > 0 && saleAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal readyCurrentPayamountPer = readyCurrentPayamount.multiply(new BigDecimal("100"));
                readyCurrentTaxrate = readyCurrentPayamountPer.divide(saleAmount, 2, BigDecimal.ROUND_HALF_UP); //预计本期应交税率
            }
            int row = this.getModel().createNewEntryRow(RIM_READY_DUDECT_CONFIRM);
            this.getModel().setValue("tax_no", taxNo, row);
            this.getModel().setValue("orgid1", org, row);
            // These casts require the service maps to hold Integer values under each count key; a
            // missing key fails on unboxing.
            int selected_deduct_num = (int) deductMap.get("selected_deduct_num");
            int selected_undeduct_num = (int) unDeductMap.get("selected_undeduct_num");
            int selected_deduct_num1 = (int) deductMap.get("selected_deduct_num1");
            int selected_undeduct_num1 = (int) unDeductMap.get("selected_undeduct_num1");
            int custom_selected_num = (int) deductMap.get("custom_selected_num");
            int custom_undeduct_num = (int) unDeductMap.get("custom_undeduct_num");
            int custom_selected_num1 = (int) deductMap.get("custom_selected_num1");
            int custom_undeduct_num1 = (int) unDeductMap.get("custom_undeduct_num1");
            this.getModel().setValue("selected_deduct_num", selected_deduct_num, row);
            this.getModel().setValue("selected_deduct_amount", deductMap.get("selected_deduct_amount"), row);
            this.getModel().setValue("custom_selected_num", custom_selected_num, row);
            this.getModel().setValue("custom_deduct_amount", deductMap.get("custom_selected_amount"), row);
            this.getModel().setValue("selected_deduct_num1", selected_deduct_num1, row);
            this.getModel().setValue("selected_deduct_amount1", deductMap.get("selected_deduct_amount1"), row);
            this.getModel().setValue("custom_selected_num1", custom_selected_num1, row);
            this.getModel().setValue("custom_deduct_amount1", deductMap.get("custom_selected_amount1"), row);
            this.getModel().setValue("selected_undeduct_num", selected_undeduct_num, row);
            this.getModel().setValue("selected_undeduct_amount", unDeductMap.get("selected_undeduct_amount"), row);
            this.getModel().setValue("custom_undeduct_num", custom_undeduct_num, row);
            this.getModel().setValue("custom_undeduct_amount", unDeductMap.get("custom_undeduct_amount"), row);
            this.getModel().setValue("selected_undeduct_num1", selected_undeduct_num1, row);
            this.getModel().setValue("selected_undeduct_amount1", unDeductMap.get("selected_undeduct_amount1"), row);
            this.getModel().setValue("custom_undeduct_num1", custom_undeduct_num1, row);
            this.getModel().setValue("custom_undeduct_amount1", unDeductMap.get("custom_undeduct_amount1"), row);
            this.getModel().setValue("ready_calc_num", calcMap.get("ready_calc_num"), row);
            this.getModel().setValue("ready_calc_amount", calcMap.get("ready_calc_amount"), row);
            this.getModel().setValue("ready_calc_num1", calcMap.get("ready_calc_num1"), row);
            this.getModel().setValue("ready_calc_amount1", calcMap.get("ready_calc_amount1"), row);
            this.getModel().setValue("ready_current_salesamount", currentSale, row);
            this.getModel().setValue("ready_current_payamount", readyCurrentPayamount, row);
            this.getModel().setValue("ready_current_taxrate", readyCurrentTaxrate.toString() + "%", row);

            // Old cache entries for this org are removed first, so a count that now has no ids
            // cannot open a list filtered by ids from an earlier query or period.
            this.getView().getPageCache().remove("ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("select_deduct_cache_" + org);
            this.getView().getPageCache().remove("ready_undeduct_cache_" + org);
            this.getView().getPageCache().remove("select_undeduct_cache_" + org);
            this.getView().getPageCache().remove("ready_calc_cache_" + org);
            this.getView().getPageCache().remove("custom_ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("custom_select_deduct_cache_" + org);
            this.getView().getPageCache().remove("custom_ready_undeduct_cache_" + org);
            this.getView().getPageCache().remove("custom_select_undeduct_cache_" + org);
            // The row is flagged for confirmation when any ready id list (deduct, undeduct, their
            // custom variants, or calc) is non-empty. Select id lists are cached but do not affect
            // the flag.
            String isSelected = IS_SELECTED_NO;
            if (!ObjectUtils.isEmpty(deductMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("ready_deduct_cache_" + org, listToString((List) deductMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("selectIds"))) {
                this.getView().getPageCache().put("select_deduct_cache_" + org, listToString((List) deductMap.get("selectIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("customIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("custom_ready_deduct_cache_" + org, listToString((List) deductMap.get("customIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("customSelectIds"))) {
                this.getView().getPageCache().put("custom_select_deduct_cache_" + org, listToString((List) deductMap.get("customSelectIds")));
            }

            if (!ObjectUtils.isEmpty(unDeductMap.get("customIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("custom_ready_undeduct_cache_" + org, listToString((List) unDeductMap.get("customIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("customSelectIds"))) {
                this.getView().getPageCache().put("custom_select_undeduct_cache_" + org, listToString((List) unDeductMap.get("customSelectIds")));
            }

            if (!ObjectUtils.isEmpty(unDeductMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("ready_undeduct_cache_" + org, listToString((List) unDeductMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("selectIds"))) {
                this.getView().getPageCache().put("select_undeduct_cache_" + org, listToString((List) unDeductMap.get("selectIds")));
            }

            if (!ObjectUtils.isEmpty(calcMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("ready_calc_cache_" + org, listToString((List) calcMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(calcMap.get("selectIds"))) {
                this.getView().getPageCache().put("select_calc_cache_" + org, listToString((List) calcMap.get("selectIds")));
            }
            this.getModel().setValue("is_selected1", isSelected, row);
        }
    }

    private void selectConfirmInvoice(Long orgId, Date taxPeriod) {
        Long taxOrgId = this.getTaxOrgId();
        // At least one of org and tax org must be set, as in queryReadyConfirmList.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "ReadyDudectSelectConfirmPlugin_41", "imc-rim-formplugin"));
            return;
        }
        new ReadyDeductConfirmService();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RIM_READY_DUDECT_CONFIRM);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可勾选的发票", "ReadyDudectSelectConfirmPlugin_45", "imc-rim-formplugin"));
            return;
        }

        JSONObject cacheJson = new JSONObject();
        // Groups flagged rows by tax number into JSON of the form {taxNo: {noLogin, taxPeriod,
        // orgIds:[{orgId, orgName}]}}. The org is resolved as in queryReadyConfirmList, so the
        // cache keys match.
        entryEntity.forEach(dynamicObject -> {
            Long bodyOrg = dynamicObject.getLong("orgid1.id");
            String orgName = dynamicObject.getString("orgid1.name");
            String taxNo = dynamicObject.getString("tax_no");
            Long org = ObjectUtils.isEmpty(orgId) ? taxOrgId : bodyOrg;
            String isSelected = dynamicObject.getString("is_selected1");
            //只有预勾选不为0，才请求登录
            if (IS_SELECTED_YES.equals(isSelected)) {
                String deductIds = this.getView().getPageCache().get("ready_deduct_cache_" + org);
                String unDeductIds = this.getView().getPageCache().get("ready_undeduct_cache_" + org);
                String customDeductIds = this.getView().getPageCache().get("custom_ready_deduct_cache_" + org);
                String customUnDeductIds = this.getView().getPageCache().get("custom_ready_undeduct_cache_" + org);
                // True when none of the four ready caches has ids for this org; for example, a row
                // flagged only by calc ids.
                boolean noLogin = StringUtils.isEmpty(deductIds) && StringUtils.isEmpty(unDeductIds) && StringUtils.isEmpty(customDeductIds) && StringUtils.isEmpty(customUnDeductIds);
                JSONObject taxObj = cacheJson.getJSONObject(taxNo);
                if (taxObj == null) {
                    taxObj = new JSONObject();
                    taxObj.put("noLogin", noLogin);
                    taxObj.put("taxPeriod", taxPeriod);
                } else {
                    // Combined with AND across rows of one tax number. If one org has deduct ids
                    // and another has none, the result is false, and it stays true only when every
                    // org has no ids.
                    taxObj.put("noLogin", noLogin && taxObj.getBooleanValue("noLogin"));
                }

                JSONArray orgIds = taxObj.getJSONArray("orgIds");
                if (orgIds == null) {
                    orgIds = new JSONArray();
                }
                JSONObject orgObj = new JSONObject();
                orgObj.put("orgId", org);
                orgObj.put("orgName", orgName);
                orgIds.add(orgObj);
                taxObj.put("orgIds", orgIds);
                cacheJson.put(taxNo, taxObj);
            }
        });
        // Both cache entries are written before operate(), so the operation started here can read
        // them from the page cache. If no row was flagged, nothing is started and the user is told
        // to pre-select first.
        if (cacheJson.size() > 0) {
            this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            this.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选确认", "ReadyDudectSelectConfirmPlugin_46", "imc-rim-formplugin"));
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_ready_select", 0L, this, this::showResult);
            service.operate();
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有完成预勾选的数据，请预勾选发票后再确认勾选。", "ReadyDudectSelectConfirmPlugin_47", "imc-rim-formplugin"));
        }
    }

    /**
     * 结果显示
     * @param title
     */
    private void showResult(String title) {
        // Reads the outcome the operation left under operation_result. Whatever the outcome, the
        // grid is re-queried at the end, which also rebuilds the id caches.
        String resultCache = this.getPageCache().get("operation_result");
        DeductionConstant.removeLoopLoginCache(this.getPageCache());
        JSONObject result = JSONObject.parseObject(resultCache);
        if (ResultContant.isSuccess(result)) {
            String message = result.getString("message");
            Integer failNum = result.getInteger("failNum");
            Integer successNum = result.getInteger("successNum");
            // With no message, only the success count is shown.
            if (StringUtils.isEmpty(message)) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功:%1$s成功%2$s份", "ReadyDudectSelectConfirmPlugin_34", "imc-rim-formplugin"), title, successNum));
            } else {
                // A single message with zero successes is shown as a plain tip. Otherwise each
                // line becomes a warning in an operation-result dialog.
                String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
                if (successNum == 0 && messages.length == 1) {
                    this.getView().showTipNotification(message);
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage("");
                    for (String msg : messages) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Warning);
                        errorInfo.setMessage(msg);
                        errorInfo.setTitle(title);
                        operationResult.addErrorInfo(errorInfo);
                    }
                    operationResult.setShowMessage(false);
                    // Example: successNum 2 and failNum 1 give a bill count of 3 and success ids
                    // [0, 1]. The ids are indexes, so only their count carries information.
                    operationResult.setBillCount(successNum + failNum);
                    List<Object> successPkIds = new ArrayList<>(successNum);
                    for (int i = 0; i < successNum; i++) {
                        successPkIds.add(i);
                    }
                    operationResult.setSuccessPkIds(successPkIds);
                    this.getView().showOperationResult(operationResult, title);
                }
            }
        } else {
            // A null result, such as an empty cache entry, gets the generic failure text instead
            // of a description.
            String description = result != null ? String.format(ResManager.loadKDString("操作失败:%1$s", "ReadyDudectSelectConfirmPlugin_35", "imc-rim-formplugin"), result.getString("description"))
                    : ResManager.loadKDString("操作失败", "ReadyDudectSelectConfirmPlugin_48", "imc-rim-formplugin");
            this.getView().showTipNotification(description);
        }
        //刷新列表
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxOrgId = taxOrg == null ? null : taxOrg.getLong("id");
        queryReadyConfirmList(orgId, taxOrgId);
    }

    /**
     * 将list放在字符串中
     * @param list
     * @return
     */
    private String listToString(List<Long> list) {
        // Joins ids with commas and no trailing separator: [5, 7, 9] gives "5,7,9", and an empty
        // list gives "". forwardInvoiceList splits this format back apart.
        StringBuilder sb = new StringBuilder(2);
        boolean flag = false;
        for (Long id : list) {
            if (flag) {
                sb.append(',');
            } else {
                flag = true;
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Returns null when the org field is empty.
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
     * Returns null when the taxorg field is empty.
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
     * 获取税号
     */
    private String getTaxNo() {
        // The org's tax number wins. The tax org's is used only when the org gives none, and the
        // result is "" when neither field is set.
        Long orgId = getCurrentOrgId();
        Long taxOrgId = getTaxOrgId();
        String taxNo = "";
        if (orgId != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo) && taxOrgId != null) {
            taxNo = TenantUtils.getTaxNoByTaxOrgId(taxOrgId);
        }
        return taxNo;
    }
}
