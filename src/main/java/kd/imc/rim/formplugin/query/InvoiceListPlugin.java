/*
 * Drives an invoice query list whose columns, filter panel and row restrictions depend on the
 * "querytype" and "invoicetype" show parameters, through a ListConfig loaded once per plugin
 * instance. setFilter and filterContainerInit narrow rows by organisation, tax organisation,
 * deduction purpose or collecting user. beforePackageData then fetches the config's extra detail
 * fields for the visible rows, grouped by invoice-type entity and keyed by serial number, and
 * packageData copies them into each cell. State is shared through the page cache: the current org
 * id list, the serialized filters, the detail JSON and the org combo lists. Toolbar clicks,
 * uploads, dialog callbacks and hyperlinks go to an InvoiceOperateService that
 * InvoiceOperateFactory builds from the event key.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * Implements UploadListener so that files uploaded from the toolbar come back to afterUpload and
 * are routed by their callback key.
 */
public class InvoiceListPlugin extends AbstractListPlugin implements UploadListener  {

    private static Log LOGGER = LogFactory.getLog(InvoiceListPlugin.class);

    private List<QFilter> filters = null;

    /**
     * Page-cache key for the detail JSON that beforePackageData writes and loadBodyObject reads
     * back.
     */
    private static String CACHE_DYNAMIC_DATA = "DYNAMIC_DATA";
    /**
     * Page-cache key for a JSON array of org ids. setFilter, filterContainerInit and
     * filterContainerSearchClick write it, and getCurrentOrg reads its first element.
     */
    private static String CACHE_CURRENT_ORG = "current_org_id";

    /**
     * Detail values keyed by serial number, plus a "pageId" entry that tells loadBodyObject
     * whether this copy belongs to the current page.
     */
    private JSONObject bodyObject = null;

    /**
     * Filled lazily by getListConfig and reused by the column, filter and packaging hooks.
     */
    private ListConfig listConfig = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar must be registered here, not later, or upload results would never reach
        // afterUpload.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String queryType = String.valueOf(customParams.get("querytype"));
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        Toolbar toolbar = this.getControl("toolbarap");
        if (invoiceType != null && queryType != null) {
            // Delegates to InvoiceOperateService to add the buttons that fit this query and
            // invoice type to the "toolbarap" toolbar.
            InvoiceOperateService.addToolItems(queryType, invoiceType, toolbar);
        }

