/*
 * Drives a mobile collection form with two card-entry tabs: the collector's invoices and their
 * uploaded attachments, which can be filtered, selected, tagged, deleted and handed on.
 * afterCreateNewData picks which tabs to show from config and permissions and fills them through
 * fillEntryEntity and fillAttachEntryEntity; filter changes, pull-to-refresh and closed sub-forms
 * reload them the same way. Every selection change funnels into extracted, which totals the
 * selected amounts, unions attachment ids and stores both in the page cache under "invoiceIds" and
 * "attachIds". The save buttons read that cache back through getReturnDataToParent, either
 * returning it to the parent form or pushing it onward in pushBill. Page-cache flags keyed by user
 * id plus tab id stop a programmatic reset of a select-all checkbox from being handled as a user
 * toggle.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.h5.H5InvoiceListFiterService;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.HandworkOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.InvoiceListOperateService;

/**
 * @描述：发票归集
 */
public class InvoiceCollectMobilePlugin extends AbstractFormPlugin
        implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, TabSelectListener, ProgresssListener {

    /**
     * Shared by every instance; only used to log incoming custom parameters and custom events.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceCollectMobilePlugin.class);

    /**
     * Control keys that get click listeners. click has cases for some of them; any other clicked
     * key reaches its default branch, which closes the form.
     */
    private final String[] buttons = {"save_btn1", "save_btn2", "del_btn1", "del_btn2", "label_btn", "operate", "cardentryflexpanelap1", "cardentryflexpanelap6", "manual","flex_invoice_filter","flex_class_filter"};

    private static final String INVOICE_TYPE_MULDROP = "invoice_type_muldrop";

    private static final String EXPENSE_STATUS_MULDROP = "expense_status_muldrop";

    private static final String INVOICE_DATE_DROP = "invoice_date_drop";
    private static final String INVOICE_DATE_DROP2 = "invoice_date_drop2";

    private static final String STARTDATE = "startdate";

    private static final String ENDDATE = "enddate";

    private static final String DATE_STYLE = "date_style";

    private static final String MUL_CLASS = "mul_class";

    private static final String SORT_DROP = "sort_drop";

    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY1 = "entryentity1";
    public static final String TABAP = "tabap";
    public static final String INVOICE_TAB = "invoice_collect";
    public static final String ATTACH_TAB = "attachment_collect";

    //详情页面关闭回调标识
    private static final String KEY_LEAVE_DAYS = "inv_detail";

    /**
     * Written in afterCreateNewData to match isNeedUpload; the save buttons call isNeedUpload
     * again rather than reading this field.
     */
    private boolean UPLOAD_FLAG = false;

    @Override
    public void registerListener(EventObject e) {

        //注册了button所有的按钮点击事件
        this.addClickListeners(buttons);
        this.addItemClickListeners("mtoolbarap1", "label_btn", "operate");

        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);

        CardEntry cardEntry1 = getView().getControl(ENTRYENTITY1);
        cardEntry1.addRowClickListener(this);
        cardEntry1.addPullRefreshlisteners(this);

        Tab tab = getView().getControl(TABAP);
        tab.addTabSelectListener(this);

        // The progress bar may be missing from the form layout, so its listener is added only when
        // the control exists.
        ProgressBar pb = getControl("probarupdateclass");
        if(pb!=null) {
            pb.addProgressListener(this);
        }
    }

    /**
     * Runs as invoice rows are bound to the client; each row's invoice_info JSON and its row index
     * go to H5InvoiceListService.setTag. The code assumes every bound row carries invoice_info as
     * a JSON object string.
     */
    public void entryGridBindData(EntryGridBindDataEvent e){
        e.getRows().stream().forEach(row -> {
            int index = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this,ENTRYENTITY,"");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice,index);
        });

    }

    /**
     * Reloads the visible tab when one of its filter fields changes, then handles the two
     * select-all checkboxes. A filter field on the tab that is not shown causes no reload.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Tab tab = getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        String cacheKey1 = RequestContext.get().getUserId() + tabId;
        // Only the sort, expense status, date range, invoice type and class fields feed
        // getqFilter, so only they trigger an invoice reload; the attachment tab reacts only to
        // its own date field.
        if(StringUtils.equals(INVOICE_TAB,tabId) && Arrays.asList(SORT_DROP, EXPENSE_STATUS_MULDROP, INVOICE_DATE_DROP, INVOICE_TYPE_MULDROP, MUL_CLASS).contains(fieldKey)){
            fillEntryEntity();
            calculateTotalAmount();
        }else if(StringUtils.equals(ATTACH_TAB,tabId) && StringUtils.equals(INVOICE_DATE_DROP2,fieldKey)){
            fillAttachEntryEntity();
            calculateTotalAmount();
        }

        // A non-blank flag under user id + tab + checkbox key means click is resetting the
        // checkbox itself; the flag is consumed and the select-all logic is skipped.
        if (StringUtils.equals("all_check_btn1", fieldKey)) {
            String cachevalue = getPageCache().get(cacheKey1 + "all_check_btn1");
            if (StringUtils.isNotBlank(cachevalue)) {
                getPageCache().remove(cacheKey1 + "all_check_btn1");
                return;
            } else {
                Boolean allCheckValue = (Boolean) getModel().getValue("all_check_btn1");
                CardEntry cardEntry = getView().getControl(ENTRYENTITY);
                // Clears the selection both on the server-side control and on the client before
                // any reselection, so unchecking leaves nothing selected.
                cardEntry.clearEntryState();
                ((FormView) this.getView()).getClientProxy().invokeControlMethod(ENTRYENTITY, "clearSelRows", new Object[0]);
                if (allCheckValue) {
                    List<Integer> arr = Lists.newLinkedList();
                    // Selects row indices 0 to endIndex - 1; for endIndex 3 that is rows 0, 1 and
                    // 2.
                    int endIndex = cardEntry.getEntryData().getEndIndex();
                    for (int i = 0; i < endIndex; i++) {
                        arr.add(i);
                    }
                    int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                    cardEntry.selectRows(arr1, 1);
                }
                // The control is fetched again so the totals come from both entries' selections as
                // they stand after the change.
                cardEntry = (CardEntry) getView().getControl(ENTRYENTITY);
                CardEntry cardEntry1 = getView().getControl(ENTRYENTITY1);

                extracted(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
            }
        } else if (StringUtils.equals("all_check_btn2", fieldKey)) {
            String cachevalue = getPageCache().get(cacheKey1 + "all_check_btn2");
            if (StringUtils.isNotBlank(cachevalue)) {
                getPageCache().remove(cacheKey1 + "all_check_btn2");
                return;
            }else{
                Boolean allCheckValue = (Boolean) getModel().getValue("all_check_btn2");
                CardEntry cardEntry = getView().getControl(ENTRYENTITY1);
                cardEntry.clearEntryState();
                ((FormView) this.getView()).getClientProxy().invokeControlMethod(ENTRYENTITY1, "clearSelRows", new Object[0]);
                if (allCheckValue) {
                    List<Integer> arr = Lists.newLinkedList();
                    int endIndex = cardEntry.getEntryData().getEndIndex();
                    for (int i = 0; i < endIndex; i++) {
                        arr.add(i);
                    }
                    int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                    cardEntry.selectRows(arr1, 1);
                }
                cardEntry = (CardEntry) getView().getControl(ENTRYENTITY);
                CardEntry cardEntry1 = getView().getControl(ENTRYENTITY1);

                extracted(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
            }
        }

        getPageCache().remove(cacheKey1);
    }

    /**
     * Recomputes totals and cached ids from the selections remaining after a reload, then unticks
     * the current tab's select-all checkbox.
     */
    private void calculateTotalAmount() {
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        CardEntry cardEntry2 = getView().getControl(ENTRYENTITY1);
        final int[] selectRows = cardEntry.getSelectRows();
        final int[] selectRows1 = cardEntry2.getSelectRows();
        extracted(selectRows, selectRows1);
        Tab tab = getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        hideAllCheckButton(tabId);

    }

    /**
     * Toolbar item handler; every item requires at least one selected invoice row, checked before
     * any branch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        int[] selecteds = cardEntry.getSelectRows();
        if (selecteds.length < 1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceCollectMobilePlugin_0", "imc-rim-formplugin"), 2000);
            return;
        }
        if ("label_btn".equals(item)) {
            if (selecteds.length == 1) {
                // One selected invoice opens the single-selection class picker, several open the
                // multi-selection picker; the chosen classes come back through closedCallBack
                // under "select_class".
                InvoiceClassService.getInstance().openSelect(this);
            } else {
                InvoiceClassService.getInstance().openSelectAll(this);
            }
        } else if ("del_btn1".equals(item)) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);

            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想", "InvoiceCollectMobilePlugin_2", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "InvoiceCollectMobilePlugin_3", "imc-rim-formplugin"));
            // The confirm callback id "bar_del" leads to confirmCallBack, which deletes from
            // whichever tab is current.
            getView().showConfirm(String.format(ResManager.loadKDString("确认将这%s个发票删除？", "InvoiceCollectMobilePlugin_4", "imc-rim-formplugin"), selecteds.length ), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps);
        } else if ("relay_invoice".equals(item)) {
            // Only selected rows whose invoice_info JSON has expense_status "1" are passed on; if
            // none qualify the relay form is not opened.
            List<Long> ids = Lists.newArrayList();
            for (int i : selecteds) {
                DynamicObject dynamicObject = getView().getModel().getEntryEntity(ENTRYENTITY).get(i);
                if(dynamicObject != null){
                    String invoice_info = dynamicObject.getString("invoice_info");
                    JSONObject invoice = JSONObject.parseObject(invoice_info);
                    String expense_status = invoice.getString("expense_status");
                    if("1".equals(expense_status)) {
                        ids.add(dynamicObject.getLong("id"));
                    }
                }
            }
            if(ids.size() == 0){
                getView().showTipNotification(ResManager.loadKDString("非未用发票不能指派", "InvoiceCollectMobilePlugin_11", "imc-rim-formplugin"), 2000);
                return;
            }
            MobileFormShowParameter mfsp = new MobileFormShowParameter();
            mfsp.setShowTitle(false);
            mfsp.setShowClose(false);
            mfsp.setFormId("rim_inv_relay_mb");
            // The relay form closes with action "invoiceRelay"; closedCallBack has no branch of
            // its own for it and only reloads the invoice list at its end.
            mfsp.setCloseCallBack(new CloseCallBack(this, "invoiceRelay"));
            mfsp.getOpenStyle().setShowType(ShowType.Floating);
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
            customParams.put("ids",ids);
            mfsp.setCustomParams(customParams);
            getView().showForm(mfsp);
        }
    }

    /**
     * Decides which tabs and upload entries are visible, fills the visible lists, then sets up the
     * shared selection summary and the upload plugin.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String billType = (String) customParams.get("billType");
        String entityId = "rim_mobile_index";
        // Both pockets are governed by the "mobile_config_tag" config of the given billType, each
        // combined with a permission check on the mobile index entity.
        JSONObject mobileConfig = FpzsMainService.getOperateConfigMap(billType, "mobile_config_tag");
        String attachShowType = mobileConfig.getString("mob_attach_pocket");
        Boolean showAttach = FpzsMainService.getPermissionResult(attachShowType,"2V03303Z+/X2",entityId);
        String invoiceShowType = mobileConfig.getString("mob_invoice_pocket");
        Boolean showInvoice = FpzsMainService.getPermissionResult(invoiceShowType,"2VJZ+AFK7RKV",entityId);
        //加图片时需要缓存
        if(isNeedUpload()) {
            LOGGER.info("【票夹】传入参数：{}", JSONObject.toJSONString(customParams));
            FpzsMainService.cacheCustomParam(this);

            //上传面板
            this.getView().setVisible(Boolean.TRUE, "head");
            UPLOAD_FLAG = true;
        }else{
            this.getView().setVisible(Boolean.FALSE, "head");
            UPLOAD_FLAG = false;
        }
        // Without invoice permission the invoice tab and its upload and manual-entry entries are
        // hidden and the tab disabled, and its list is never filled.
        if(!showInvoice){
            this.getView().setVisible(Boolean.FALSE, "list_imageap_upload");
            this.getView().setVisible(Boolean.FALSE, "manual");
            this.getView().setVisible(Boolean.FALSE, INVOICE_TAB);
            this.getView().setEnable(Boolean.FALSE,INVOICE_TAB);
        }
        if(!showAttach){
            this.getView().setVisible(Boolean.FALSE, "list_imageap_attach");
            this.getView().setVisible(Boolean.FALSE, ATTACH_TAB);

        }
        if(showInvoice) {
            fillEntryEntity();
        }
        if(showAttach) {
            fillAttachEntryEntity();
        }else{
            // Records that attachments are hidden; entryRowClick passes this value to the invoice
            // detail form.
            getPageCache().put("showAttach","0");
        }
        // If only attachments are allowed, the attachment tab is activated so the user does not
        // land on a hidden tab.
        if(!showInvoice && showAttach){
            Tab tab = getView().getControl(TABAP);
            tab.activeTab(ATTACH_TAB);
        }


        new InvoiceListOperateService("imageap_invoicelist",this).refreshSelectedInfo("close");
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        loadUploadPlugin(fpzsConfig);
    }

    /**
     * Loads invoices in two steps: first up to 2000 primary keys of rim_invoice matching
     * getqFilter in getOrderBys order, then the list service loads those ids with the same order.
     * No match clears the entry instead of loading an empty list.
     */
    private void  fillEntryEntity(){
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this,ENTRYENTITY,"");
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                new QFilter[] {getqFilter(null)}, getOrderBys(), 2000);
        if(CollectionUtils.isEmpty(pks)){
            clearListData(ENTRYENTITY);
            return;
        }
        QFilter filter = new QFilter("id","in",pks);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        h5InvoiceListService.loadList(filters,getOrderBys());
    }

    /**
     * Builds the invoice filter from the custom parameters and the filter fields; the mobileSearch
     * argument is not read.
     */
    private QFilter getqFilter(MobileSearch mobileSearch) {
        QFilter qFilters = new QFilter("delete","=","1");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        // rim_user>0时按rim_user过滤，否则按归集人过滤
        if(rim_user >0){
            qFilters.and(new QFilter("collect_user_entry.rim_user", "=", rim_user));
        }else{
            Long operUser = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
            if(operUser<=0) {
                operUser = Long.valueOf(RequestContext.get().getUserId());
            }
            qFilters.and(new QFilter("collect_user_entry.collect_user", "=", operUser));
        }
        if (StringUtils.isNotBlank(getView().getModel().getValue(INVOICE_TYPE_MULDROP))) {
            String invoiceTypes = (String) getView().getModel().getValue(INVOICE_TYPE_MULDROP);
            // The multi-select value is a comma list of type ids; blanks are dropped, so ",3,5,"
            // gives [3, 5]. An id that is not a number makes Long.valueOf throw.
            List<Long> invoiceTypeList = Arrays.stream(invoiceTypes.split(",")).filter(b -> StringUtils.isNotBlank(b)).map(c -> Long.valueOf(c)).collect(Collectors.toList());
            // A 0 anywhere in the list stands for all types, so no type filter is added.
            if (!CollectionUtils.isEmpty(invoiceTypeList) && !invoiceTypeList.contains(Long.valueOf(0))) {
                QFilter qFilter2 = new QFilter("invoice_type", "in", invoiceTypeList);
                qFilters = qFilter2.and(qFilters);
            }
        }

        if (StringUtils.isNotBlank(getView().getModel().getValue(EXPENSE_STATUS_MULDROP))) {
            String expenseStatus = (String) getView().getModel().getValue(EXPENSE_STATUS_MULDROP);
            List<String> expenseStatusList =  Arrays.stream(expenseStatus.split(",")).filter(b -> StringUtils.isNotBlank(b)).collect(Collectors.toList());;
            // Same rule as for types: a "0" entry means all expense statuses and adds no filter.
            if (!CollectionUtils.isEmpty(expenseStatusList) && !expenseStatusList.contains("0")) {
                QFilter qFilter2 = new QFilter("expense_status", "in", expenseStatusList);
                qFilters = qFilter2.and(qFilters);
            }
        }

        //1.查询类型 2.查询时间段
        if (!ObjectUtils.isEmpty(getView().getModel().getValue(INVOICE_DATE_DROP))) {
            // The date range applies to the field used for sorting: invoice_date when the sort
            // drop says so, otherwise createtime.
            String orderByFiled = "createtime";
            if(!ObjectUtils.isEmpty(getView().getModel().getValue(SORT_DROP))){
                if(StringUtils.equals("invoice_date",(String) getView().getModel().getValue(SORT_DROP))){
                    orderByFiled = "invoice_date";
                }
            }
            String invoiceDate = (String) getView().getModel().getValue(INVOICE_DATE_DROP);

            // Codes 1 to 3 use the start and end of the current day, week and month from
            // DateUtils; codes 4 to 6 start at the DateUtils three-month, half-year and one-year
            // start dates and all end at the last date of the current month.
            if (StringUtils.equals("1", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getDayStart(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getDayEnd(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("2", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDayOfWeek());
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDayOfWeek());
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("3", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfMonth(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("4", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("5", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfHalfYear(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("6", invoiceDate)) {
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfOneYear(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("7", invoiceDate)) {
                Date startDate = (Date) getView().getModel().getValue(STARTDATE);
                if (startDate != null) {
                    QFilter dateQF = new QFilter(orderByFiled, ">=", startDate);
                    qFilters = dateQF.and(qFilters);
                }
                Date endDate = (Date) getView().getModel().getValue(ENDDATE);
                if (endDate != null) {
                    QFilter dateQF = new QFilter(orderByFiled, "<=", endDate);
                    qFilters = dateQF.and(qFilters);
                }
            }
        }
        // Keeps invoices carrying any of the chosen classes, matched on the class base-data id of
        // the multi-class field.
        if (!ObjectUtils.isEmpty(this.getModel().getValue(MUL_CLASS))) {
            DynamicObjectCollection mulClass = (DynamicObjectCollection) this.getModel().getValue(MUL_CLASS);
            List<Object> fbasedataid_id = mulClass.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
            QFilter mulClassQF = new QFilter("mul_class.fbasedataid_id", "in", fbasedataid_id);
            qFilters = qFilters.and(mulClassQF);
        }
        return qFilters;
    }

    /**
     * Hides the scan entry when the rim_fpzs config sets "scan" to "0", then hands the upload
     * custom control and a comma list of image keys to the camera service.
     */
    private void loadUploadPlugin(Map<String, String> fpzsConfig) {
        if (fpzsConfig != null && "0".equals(fpzsConfig.get("scan"))) {//关闭了扫码时，隐藏扫一扫的入口
            getView().setVisible(Boolean.FALSE, "flexpanelap_scan");
        }
        //id可能不存在
        CustomControl uploadCustomControlAp = getControl("customcontrolap_upload");
        // A LinkedHashSet keeps the upload keys in insertion order with no duplicates; the two
        // file keys are added only when those controls exist, giving for example
        // "list_imageap_upload,list_imageap_attach,imageap_upload_file".
        Set<String> flexKeySet = new LinkedHashSet<>(4);
        flexKeySet.add("list_imageap_upload");
        flexKeySet.add("list_imageap_attach");
        Control control1 = getControl("imageap_upload_file");
        if (control1 != null) {
            flexKeySet.add("imageap_upload_file");
        }

        Control control2 = getControl("imageap_attach_file");
        if (control2 != null) {
            flexKeySet.add("imageap_attach_file");
        }
        String flexKey = String.join(",", flexKeySet);
        InvoiceAttachCaremaService.loadPlugin(fpzsConfig, uploadCustomControlAp, flexKey);
    }

    /**
     * 清空分录数据
     */
    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }


    /**
     * Rebuilds the attachment entry from scratch: up to 200 attachments matching getqFilter1,
     * newest first by create_time.
     */
    private void  fillAttachEntryEntity(){
        clearListData(ENTRYENTITY1);
        AttachQueryService attachQueryService = new AttachQueryService();
        DynamicObjectCollection attachList = attachQueryService.queryByFilter(getqFilter1(null),getOrderBys1(),200);
        List<Map<String,Object>> resultList = attachList.stream().map(attach ->{
            Map<String,Object> temMap = Maps.newLinkedHashMap();
            temMap.put("id", attach.getLong("id"));
            temMap.put("attach_name", attach.getString("attach_name"));
            temMap.put("remark", attach.getString("remark"));
            // Each attachment becomes an ordered map of id, name, remark, preview icon URL and
            // creation time formatted as yyyy-MM-dd HH:mm:ss.
            temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
            temMap.put("create_time", DateUtils.format(attach.getDate("create_time"),"yyyy-MM-dd HH:mm:ss"));
            return temMap;
        }).collect(Collectors.toList());

        // Rows are written inside beginInit/endInit, then updateView sends the rebuilt entry to
        // the client.
        getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY1);
            map.entrySet().stream().forEach(modelEntry ->{
                // Entry field keys are the map keys with "2" appended, so id lands in id2 and
                // attach_name in attach_name2; other methods read id2 for the same reason.
                getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row);
            });
        });
        getModel().endInit();
        // 填充分录数据
        getView().updateView(ENTRYENTITY1);
    }

    /**
     * Dispatches on the action id of the closed sub-form. After the branches, the invoice list is
     * reloaded again for every action except the two push_pc returns and a select_class close with
     * no data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("imageap_upload".equals(actionId) || "imageap_handwork".equals(actionId)){
            fillEntryEntity();
        }else if("imageap_attach".equals(actionId)){
            fillAttachEntryEntity();
        }else if("push_pc".equals(actionId)){
            // On push_pc close, "import" passes the event to the push_pc operate service and
            // "cancel" closes this form; both return before the final reload.
            if("import".equals(closedCallBackEvent.getReturnData())){
                //推送发票到电脑端
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc",this);
                operate.closedCallBack(closedCallBackEvent);
                return;
            }else if("cancel".equals(closedCallBackEvent.getReturnData())){
                this.getView().close();
                return;
            }
        }else if(returnData!=null&& KEY_LEAVE_DAYS.equals(actionId)){
            Map<String,Object> returnDataMap =  (Map<String,Object>)returnData;
            Object rowObj = returnDataMap.get("row");
            if(rowObj != null){
                fillEntryEntity();
            }
        }else if("openInvoiceClassFilter".equals(actionId) || "openInvoiceFilter".equals(actionId)){
            // The filter service applies the values returned by the filter forms before the list
            // is requeried.
            H5InvoiceListFiterService.getInstance().closeCallBack(this,returnData);
            fillEntryEntity();
        } else if("select_class".equals(actionId)){
            if(returnData==null) return;
            // The class picker returns JSON whose "classId" array holds the chosen class ids.
            JSONObject classObj = JSONObject.parseObject(returnData +"");
            JSONArray classArr = classObj.getJSONArray("classId");
            CardEntry cardEntry = getView().getControl(ENTRYENTITY);

            int[] selectRows = cardEntry.getSelectRows();
            if (selectRows.length <1) {
                return;
            }
            List<Object> invoiceIds =Lists.newArrayList();
            for(int i : selectRows){
                DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(i);
                if(dynamicObject != null){
                    String id = dynamicObject.getString("id");
                    invoiceIds.add(Long.parseLong(id));
                }
            }

            // Each selected invoice's class list is replaced by the chosen classes and saved one
            // invoice at a time.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice","id, mul_class",new QFilter[]{new QFilter("id","in",invoiceIds)});
            Set<Object> classIds = Sets.newHashSet();
            if(invoices!=null){
                for(DynamicObject invoice : invoices){
                    DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
                    mul_class.clear();
                    for(Object classid : classArr){
                        // classIds removes duplicates within one invoice: a choice of [7, 7, 9]
                        // writes only 7 and 9. It is cleared after each save so the next invoice
                        // gets the full list.
                        if(classIds.add(classid)){
                            DynamicObject classInfo = mul_class.addNew();
                            classInfo.set("fbasedataid_id",classid);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{invoice});
                    classIds.clear();
                }
            }
            fillEntryEntity();
        }else if ("invoiceRelay".equals(actionId)){

        }

        fillEntryEntity();
    }


    /**
     * Handles the registered button clicks; the current tab and user id form the base of the
     * page-cache flag keys.
     */
    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        Tab tab = getView().getControl(TABAP);

        String tabId = tab.getCurrentTab();
        String cacheBaseKey = RequestContext.get().getUserId() + tabId;


        switch (key) {
            case "save_btn1":
                int[] rows = cardEntry.getSelectRows();
                String invSelectedCnt = (String) getModel().getValue("inv_selected_cnt");
                String attachSelectedCnt = (String) getModel().getValue("attach_selected_cnt");
                // The selected counts are the model values written by extracted; at least one
                // invoice or attachment must be counted and the entry must have a selected row.
                if (rows.length >= 1 && (Integer.parseInt(invSelectedCnt) >= 1 || Integer.parseInt(attachSelectedCnt) >= 1)) {
                    // With uploads expected the selection goes to the index page and push_pc via
                    // pushBill; otherwise the cached ids are returned to the parent form, which is
                    // then closed.
                    if(isNeedUpload()) {
                        pushBill();
                    }else{
                        getView().returnDataToParent(getReturnDataToParent());
                        getView().close();
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceCollectMobilePlugin_0", "imc-rim-formplugin"), 2000);
                    return;
                }
                break;
            case "save_btn2":
                // The attachment save checks the attachment entry's selection but applies the same
                // count test and the same two exits.
                cardEntry = (CardEntry) getView().getControl(ENTRYENTITY1);
                int[] rows1 = cardEntry.getSelectRows();
                String invSelectedCnt1 = (String) getModel().getValue("inv_selected_cnt");
                String attachSelectedCnt1 = (String) getModel().getValue("attach_selected_cnt");
                if (rows1.length >= 1 && (Integer.parseInt(invSelectedCnt1) >= 1 || Integer.parseInt(attachSelectedCnt1) >= 1)) {
                    if(isNeedUpload()) {
                        pushBill();
                    }else{
                        getView().returnDataToParent(getReturnDataToParent());
                        getView().close();
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择附件", "InvoiceCollectMobilePlugin_1", "imc-rim-formplugin"), 2000);
                    return;
                }
                break;
            // Deleting only asks for confirmation here; the deletion runs in confirmCallBack when
            // the user answers Yes.
            case "del_btn1":
                int[] rows2 = cardEntry.getSelectRows();
                if (rows2.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceCollectMobilePlugin_0", "imc-rim-formplugin"), 2000);
                    return;
                }
                Map<Integer, String> btnNameMaps = new HashMap<>(2);

                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想", "InvoiceCollectMobilePlugin_2", "imc-rim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "InvoiceCollectMobilePlugin_3", "imc-rim-formplugin"));
                getView().showConfirm(String.format(ResManager.loadKDString("确认将这%s个发票删除？", "InvoiceCollectMobilePlugin_4", "imc-rim-formplugin"), rows2.length ), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps);
                return;
            case "del_btn2":
                cardEntry = (CardEntry) getView().getControl(ENTRYENTITY1);
                int[] rows3 = cardEntry.getSelectRows();
                if (rows3.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择附件", "InvoiceCollectMobilePlugin_1", "imc-rim-formplugin"), 2000);
                    return;
                }
                Map<Integer, String> btnNameMaps1 = new HashMap<>(2);

                btnNameMaps1.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想", "InvoiceCollectMobilePlugin_2", "imc-rim-formplugin"));
                btnNameMaps1.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "InvoiceCollectMobilePlugin_3", "imc-rim-formplugin"));
                getView().showConfirm(String.format(ResManager.loadKDString("确认将这%s个附件删除？", "InvoiceCollectMobilePlugin_5", "imc-rim-formplugin"), rows3.length ), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps1);
                return;
            // Tapping an invoice card panel toggles its selection; totals are recomputed, then the
            // select-all checkbox is reset while the flag tells propertyChanged to skip select-all
            // handling for that reset.
            case "cardentryflexpanelap1":
                final CardEntry cardEntry1 = getControl(ENTRYENTITY1);
                extracted(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
                getPageCache().put(cacheBaseKey + "all_check_btn1", "1");
                hideAllCheckButton(tabId);
                getPageCache().remove(cacheBaseKey + "all_check_btn1");
                break;
            // Same recompute and flagged checkbox reset for a tap on the attachment card panel.
            case "cardentryflexpanelap6":
                final CardEntry cardEntry2 = getControl(ENTRYENTITY1);
                extracted(cardEntry.getSelectRows(), cardEntry2.getSelectRows());
                getPageCache().put(cacheBaseKey + "all_check_btn2", "1");
                hideAllCheckButton(tabId);
                getPageCache().remove(cacheBaseKey + "all_check_btn2");
                break;
            case "manual":
                // Caches the index page parameters for the manual entry form: taken from this page
                // when it is an invoice box, otherwise from the parent page.
                if(isInvoiceBox()) {
                    Map<String, Object> indexCacheParam = FpzsMainService.getCustomParam(this.getView().getPageId());
                    FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(indexCacheParam));
                }else{
                    IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                    Map<String, Object> indexCacheParam = FpzsMainService.getCustomParam(pView.getPageId());
                    FpzsMainService.cacheCustomParam(this,SerializationUtils.toJsonString(indexCacheParam));
                }

                new HandworkOperateService("imageap_handwork", this).operate();
                return;
            case "flex_class_filter":
                H5InvoiceListFiterService.getInstance().openInvoiceClassFiter(this);
                return;
            case "flex_invoice_filter":
                H5InvoiceListFiterService.getInstance().openInvoiceFilter(this);
                return;
            default:
                this.getView().close();
                return;
        }
    }

    /**
     * Camera and upload events are handed to the operate service chosen for the event name and
     * arguments; an event with no matching service is ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        LOGGER.info("MobileIndexPlugin.customEvent:{},{}",eventName, eventArgs);
        AbstractOperateService service = AbstractOperateService.getCameraService(eventName,e.getEventArgs(),this);
        if(service!=null){
            service.customEvent(e);
        }
    }

    /**
     * Reads back the selection that extracted cached; with nothing cached the map holds an empty
     * invoice map and an empty attachment list.
     */
    private Map<String,Object> getReturnDataToParent(){

        Map<String,Object> data = new LinkedHashMap<>(2);

        Map<Long,BigDecimal> invoiceIds = new LinkedHashMap<>(8);
        List<Long> attachIds = Lists.newArrayList();
        String cacheValue = getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            invoiceIds = JSON.parseObject(cacheValue, LinkedHashMap.class);
        }
        String cacheValue1 = getPageCache().get("attachIds");
        if (StringUtils.isNotBlank(cacheValue1)) {
            attachIds = JSON.parseObject(cacheValue1, List.class);
        }

        data.put("invoiceIds",invoiceIds);
        data.put("attachIds",attachIds);
        return data;
    }

    /**
     * Any tab id other than the invoice tab is treated as the attachment tab.
     */
    private void hideAllCheckButton(String tabId) {

        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            getModel().setValue("all_check_btn1", Boolean.FALSE);
        } else {
            getModel().setValue("all_check_btn2", Boolean.FALSE);
        }
    }


    /**
     * Deletes the selected rows of the current tab after a Yes answer; any other answer, or an
     * empty selection, changes nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        Tab tab = getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        if(StringUtils.equals(ATTACH_TAB,tabId)){
            cardEntry = getView().getControl(ENTRYENTITY1);
        }
        int[] delRows = cardEntry.getSelectRows();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (delRows.length < 1) {
                return;
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // The collect user falls back to the logged-in user when the operate-user parameter is
            // zero or less; both users are passed on for invoice deletion.
            Long collectUser = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
            if (collectUser <= 0) {
                collectUser = Long.valueOf(RequestContext.get().getUserId());
            }
            Long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
            List<Long> ids = new ArrayList<>(delRows.length);
            // Attachments are deleted by their id2 values and the attachment list is reloaded;
            // invoices go through delInvoices by id and the invoice list is reloaded.
            if(StringUtils.equals(ATTACH_TAB,tabId)){
                Arrays.stream(delRows).forEach(c -> {
                    DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY1).get(c);
                    ids.add(dynamicObject.getLong("id2"));
                });
                AttachSaveService.deleteAttach(ids);
                fillAttachEntryEntity();
            }else {
                Arrays.stream(delRows).forEach(c -> {
                    DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(c);
                    ids.add(dynamicObject.getLong("id"));
                });
                delInvoices(ids, collectUser, rimUser);
                fillEntryEntity();
            }
            // Totals are recomputed from both entries after the reload so the cached ids no longer
            // include deleted rows.
            cardEntry = (CardEntry) getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = getView().getControl(ENTRYENTITY1);
            extracted(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
            hideAllCheckButton(tabId);

            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InvoiceCollectMobilePlugin_6", "imc-rim-formplugin"), 2000);

        }
    }

    /**
     * Calls deleteRelation once per invoice id with the same collect and rim users.
     */
    private void delInvoices(List<Long> ids,Long collectUser,Long rimUser) {
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        ids.stream().forEach(c -> {
            invoiceSaveService.deleteRelation(c,collectUser,rimUser);
        });
    }

    /**
     * Opens the detail form for a tapped row, then recomputes totals because the tap can also
     * change the selection.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        Map<String,Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);
        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);

        // A per-user cache marker blocks a second invoice detail form from opening while it is
        // still present.
        if (StringUtils.equals(ENTRYENTITY, clickCardEntry.getEntryKey()) && StringUtils
                .isBlank(CacheHelper.get("entryentityRowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put("entryentityRowClick" + RequestContext.get().getUserId(), "1", 3);
            DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
            // Invoice details open with editing off and attachment counts refreshed, and are told
            // the field names to use for the attachment count and ids.
            value.put("mainIds", dynamicObject.getString("id"));
            value.put("inv_attach_cnt", "inv_attach_cnt");
            value.put("attach_ids","attach_ids");
            value.put("relationType", "3");
            String showAttach = getPageCache().get("showAttach");
            value.put("showAttach",showAttach);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            H5PluginService.setCommonParam(value,getView().getFormShowParameter().getCustomParams());
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            getView().showForm(showParameter);

        }else if (StringUtils.equals(ENTRYENTITY1, clickCardEntry.getEntryKey()) && StringUtils.isBlank(CacheHelper.get("entryentity1RowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put("entryentity1RowClick" + RequestContext.get().getUserId(), "1", 3);
            DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY1).get(currentRow);
            value.put("id", dynamicObject.getLong("id2"));
            value.put("entryentity","entryentity1");
            value.put("attach_name","attach_name2");
            value.put("attach_remark","remark2");
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            // Both detail forms close with KEY_LEAVE_DAYS, so closing either one reloads the
            // invoice list when the returned map holds "row".
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            H5PluginService.setCommonParam(value,getView().getFormShowParameter().getCustomParams());
            showParameter.setCustomParams(value);
            getView().showForm(showParameter);
        }

        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        CardEntry cardEntry1 = getView().getControl(ENTRYENTITY1);
        extracted(cardEntry.getSelectRows(), cardEntry1.getSelectRows());

    }

    /**
     * Central selection summary: sums total_amount of the selected invoice rows, maps each invoice
     * id to its amount, unions attachment ids, caches both, and updates the footer labels, counts
     * and save button text.
     */
    private void extracted(int[] selectRows, int[] selectRows1) {
        final BigDecimal[] totalAmount = {BigDecimal.ZERO};

        Map<Long,BigDecimal> invoiceIds = new LinkedHashMap<>();
        Arrays.stream(selectRows).forEach(c -> {
            DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(c);
            // A null amount counts as zero: rows with 100.00 and null total 100.00 and cache as
            // {id1: 100.00, id2: 0}.
            final BigDecimal totalAmount11 = dynamicObject.getBigDecimal("total_amount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("total_amount");
            totalAmount[0] = totalAmount[0].add(totalAmount11);
            invoiceIds.put(dynamicObject.getLong("id"),totalAmount11);
        });

        List<Long> attachIds = getAttachIdUnion(selectRows,selectRows1);

        getPageCache().remove("invoiceIds");
        // These two cache entries are the only source for getReturnDataToParent and pushBill, so
        // the selection handed on is the one computed at the last call here.
        getPageCache().put("invoiceIds", JSON.toJSONString(invoiceIds));

        getPageCache().remove("attachIds");
        getPageCache().put("attachIds", JSON.toJSONString(attachIds));

        Label labelap = getView().getControl("labelap1");
        Label labelap4 = getView().getControl("labelap4");
        // Both tabs' footers show the same totals, so the invoice count and sum stay visible on
        // either tab.
        labelap.setText(String.format(ResManager.loadKDString("已选%s张发票，合计", "InvoiceCollectMobilePlugin_7", "imc-rim-formplugin"), selectRows.length));
        labelap4.setText(String.format(ResManager.loadKDString("已选%s张发票，合计", "InvoiceCollectMobilePlugin_7", "imc-rim-formplugin"), selectRows.length));

        getModel().setValue("sum_amount", totalAmount[0]);
        getModel().setValue("sum_amount2", totalAmount[0]);
        getModel().setValue("inv_selected_cnt", selectRows.length);

        labelap = (Label) getView().getControl("labelap2");
        labelap4 = (Label) getView().getControl("labelap5");
        labelap.setText(String.format(ResManager.loadKDString("元，%s张附件", "InvoiceCollectMobilePlugin_8", "imc-rim-formplugin"), attachIds.size()));
        labelap4.setText(String.format(ResManager.loadKDString("元，%s张附件", "InvoiceCollectMobilePlugin_8", "imc-rim-formplugin"), attachIds.size()));
        getModel().setValue("attach_selected_cnt", attachIds.size());


        Tab tab = getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();

        String cacheValue = getPageCache().get(RequestContext.get().getUserId() + tabId + "edit_btn1");
        setButtonStyle(tabId, cacheValue);
    }

    /**
     * Collects attachment ids from the comma lists of the selected invoices' attach_ids plus the
     * id2 of selected attachment rows, keeping first-seen order without duplicates.
     */
    private List<Long> getAttachIdUnion(int[] selectRows, int[] selectRows1) {

        List<Long> invAttachIds = Lists.newLinkedList();
        Arrays.stream(selectRows).forEach(c -> {
            DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(c);
            String attachIds = dynamicObject.getString("attach_ids");
            if (StringUtils.isBlank(attachIds)) {
                return;
            }
            // Invoice attach_ids "11,12" with attachment rows 12 and 13 give [11, 12, 13]; a piece
            // that is not a number makes Long.valueOf throw.
            List<Long> invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds, ",")).map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
            invAttachIds.addAll(invAttachIdsTemp);
        });

        Arrays.stream(selectRows1).forEach(c -> {
            DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY1).get(c);
            invAttachIds.add(dynamicObject.getLong("id2"));
        });
        return invAttachIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Labels the current tab's save button with the number of selected rows of that tab, or with
     * no count when nothing is selected.
     */
    private void setButtonStyle(String tabId, String cacheValue) {
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        if(StringUtils.equals(ATTACH_TAB,tabId)){
            cardEntry = (CardEntry) getView().getControl(ENTRYENTITY1);

        }
        int[] selectRows = cardEntry.getSelectRows();
        Map<String, Object> ctrl = new HashMap<>();
        if (selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format(ResManager.loadKDString("确定添加（%s）", "InvoiceCollectMobilePlugin_9", "imc-rim-formplugin"), selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString(ResManager.loadKDString("确定添加", "InvoiceCollectMobilePlugin_10", "imc-rim-formplugin")));
        }
        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            getView().updateControlMetadata("save_btn1", ctrl);
        } else if (StringUtils.equals(ATTACH_TAB, tabId)) {
            getView().updateControlMetadata("save_btn2", ctrl);
        }
    }

    /**
     * Newest first by invoice date when the sort drop says invoice_date, else newest first by
     * creation time; getqFilter uses the same choice for its date field.
     */
    private String getOrderBys(){
        if (!ObjectUtils.isEmpty(getModel().getValue(SORT_DROP))) {
            if (StringUtils.equals("invoice_date", (String) getModel().getValue(SORT_DROP))) {
                return "invoice_date desc";
            }
        }
        return "createtime desc";
    }

    private String getOrderBys1(){

        return "create_time desc";
    }


    /**
     * Attachments are limited to the logged-in user and to the rim_user parameter; the
     * mobileSearch argument is not read.
     */
    public QFilter getqFilter1(MobileSearch mobileSearch) {
        //按当前用户过滤
        QFilter qFilters = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        qFilters = qFilters.and(new QFilter("rim_user", "=", rim_user));

        //1.查询类型 2.查询时间段
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE_DROP2))) {
            String invoiceDate = (String) this.getModel().getValue(INVOICE_DATE_DROP2);

            // Codes 1 to 6 match getqFilter's ranges but on create_time; there is no custom range
            // code here, so any other value adds no date filter.
            if (StringUtils.equals("1", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getDayStart(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getDayEnd(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("2", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDayOfWeek());
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDayOfWeek());
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("3", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfMonth(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("4", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("5", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfHalfYear(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);

            } else if (StringUtils.equals("6", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfOneYear(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            }
        }

        return qFilters;
    }

    /**
     * Reloads only the tab being pulled and recomputes totals from what is still selected.
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        Tab tab = getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        if (StringUtils.equals(INVOICE_TAB,tabId)) {
            fillEntryEntity();
            calculateTotalAmount();
        }else if(StringUtils.equals(ATTACH_TAB,tabId)){
            fillAttachEntryEntity();
            calculateTotalAmount();
        }
    }

    /**
     * Colours save_btn1 by whether an edit_btn1 flag is cached for the user and the newly selected
     * tab, whichever tab was selected.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabId = tabSelectEvent.getTabKey();
        Map<String, Object> ctrl = new HashMap<>();
        String cacheBaseKey = RequestContext.get().getUserId() + tabId;
        String cacheValue = getPageCache().get(cacheBaseKey + "edit_btn1");
        if (StringUtils.isNotBlank(cacheValue)) {
            ctrl.put("bc", "#ff5257");
            getView().updateControlMetadata("save_btn1", ctrl);
        } else {
            ctrl.put("bc", "#276ff5");
            getView().updateControlMetadata("save_btn1", ctrl);
        }
    }


    /**
     * Adds the cached selection to the index page through the invoice-list operate service,
     * refreshes its selection info, then runs the push_pc operation, which the push_pc branch of
     * closedCallBack handles on close.
     */
    private void pushBill() {
        Map<String,Object> data = getReturnDataToParent();
        AbstractOperateService operate = AbstractOperateService.newInstance("imageap_invoicelist",this);
        // The selection step is skipped when no invoice-list service is available; push_pc still
        // runs.
        if (operate != null && !CollectionUtils.isEmpty(data)) {
            Map<Long,BigDecimal>  invoiceIds = (LinkedHashMap<Long,BigDecimal>)data.get("invoiceIds");
            List<Long> attachIds = (List<Long>)data.get("attachIds");
            String indexPageId = (String)operate.getCustomParams().get("indexPageId");

            operate.addSelected(indexPageId,invoiceIds,attachIds,isInvoiceBox());
            operate.refreshSelectedInfo("close");
        }

        AbstractOperateService pushPcOperate = AbstractOperateService.newInstance("push_pc",this);

        pushPcOperate.operate();
    }

    /**
     * True only when the "invoiceBox" custom parameter is the string "1".
     */
    public boolean isInvoiceBox() {
        String invoiceBox = (String) getView().getFormShowParameter().getCustomParam("invoiceBox");
        if (StringUtils.equals("1", invoiceBox)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts either a Boolean or a String parameter; Boolean.parseBoolean makes "true" in any
     * letter case count as true, and any other value, another type or a missing parameter gives
     * false.
     */
    public boolean isNeedUpload() {
        Object needUploadObj = getView().getFormShowParameter().getCustomParams().get("needUpload");
        if (needUploadObj instanceof String) {
            return Boolean.parseBoolean((String) needUploadObj);
        } else if (needUploadObj instanceof Boolean) {
            return (Boolean) needUploadObj;
        } else {
            return false;
        }
    }

    /**
     * Each progress tick refreshes the class display of the listed invoice rows, matched by id.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        InvoiceClassService.getInstance().refreshListRow(this,"invoice_class","invoice_class_show","id");
    }
}
