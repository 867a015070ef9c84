/*
 * Runs a report query form in which the user ticks up to three statistics dimensions, which are
 * the fields whose names end in "_check". The order in which they were ticked is kept in the page
 * cache under the page id plus "checkSeqList", as a comma-joined list. propertyChanged and
 * afterSetModelValue send each tick through changeCheck, which keeps that list and the "x/3" label
 * in step. verifyQuery stops a query while the list is empty. beforeQuery turns the list into a
 * name-to-position JSON and adds org permission filters. hyperLinkClick passes the list, the
 * clicked row and the current filters to a detail form.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.imc.rim.common.license.LicenseReportPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.formplugin.report.rptinput.constant.RptInputConstant;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

public class RptInputPlugin  extends LicenseReportPlugin implements HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the "reportlistap" list is what sends its hyperlink cells to
        // hyperLinkClick below.
        ReportList reportList = this.getView().getControl("reportlistap");
        // 注册反查超链接事件
        reportList.addHyperClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        String pageId = this.getView().getPageId();
        // A new form starts with no dimension order, so the cached sequence is dropped before the
        // label is reset to zero of three.
        this.getView().getPageCache().remove(pageId + "checkSeqList");
        //维度标题重置
        Label label = this.getControl("labelap1");
        label.setText(ResManager.loadKDString("已选择 0/3 个维度", "RptInputPlugin_10", "imc-rim-formplugin"));
        initDefaultValue();
    }

    /**
     * After the base handling, this turns on both filtering and sorting for every report column
     * passed in.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent sortAndFilter : allColumns) {
            sortAndFilter.setFilter(true);
            sortAndFilter.setSort(true);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the dimension checkboxes drive the selection list, so changes to any other field
        // are ignored here.
        if (!name.endsWith("_check")) {
            return;
        }

        Boolean checkBoxValue = (Boolean) getModel().getValue(name);
        // changeCheck rewrites the cached sequence, so it must run before the cache is read back
        // here to count the selected dimensions for the label.
        changeCheck(name, checkBoxValue);
        String pageId = this.getView().getPageId();
        String checkSeqListStr = this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(StringUtils.split(checkSeqListStr, ","));
        Label label = this.getControl("labelap1");
        label.setText(String.format(ResManager.loadKDString("已选择%1$s/3 个维度", "RptInputPlugin_9", "imc-rim-formplugin"),checkSeqList.size()));
    }

    /**
     * 初始化默认值
     */
    private void initDefaultValue() {
        // The default creation-date range runs from the date DateUtils.getFirstDateOfThreeMonth
        // gives for today, up to today.
        Date threeMonthAgo = DateUtils.getFirstDateOfThreeMonth(new Date());
        getModel().setValue("create_time_startdate", threeMonthAgo);
        getModel().setValue("create_time_enddate", new Date());
    }

    /**
     * Keeps the cached selection order in step with one checkbox change. The list is rebuilt from
     * the comma string, edited, and then written back joined with commas, so an empty result is
     * stored as an empty string.
     */
    private void changeCheck(String name, Boolean checkBoxValue) {
        String pageId = this.getView().getPageId();
        String checkSeqListStr = this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Lists.newArrayList();
        if (StringUtils.isNotEmpty(checkSeqListStr)) {
            for (String s : checkSeqListStr.split(",")) {
                checkSeqList.add(s);
            }
        }
        //单价check与税收分类check互斥并清空预前历史选择记录
        if ((StringUtils.equals(name, RptInputConstant.UNITPRICE_CHECK) ||
                StringUtils.equals(name, RptInputConstant.TAX_CHECK)) && checkSeqList.size() > 0){
            // This applies whether the unit price or tax box was ticked or unticked: every earlier
            // choice is set false in the model and the list is emptied. For example, [a_check,
            // b_check] followed by ticking the tax box ends as the tax box alone.
            List<String> copyList = new ArrayList<>(Arrays.asList(new String[checkSeqList.size()]));
            Collections.copy(copyList,checkSeqList);
            copyList.stream().forEach(i -> getModel().setValue(i, false));
            checkSeqList.clear();
        }
        if (checkBoxValue) {
            //单价check不与check互斥并清空预前历史选择记录
            if (checkSeqList.size() == 1 && checkSeqList.contains(RptInputConstant.UNITPRICE_CHECK)){
                getModel().setValue(RptInputConstant.UNITPRICE_CHECK, false);
                checkSeqList.clear();
            }
            //税收分类check不与check互斥并清空预前历史选择记录
            if (checkSeqList.size() == 1 && checkSeqList.contains(RptInputConstant.TAX_CHECK)){
                getModel().setValue(RptInputConstant.TAX_CHECK, false);
                checkSeqList.clear();
            }
            // Caps the selection at three by dropping the oldest entry. With [a, b, c] stored,
            // ticking d unticks a and leaves [b, c, d].
            if (checkSeqList.size() > 2){
                String checkName = checkSeqList.get(0);
                getModel().setValue(checkName, false);
                checkSeqList.remove(checkName);
            }
            // New ticks are appended, so a field's position in the list records the order in which
            // it was selected.
            checkSeqList.add(name);
        } else {
            // Unticking a field that is not in the list leaves the list unchanged.
            if (checkSeqList.contains(name)) {
                checkSeqList.remove(name);
            }
        }

        //清空商品名称并设置显示隐藏
        if (!(checkSeqList.contains(RptInputConstant.TAX_CHECK) || checkSeqList.contains(RptInputConstant.UNITPRICE_CHECK))) {
            // The check uses the list as it stands after this change, so unticking the last tax or
            // unit price dimension also wipes the goods name value.
            getModel().setValue("goods_name", "");
            getView().setVisible(false,"goods_name");
        }else{
            getView().setVisible(true,"goods_name");
        }
        // The joined string is the only store of the order, and the other handlers read it back
        // from here.
        this.getView().getPageCache().put(pageId + "checkSeqList", checkSeqList.stream().collect(Collectors.joining(",")));
    }
    /**
     * Applies a saved scheme by copying every property value into the model and replaying each
     * ticked checkbox through changeCheck. The rebuilt sequence therefore follows the scheme's
     * property order, not the order in which the user first ticked. The count label and the view
     * are refreshed afterwards.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        DataEntityPropertyCollection properties = scheme.getDynamicObjectType().getProperties();

        for (IDataEntityProperty prop : properties) {
            Object val = scheme.get(prop.getName());
            this.getModel().setValue(prop.getName(), val);
            if (prop.getName().endsWith("_check") && (Boolean) val) {
                changeCheck(prop.getName(), (Boolean) val);
            }
        }
        String pageId = this.getView().getPageId();
        String checkSeqListStr = this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(StringUtils.split(checkSeqListStr, ","));
        Label label = this.getControl("labelap1");
        label.setText(String.format(ResManager.loadKDString("已选择%1$s/3 个维度","RptInputPlugin_9","imc-rim-formplugin"),
                checkSeqList.size()));
        this.getView().updateView();
    }

    /**
     * 查询之前事件
     * @param queryParam 查询信息
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Clearing the sort info makes each query start without a carried-over sort.
        queryParam.setSortInfo("");
        String formId = (String) getView().getFormShowParameter().getCustomParams().get("formId");
        String configKey = formId + "_reportlistap_gridConfig";
        // Removes the current user's saved grid settings for the report list. The settings key is
        // built from the "formId" custom parameter plus "_reportlistap_gridConfig".
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
        String pageId = this.getView().getPageId();
        String checkSeqListStr = this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(checkSeqListStr.split(","));
        // checkSeqMap maps each dimension field to its position as a string. For example,
        // "a_check,b_check" becomes {"a_check":"0","b_check":"1"}, which is stored in the page
        // cache under "customParam".
        JSONObject checkSeqMap = new JSONObject();
        // When the list is empty, positions come instead from the query's filter items whose
        // "_check" value is true, in filter order.
        if (checkSeqList.size() == 0) {
            ReportQueryParam queryParam1 = this.getView().getQueryParam();
            List<FilterItemInfo> filterItems = queryParam1.getFilter().getFilterItems();
            List<FilterItemInfo> checkList = filterItems.stream().filter(f -> f.getPropName().endsWith("_check") && Boolean.TRUE.equals(f.getValue())).collect(Collectors.toList());
            for (int i = 0; i < checkList.size(); i++) {
                checkSeqMap.put(checkList.get(i).getPropName(), String.valueOf(i));
            }
        } else {
            for (int i = 0; i < checkSeqList.size(); i++) {
                checkSeqMap.put(checkSeqList.get(i), String.valueOf(i));
            }
        }
        getPageCache().put("customParam", checkSeqMap.toJSONString());
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(),
                "rim_rpt_input",
                "47150e89000000ac"
        );
        // Users with permission on all orgs get no org filter. For everyone else, the query's
        // QFilters are replaced by a single org restriction.
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        if (!isAdmin) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            List<QFilter> filters = Lists.newArrayList();
            if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                QFilter orgFilter = new QFilter("org", "in", hasPermOrgs);
                filters.add(orgFilter);
            } else {
                // When no org is permitted, the filter compares org to the fixed value "-100"
                // instead of using an empty in-list.
                QFilter orgFilter = new QFilter("org", "=", "-100");
                filters.add(orgFilter);
            }
            queryParam.getFilter().setQFilters(filters);
        }

    }

    /**
     * 查询校验
     * @param queryParam 过滤条件
     * @return true:校验通过 false:校验不通过
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A query runs only when a dimension sequence is cached. Otherwise a tip is shown, every
        // "_check" filter value is set to false, and false is returned.
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        String pageId = this.getView().getPageId();
        String checkSeqListStr = this.getView().getPageCache().get(pageId + "checkSeqList");
        if (StringUtils.isEmpty(checkSeqListStr))
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "RptInputPlugin_11", "imc-rim-formplugin"));
            filterItems.stream().filter(f -> f.getPropName().endsWith("_check")).forEach(f -> f.setValue(false));
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // The detail form's custom parameters start from the clicked row's fields, converted to a
        // map.
        Map<String, Object> customParams = DynamicObjectUtil.dynamicObject2Map(rowData);
        String pageId = this.getView().getPageId();
        String checkSeqListStr = this.getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(checkSeqListStr.split(","));
        customParams.put("checkSeqList", checkSeqList);
        ReportQueryParam queryParam = this.getView().getQueryParam();
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo f : filterItems) {
            // A filter value is passed only where the row has no non-empty value of the same name,
            // and it goes under the name plus "_query". For example, an "org" filter missing from
            // the row arrives as "org_query".
            if (ObjectUtils.isEmpty(customParams.get(f.getPropName()))) {
                customParams.put(f.getPropName() + "_query", f.getValue());
            }
        }
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(),
                "rim_rpt_input",
                "47150e89000000ac"
        );
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        // The detail form receives the same all-org permission result that beforeQuery uses,
        // together with the QFilters currently on the view's query.
        customParams.put("isAdmin", isAdmin);
        List<QFilter> authList = queryParam.getFilter().getQFilters();
        customParams.put("authList", authList);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_rpt_detail_main");
        // The detail form opens in a new main tab, titled with the localized caption set next.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("发票统计明细", "RptInputPlugin_12", "imc-rim-formplugin"));
        this.getView().showForm(showParameter);
    }
}