        // 隐藏关闭按钮
        ViewUtil.hideToolbar(this, new String[]{"close"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        // The extension service can veto any click: when beforeItemClick returns false, nothing
        // below runs for this key.
        if (ekService.beforeItemClick(key, this)) {
            if ("close".equals(evt.getItemKey())) {
                // Hands "close" to the parent form before closing, so the parent's callback can
                // tell a plain close from a refresh request.
                getView().returnDataToParent("close");
                getView().close();
            } else if ("refresh".equals(evt.getItemKey())) {
                // 个人票夹关闭后刷新父界面
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String querytype = (String)customParams.get("querytype");
                // "refresh" only closes the form for the personal-ticket view, returning "refresh"
                // so the parent reloads. For other query types this branch does nothing.
                if ("person_ticket".equals(querytype)) {
                    getView().returnDataToParent("refresh");
                    getView().close();
                }
            } else {
                // Any other key is treated as an operation key. The service gets the current org
                // from the page cache, and a null service means no handler exists for the key.
                InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
                if (operateService != null) {
                    operateService.operate();
                }
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        String key = evt.getCallbackKey();
        // The callback key set when the upload was started selects the same operation service,
        // which then processes the uploaded files.
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.afterUpload(evt);
        }
    }

    @Override
    public void initialize() {
        BillList billlist = this.getControl("billlistap");
        // Hooking column creation here makes the config columns and hidden-column rules apply
        // before the list is first built.
        billlist.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        // The child form's action id doubles as the operation key, so a result reaches a service
        // only if the form was opened with a key the factory recognises.
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        // The message box callback id selects the service in the same way as closedCallBack does.
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.confirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * Appends the config columns to the form's own columns, then keeps only the first column for
     * each field key that is not listed in hideColumn. For example, form columns [invoice_no,
     * amount], config columns [amount, buyer_name] and hideColumn "buyer_name" give [invoice_no,
     * amount].
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        List<String> hideList = getHideColumnList();
        List<IListColumn> list = ListConfigUtil.getListColumn(getListConfig());
        // When the config yields no columns, the event's columns stay untouched and hideColumn is
        // not applied either.
        if (!CollectionUtils.isEmpty(list)) {
            List<IListColumn> existsList = e.getListColumns();
            if (!CollectionUtils.isEmpty(existsList)) {
                existsList.addAll(list);
            } else {
                // When the form defines no columns, the config list itself becomes the working
                // list.
                existsList = list;
            }
            // Seeding the set with the hidden keys makes the add below fail for hidden columns as
            // well as for duplicates, so one check removes both.
            Set<String> set = new HashSet<>(4);
            if (null != hideList) {
                set.addAll(hideList);
            }
            List<IListColumn> newList = new ArrayList<>(16);
            for (IListColumn column : existsList) {
                // Columns that are not AbstractListColumn are left out of the new list and so
                // disappear from the grid.
                if (column instanceof AbstractListColumn) {
                    AbstractListColumn ab = (AbstractListColumn) column;
                    String fieldKey = ab.getListFieldKey();
                    if (StringUtils.isEmpty(fieldKey)) {
                        // Falls back to the column key when no list field key is set, so config
                        // columns without a field key are still checked for duplicates and hiding.
                        fieldKey = ab.getKey();
                    }
                    if (set.add(fieldKey)) {
                        newList.add(column);
                    }
                }
            }
            e.setListColumns(newList);
        }
    }

    /**
     * Adds row restrictions to the event's filter list from the parent's "filters" parameter, the
     * query type, the current user and the extension service. The final list is also serialized
     * into the page cache under "filters".
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        JSONObject parentsFilters = (JSONObject) customParams.get("filters");
        Long orgId = getCurrentOrg();
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            // A single "org" from the parent becomes an equality filter and the cached current
            // org. The "orgIds" array below can add an "in" filter as well, and that array then
            // replaces the cache, so its first id becomes the current org.
            orgId = parentsFilters.getLong("org");
            if (orgId != null) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                filters.add(qFilter);
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(orgId);
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }
            List<Long> orgIds = getParentsOrgIds("org");
            if (orgIds != null && !orgIds.isEmpty()) {
                orgId = orgIds.get(0);
                QFilter qFilter = new QFilter("org", "in", orgIds);
                filters.add(qFilter);
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }

            // Tax organisation limits follow the same single-value and array rules, but the page
            // cache is not touched for them.
            Long taxOrg = parentsFilters.getLong("tax_org");
            if (taxOrg != null) {
                QFilter taxFilter = new QFilter("tax_org", "=", taxOrg);
                filters.add(taxFilter);
            }
            List<Long> taxOrgIds = getParentsOrgIds("tax_org");
            if (!CollectionUtils.isEmpty(taxOrgIds)) {
                QFilter taxFilter = new QFilter("tax_org", "in", taxOrgIds);
                filters.add(taxFilter);
            }
        }
        // Deduction views exclude purpose "2" and undeduction views exclude purpose "1". Rows with
        // any other purpose value stay visible.
        if ("deduction".equals(queryType) || "readyselect_deduction".equals(queryType)) {
            QFilter purposeFilter = new QFilter("deduction_purpose", "!=", "2");
            filters.add(purposeFilter);
        } else if("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            QFilter purposeFilter = new QFilter("deduction_purpose", "!=", "1");
            filters.add(purposeFilter);
        }
        // This check is independent of the chain above, so a taxdeduction view gets only the
        // deduction_flag filter.
        if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            QFilter qFilter = new QFilter("deduction_flag", "=", "1");
            filters.add(qFilter);
        }
        if ("person_ticket".equals(queryType)) {
            // The request context holds the user id as text, so it is parsed to match the long
            // collect_user field. A non-numeric id would throw here.
            long currentUserId = Long.parseLong(RequestContext.get().getUserId());
            QFilter qFilters = new QFilter("collect_user_entry.collect_user", "=", currentUserId);
            filters.add(qFilters);
        }
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        // The extension service can add filters built from the same show parameters. An empty or
        // null result adds nothing.
        List<QFilter> custFilters = ekService.createFilters(customParams);
        if (!CollectionUtils.isEmpty(custFilters)) {
            filters.addAll(custFilters);
        }

        // Each filter is stored in its serialized text form, so other code on this page can
        // rebuild the exact query the list used.
        List<String> cacheFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            cacheFilters.add(filter.toSerializedString());
        }
        this.getPageCache().put("filters", SerializationUtils.toJsonString(cacheFilters));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");

        Object invoiceType = customParams.get("invoicetype");
        // A blank invoicetype leaves invoicetypeLong null. A non-numeric value would make
        // Long.valueOf throw.
        Long invoicetypeLong = StringUtils.isNotBlank(invoiceType) ? Long.valueOf(invoiceType + "") : null;

        ListConfig listConfig = getListConfig();

        // 判断是否需要展示核验状态控件
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        // The check-status filter is shown only when "show_uncheck" is set to something other than
        // blank or "0".
        if(StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }

        if (listConfig != null) {
            List<FilterColumn> listFileterColumn = listConfig.getListFilterColumn();
            List<FilterColumn> listCommonFilterColumns = event.getCommonFilterColumns();
            if (!CollectionUtils.isEmpty(listFileterColumn)) {
                // Rebuilds the common filter panel from the form's own columns followed by the
                // config's columns, keeping the first column per field name. A config check_status
                // column is removed afterwards when the config hides it.
                List<FilterColumn> newList = new ArrayList<>(listFileterColumn.size());
                FilterColumn removeFilterColumn = null;

                if(!needShow) {
                    for (int i = 0; i < listFileterColumn.size(); i++) {
                        // Stops at the first config column named check_status. Only that column
                        // object is removed later.
                        if(!ObjectUtils.isEmpty(listFileterColumn.get(i)) && "check_status".equals(listFileterColumn.get(i).getFieldName())) {
                            removeFilterColumn = listFileterColumn.get(i);
                            break;
                        }
                    }
                }

                // Ends up as the last form column seen. The config columns borrow its entity type,
                // context and entry entity so they bind to the same list entity.
                FilterColumn filterColumn = null;

                Set<String> filterColumnSet = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                    for (FilterColumn column : listCommonFilterColumns) {
                        filterColumn = column;
                        boolean add = false;
                        if (column instanceof CommonBaseDataFilterColumn) {
                            // The invoice-type base-data filter is kept only for the all-invoice
                            // type in the ticket-pool or personal-ticket views. In every other
                            // case the column is dropped.
                            if ("invoice_type.name".equals(column.getFieldName())){
                                if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoicetypeLong)
                                        && ("ticket_pool".equals(queryType) || "person_ticket".equals(queryType))) {
                                    add = true;
                                }
                            } else {
                                add = true;
                            }
                        } else {
                            add = true;
                        }
                        if (add && filterColumnSet.add(column.getFieldName())) {
                            newList.add(column);
                        }
                    }
                }
                // Config columns are merged only when the form supplied at least one common
                // column, because they need one to copy their entity binding from.
                if (filterColumn != null) {
                    for (FilterColumn column : listFileterColumn) {
                        column.setEntityType(filterColumn.getEntityType());
                        column.setContext(filterColumn.getContext());
                        column.setEntryEntity(filterColumn.getEntryEntity());
                        if (filterColumnSet.add(column.getFieldName())) {
                            newList.add(column);
                        }
                    }
                }
                if(removeFilterColumn != null) {
                    newList.remove(removeFilterColumn);
                }
                // The event's list is emptied and refilled in place, since that list object is
                // what the filter container goes on to use.
                listCommonFilterColumns.clear();
                listCommonFilterColumns.addAll(newList);
            }

            // Org and tax-org defaults are set only for the listed query types.
            if (!CollectionUtils.isEmpty(listCommonFilterColumns)
                    && ("deduction".equals(queryType) || "undeduction".equals(queryType) || "taxdeduction".equals(queryType)
                    || "readyselect_deduction".equals(queryType) || "readyselect_undeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)
                    || "current_period".equals(queryType) || "ticket_pool".equals(queryType) || "person_ticket".equals(queryType))) {
                Long org = getCurrentOrg();
                List<Long> orgIds = new ArrayList<>(1);
                if (org != null) {
                    // Asks which orgs the user may see for the rim_invoice app under this
                    // permission item. The same call and arguments are used elsewhere in this
                    // class.
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice", "47150e89000000ac");
                    boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

                    // A user without all-org rights whose current org is outside the permitted
                    // list falls back to the first permitted org. For example, current org 100
                    // with permitted [200, 300] gives 200.
                    if (!isAdmin && !hasPermOrgs.contains(org)) {
                        org = hasPermOrgs.get(0);
                        orgIds.add(org);
                    } else {
                        orgIds.add(org);
                    }
                }

                Long taxOrg = null;
                JSONObject parentsFilters = (JSONObject) customParams.get("filters");
                if (!ObjectUtils.isEmpty(parentsFilters)) {
                    // Parent filters override both values. If the parent sends filters without
                    // "org", org becomes null and the org column gets a null default.
                    org = parentsFilters.getLong("org");
                    taxOrg = parentsFilters.getLong("tax_org");
                }

                for (FilterColumn filterColumn : listCommonFilterColumns) {
                    String fieldName = filterColumn.getFieldName();
                    // Both prefixes are checked, so keys such as "org.id" and "tax_org.id" are
                    // covered, and the column must be a CommonFilterColumn to accept combo items.
                    if (!fieldName.startsWith("org") && !fieldName.startsWith("tax_org")) {
                        continue;
                    }
                    if (!(filterColumn instanceof CommonFilterColumn)) {
                        continue;
                    }
                    List<ComboItem> combos = null;
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    if (fieldName.startsWith("tax_org")) {
                        combos = getOrgComboItem("tax_org");
                    } else {
                        combos = getOrgComboItem("org");
                    }
                    // Org filters are always multi-select, so a default of one id still lets the
                    // user pick more.
                    commonFilterColumn.setMulti(true);

                    // A null list means getOrgComboItem found no limit to apply: all-org rights
                    // and no parent org ids. The column then keeps its own data source and only
                    // the default is set.
                    if (combos != null) {
                        commonFilterColumn.setComboItems(combos);
                        if (combos.isEmpty()) {
                            // An empty list means no selectable org, so the default is cleared
                            // instead of pointing at an org that is not offered.
                            commonFilterColumn.setDefaultValue("");
                        } else {
                            if(fieldName.startsWith("org")){
                                if(org != null){
                                    commonFilterColumn.setDefaultValue(org + "");
                                    // Stores the permission-checked org list as the current org
                                    // while the displayed default uses org, which the parent
                                    // filters may have replaced.
                                    this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                }else{
                                    commonFilterColumn.setDefaultValue(null);
                                }
                            }else if(fieldName.startsWith("tax_org")){
                                if(taxOrg != null){
                                    commonFilterColumn.setDefaultValue(taxOrg + "");
                                }
                            }
                        }
                    } else {
                        if(fieldName.startsWith("org")){
                            if(org != null){
                                commonFilterColumn.setDefaultValue(org + "");
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                            }else{
                                commonFilterColumn.setDefaultValue(null);
                            }
                        }else if(fieldName.startsWith("tax_org")){
                            if(taxOrg != null){
                                commonFilterColumn.setDefaultValue(taxOrg + "");
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field.startsWith("org") || field.startsWith("tax_org")) {

            // Tax organisation pickers pass an org function id, "40" under the new tax-org model
            // and "10" otherwise, so only orgs with that function are listed.
            if(field.indexOf("tax") >= 0) {
                if (TenantUtils.useNewTaxOrg()) {
                    args.addCustomParam("orgFuncId", "40");
                } else {
                    args.addCustomParam("orgFuncId", "10");
                }
            }

            // Parent-supplied ids take priority: the picker is limited to them and the permission
            // check below is skipped.
            List<Long> parentsOrgIds = getParentsOrgIds(field);
            if(!CollectionUtils.isEmpty(parentsOrgIds)) {
                QFilter idsFilter = new QFilter("id", "in", parentsOrgIds);
                args.addCustomQFilter(idsFilter);
                return;
            }

            // Without parent ids, a null result or all-org rights leaves the picker unrestricted.
            // Otherwise only the permitted orgs are offered.
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView());
            if(result == null || result.hasAllOrgPerm()) {
                return;
            }
            QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
            args.addCustomQFilter(idsFilter);
        }
    }


    /**
     * Reads the parent's "orgIds" array for org-like keys and "taxOrgIds" for tax-org keys. It
     * returns null for an empty type, missing filters, any other prefix or a missing array.
     */
    private List<Long> getParentsOrgIds(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject parentsFilters = (JSONObject) customParams.get("filters");
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            if (type.startsWith("org")) {
                JSONArray orgIds = parentsFilters.getJSONArray("orgIds");
                return orgIds != null ? orgIds.toJavaList(Long.class) : null;
            } else if (type.startsWith("tax_org")) {
                JSONArray taxOrgIds = parentsFilters.getJSONArray("taxOrgIds");
                return taxOrgIds != null ? taxOrgIds.toJavaList(Long.class) : null;
            }
        }
        return null;
    }




    /**
     * Recomputes the cached current org from the search the user just ran. This keeps
     * getCurrentOrg and the operation services in step with the org filter.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice", "47150e89000000ac");
        if (customFiterList != null) {
            for (Map<String, List<Object>> customFiter : customFiterList) {
                List<Object> fieldNames = customFiter.get("FieldName");
                // Only the custom filter whose first field name is "org.id" affects the cache.
                // Other filters are ignored here.
                if (fieldNames != null && fieldNames.size() != 0 && "org.id".equals(fieldNames.get(0))) {
                    List<Object> orgIds = customFiter.get("Value");
                    boolean orgEmpty = CollectionUtils.isEmpty(orgIds);
                    if (!CollectionUtils.isEmpty(orgIds)) {
                        // A first value that is an empty string counts as no org selected, the
                        // same as an empty or missing value list.
                        orgEmpty = StringUtils.isEmpty(orgIds.get(0).toString());
                    }
                    List<Long> parentsOrgIds = getParentsOrgIds("org.id");
                    if (hasPermOrgResult.hasAllOrgPerm()) {
                        if (orgEmpty) {
                            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                                // With all-org rights and nothing selected, the parent's ids are
                                // cached. Without them the entry is removed, so getCurrentOrg
                                // falls back to the request's org.
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(parentsOrgIds));
                            } else {
                                this.getPageCache().remove(CACHE_CURRENT_ORG);
                            }
                        } else {
                            // The selected values are cached as they arrive from the filter.
                            // getCurrentOrg therefore converts the first one through
                            // BigDecimalUtil rather than assuming a Long.
                            this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                        }
                    } else {
                        if (orgEmpty) {
                            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(parentsOrgIds));
                            } else {
                                // A restricted user with no selection and no parent ids gets the
                                // full permitted list cached, so the first permitted org becomes
                                // current.
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
                            }
                        } else {
                            this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                        }
                    }
                }
            }
        } else {
            // With no custom filters at all, admins clear the cache and restricted users get their
            // permitted orgs, matching the empty-selection cases above.
            if (hasPermOrgResult.hasAllOrgPerm()) {
                this.getPageCache().remove(CACHE_CURRENT_ORG);
            } else {
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Runs once per page of results, before packageData formats the cells, so the detail map
        // is ready when cells are filled.
        ListModel listModel = (ListModel) e.getSource();

        DynamicObjectCollection collect = listModel.getQueryResult().getCollection();

        JSONObject bodyMap = new JSONObject();
        // The map always carries the page id, even when nothing is queried, so loadBodyObject can
        // match it to the current page.
        bodyMap.put("pageId", this.getView().getPageId());
        if (collect != null) {
            /*
            查询明细表对应的真实动态数据
             */
            long start = System.currentTimeMillis();
            ListConfig listConfig = getListConfig();
            if (listConfig != null) {
                List<ColumnConfig> columnList = listConfig.getListColumn();
                // Maps each referenced detail field to its display format. Fields with no format
                // are left out and are returned unformatted by dataFormat.
                Map<String, String> columnForamtMap = new HashMap<>();
                for (ColumnConfig column : columnList) {
                    if (!StringUtils.isEmpty(column.getRefField()) && !StringUtils.isEmpty(column.getDisplayFormatString())) {
                        columnForamtMap.put(column.getRefField(), column.getDisplayFormatString());
                    }
                }

                // The refMap values are the detail field names to select. They are also the keys
                // packageData uses to read each detail JSON.
                Collection<String> values = listConfig.getRefMap().values();

                DynamicProperty serialProperty = collect.getDynamicObjectType().getProperty("serial_no");
                DynamicProperty invoiceTypeProperty = collect.getDynamicObjectType().getProperty("invoice_type");
                // Detail lookup is possible only when the list rows expose both serial_no and
                // invoice_type. Otherwise the map stays empty apart from pageId.
                if (serialProperty != null && invoiceTypeProperty != null) {
                    if (!CollectionUtils.isEmpty(values)) {
                        String selectFields = String.join(",", values);
                        // serial_no is added to the select list when absent, because each result
                        // row is stored under its serial number.
                        if (selectFields.indexOf("serial_no") < 0) {
                            selectFields += ",serial_no";
                        }

                        // 获取明细表对应的全票池数据
                        Map<String, List<String>> serialMap = new HashMap<>(8);
                        for (DynamicObject obj : collect) {
                            String serialNo = obj.getString("serial_no");
                            Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                            // Each invoice type resolves to the entity holding its details, so
                            // rows are grouped into one query per entity. For example, three rows
                            // of one type and two of another give two queries.
                            String entity = InputInvoiceTypeEnum.getEntity(invoice_type);

                            List<String> list = serialMap.get(entity);
                            if (list == null) {
                                list = new ArrayList<>(8);
                            }
                            list.add(serialNo);
                            serialMap.put(entity, list);
                        }

                        // 组装查询条件，获取全票池数据
                        for (Map.Entry<String, List<String>> entry : serialMap.entrySet()) {
                            QFilter filter2 = new QFilter("serial_no", "in", entry.getValue());
                            String entity = entry.getKey();
                            try {
                                // A failure for one entity is logged and skipped, so rows from
                                // other entities still get their detail values.
                                DynamicObjectCollection bodyCollect = QueryServiceHelper.query(entry.getKey(), selectFields, new QFilter[]{filter2});
                                if (bodyCollect != null) {
                                    String[] fields = selectFields.split(",");
                                    for (DynamicObject body : bodyCollect) {
                                        String serialNo = body.getString("serial_no");

                                        JSONObject bodyJson = new JSONObject();
                                        for (String field : fields) {
                                            // Every selected field is passed through dataFormat
                                            // with that field's configured format, if any, before
                                            // it is stored.
                                            bodyJson.put(field, dataFormat(body.get(field), columnForamtMap.get(field), entry.getKey(), field));
                                        }
                                        bodyMap.put(serialNo, bodyJson);
                                    }
                                }
                            } catch (Exception ex) {
                                LOGGER.info("全票池查询明细错误" + entity + ":" + selectFields);
                            }
                        }
                    }
                }
            }

            LOGGER.info("全票池查询明细耗时：" + (System.currentTimeMillis() - start));
        }
        // Keeps the map in memory and in the page cache. loadBodyObject can then restore it
        // whenever this field is null or belongs to another page.
        bodyObject = bodyMap;

        this.getPageCache().put(CACHE_DYNAMIC_DATA, bodyMap.toJSONString());
    }

    /**
     * Turns a detail value into display form. Null is returned as is. A string first becomes its
     * combo item caption for that entity and field when one exists. With a format, a Date goes
     * through DateUtils.format and a BigDecimal through DecimalFormat, so 1234.5 with "#,##0.00"
     * gives "1,234.50". Any other value, or any value without a format, is returned unchanged.
     */
    private Object dataFormat(Object value, String formatStr, String entityName, String field) {
        if (value == null) {
            return value;
        } else if (value instanceof String) {
            String comboItemName = MetadataUtil.getComboItemName(entityName, field, String.valueOf(value));
            if (StringUtils.isNotEmpty(comboItemName)) {
                return comboItemName;
            }
        }

        if (StringUtils.isEmpty(formatStr)) {
            return value;
        }

        if (value instanceof Date) {
            return DateUtils.format((Date) value, formatStr);
        } else if (value instanceof BigDecimal) {
            DecimalFormat decimalFormat = new DecimalFormat(formatStr);
            return decimalFormat.format(value);
        }
        return value;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        // The resource column is shown under its older display name and bypasses the config lookup
        // entirely.
        if ("resource".equals(key)) {
            String resource = (String) e.getFormatValue();
            e.setFormatValue(CollectTypeConstant.getOldResouceName(resource));
            return;
        }
        ListConfig listConfig = getListConfig();
        if (listConfig != null) {
            // A column listed in refMap takes its value from the detail map rather than from the
            // list row. A column in the encrypt set is passed through
            // InvoiceConvertService.encrypt.
            String refKey = listConfig.getRefMap().get(key);
            boolean encrypt = listConfig.getEncryptFieldSet().contains(key);
            if (StringUtils.isNotEmpty(refKey)) {

                DynamicObject rowData = e.getRowData();
                String serial_no = rowData.getString("serial_no");

                JSONObject json;
                // Reloads the detail map first, since this plugin instance may not have run
                // beforePackageData for the current page.
                loadBodyObject();
                json = bodyObject.getJSONObject(serial_no);
                // A row whose serial number has no detail entry keeps the value the list produced.
                if (json != null) {
                    if (encrypt) {
                        e.setFormatValue(InvoiceConvertService.encrypt(json.get(refKey)));
                    } else {
                        e.setFormatValue(json.get(refKey));
                    }
                }
            } else if (encrypt) {
                // Encrypted columns that are not referenced columns encrypt the list's own
                // formatted value.
                e.setFormatValue(InvoiceConvertService.encrypt(e.getFormatValue()));
            }
        }
    }

    private void loadBodyObject() {
        String pageId = this.getView().getPageId();
        // Reloads when nothing is held or the held map belongs to another page. A missing cache
        // entry yields an empty map, so lookups then return null instead of failing.
        if (this.bodyObject == null || !pageId.equals(this.bodyObject.get("pageId"))) {
            String cachData = this.getPageCache().get(CACHE_DYNAMIC_DATA);
            if (StringUtils.isNotEmpty(cachData)) {
                bodyObject = JSONObject.parseObject(cachData);
            } else {
                bodyObject = new JSONObject();
            }
            bodyObject.put("pageId", pageId);
        }
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /**
     * Returns the cached config, loading it on the first call from the querytype and invoicetype
     * params. A null result is not cached, so the lookup repeats on later calls.
     */
    private ListConfig getListConfig() {
        if (listConfig != null) {
            return listConfig;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        listConfig = loadListConfig(String.valueOf(queryType), String.valueOf(invoiceType));
        return listConfig;
    }


    /**
     * Protected so that a subclass can supply a different config for the same query and invoice
     * type.
     */
    protected ListConfig loadListConfig(String queryType, String invoiceType) {
        if (queryType != null) {
            return ListConfigUtil.getListConfig(queryType, invoiceType);
        }
        return null;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default link handling. The clicked field name selects a service,
        // and it runs on the row under the link.
        args.setCancel(true);
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(args.getFieldName(), null, this);
        if (service != null) {
            HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
            BillList list = (BillList) hyperEvt.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            service.operate(currentSelectedRowInfo);
        }

    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // A double click always opens the invoice detail through the "invoice_no" link service
        // instead of the platform's default bill view.
        evt.setCancel(true);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        InvoiceOperateService service = new InvoiceDetailHyperLinkService("invoice_no", this);
        service.operate(currentListSelectedRow);
    }

    /**
     * Returns the first id in the cached org list, or the request's org when the cache is missing,
     * empty or just "[]". For example, ["123","456"] gives 123. A cached value that is not a list
     * is parsed as a plain long.
     */
    private Long getCurrentOrg() {
        String org = getPageCache().get(InvoiceListPlugin.CACHE_CURRENT_ORG);
        if (org != null && StringUtils.isNotEmpty(StringUtil.stripChar(StringUtil.stripChar(org, '['), ']'))) {
            Object orgObj = JSONObject.parse(org);
            if (orgObj instanceof List) {
                List<Object> orgList = (List<Object>) orgObj;
                // Cached ids may be strings or numbers depending on which method wrote them, so
                // they are converted through BigDecimal before longValue.
                return BigDecimalUtil.transDecimal(orgList.get(0)).longValue();
            } else {
                return Long.parseLong(org);
            }
        } else {
            return RequestContext.get().getOrgId();
        }
    }

    /**
     * Builds the org choices for "org" or "tax_org" and caches them per type. It returns null when
     * the user has all-org rights and no parent ids, since no restriction applies. The request's
     * org is then moved to the front of the list.
     */
    protected List<ComboItem> getOrgComboItem(String type) {
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache + type);
        // The marker records the unrestricted case, so later calls skip the permission check and
        // return null straight away.
        if ("hasAllOrgPerm".equals(orgListCacheString)) {
            return null;
        }
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice", "47150e89000000ac");
            List<Long> parentsOrgIds = getParentsOrgIds(type);
            ORM orm = ORM.create();
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                orgList = new ArrayList<>();
                QFilter idQFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                // Tax-org choices are limited to the org structure view that matches the tax-org
                // model in use, "40" or "10_taxc".
                if ("tax_org".equals(type)) {
                    if (TenantUtils.useNewTaxOrg()) {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "40"));
                    } else {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "10_taxc"));
                    }
                }

                DynamicObjectCollection col = orm.query("bos_org_structure", "org.id as id,org.name as name,parent.id", new QFilter[]{idQFilter});
                for (DynamicObject org : col) {
                    if (org == null) {
                        continue;
                    }
                    Long pkValue = (Long) org.getPkValue();
                    // When the parent passed ids, permitted orgs outside that list are skipped.
                    if (!CollectionUtils.isEmpty(parentsOrgIds) && !parentsOrgIds.contains(pkValue)) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(pkValue));
                    map.put("name", org.getString("name"));
                    orgList.add(map);
                }
            } else {
                if (CollectionUtils.isEmpty(parentsOrgIds)) {
                    this.getPageCache().put(orgListCache + type, "hasAllOrgPerm");
                    return null;
                }
                // An admin limited by parent ids gets exactly those orgs, looked up by id in
                // bos_org.
                QFilter idFilter = new QFilter("id", "in", parentsOrgIds);
                DynamicObjectCollection col = orm.query("bos_org", "id,name", idFilter.toArray());
                orgList = new ArrayList<>();
                for (DynamicObject org : col) {
                    if (org == null) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(org.getPkValue()));
                    map.put("name", org.getString("name"));
                    orgList.add(map);
                }
            }
            // The list is cached as JSON per type. Later calls, such as another org column,
            // deserialize it instead of querying again.
            this.getPageCache().put(orgListCache + type, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }

        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> map : orgList) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);
            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }
        // Swaps the request org with the first entry, so [A, B, C] with current org C becomes [C,
        // B, A]. Index 0 needs no swap, and -1 means the org is not offered.
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful voucher generation or deletion triggers the reload. Failed attempts
        // leave the selection intact.
        boolean isVoucherOperate = ("generatevoucher".equals(operateKey) || "deletevoucher".equals(operateKey))
                && operationResult.isSuccess();
        if (isVoucherOperate) {
            BillList billlist = this.getControl("billlistap");
            // 清除选择并刷新列表
            billlist.clearSelection();
            billlist.refresh();
        }
    }

    private List<String> getHideColumnList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        List<String> hideList = new ArrayList<>(8);

        // hideColumn is cast to String, so it must be passed as text. Pieces are not trimmed and
        // empty ones are skipped: "a,,b" gives [a, b], while "a, b" gives [a, " b"].
        String hideColumn = (String) customParams.get("hideColumn");
        if(StringUtils.isNotEmpty(hideColumn)){
            String [] columns = hideColumn.split(",");
            for(String column : columns){
                if (StringUtils.isNotEmpty(column)) {
                    hideList.add(column);
                }
            }
        }
        return hideList;
    }

}
