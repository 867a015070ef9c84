/*
 * Builds an invoice warning dashboard from per-organization figures stored in
 * rim_inv_warning_data, plus a live count from rim_invoice. It shows card values, a pie of normal
 * versus exception invoices and a bar chart of ten exception categories, for either the current
 * month or the accumulated period. afterCreateNewData sets the default organization and dates and
 * draws the monthly view; the tab, the query button and the clicks on the chart or cards then
 * redraw the view or open the warning list in a modal form. The page cache holds state between
 * events: "current_tab" is written on tab switch and read by the query button, and "data_period"
 * is written by showData and read when the list form is opened.
 */
package kd.imc.rim.formplugin.collector;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Besides the form events, it registers itself on the "tabap" tab so that switching tabs reaches
 * tabSelected.
 */
public class InvoiceWarningPlugin extends LicenseFormPlugin implements TabSelectListener {

    /**
     * Both toolbars get the item click listener in registerListener, but itemClick reacts only to
     * the "query" item.
     */
    private static final String TOP_TOOL_BARAP = "toolbarap1";

    private static final String CHART_TOOL_BARAP = "toolbarap";

    /**
     * Each row in this entity holds one precomputed figure: a data_type key and its data_value,
     * per org and data_period. The count and sum helpers below read it.
     */
    private static final String RIM_INV_WARNING_TABLE = "rim_inv_warning_data";


    //柱状图显示的各类异常的名称
    private static List<String> getNames() {
        // The order here must match the order of values added to invoiceDatas in showData, because
        // the bar at index i takes the name at index i. Both lists hold ten entries.
        List<String> list = new ArrayList<>(16);
        list.add(ResManager.loadKDString("作废", "InvoiceWarningPlugin_36", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("红冲", "InvoiceWarningPlugin_37", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("异常", "InvoiceWarningPlugin_38", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("失控", "InvoiceWarningPlugin_39", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("查验失败", "InvoiceWarningPlugin_40", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("黑名单", "InvoiceWarningPlugin_41", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("敏感词发票", "InvoiceWarningPlugin_42", "imc-rim-formplugin",
                new Object[0]));
        list.add(ResManager.loadKDString("电票非源文件", "InvoiceWarningPlugin_43", "imc-rim-formplugin",
                new Object[0]));
        list.add(ResManager.loadKDString("专票购方信息不完整",
                "InvoiceWarningPlugin_44", "imc-rim-formplugin", new Object[0]));
        list.add(ResManager.loadKDString("超期限报销发票",
                "InvoiceWarningPlugin_45", "imc-rim-formplugin", new Object[0]));
        return list;
    }

    @Override
    public void registerListener(EventObject e) {
        // The chart and the seven card controls all report to click(), which tells them apart by
        // event type and control key.
        super.registerListener(e);
        Tab tab = (Tab) this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners(TOP_TOOL_BARAP);
        this.addItemClickListeners(CHART_TOOL_BARAP);
        this.addClickListeners(
                "histogramchartap", "new_risk", "big_amount",
                "beyond60",
                "beyond90", "undeduction",
                "selected", "exception_num");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        // 获取组织
        List<Long> orgList = getOrgList();
        // With no tab switch yet, the cache has no entry, so "monthly" is assumed, which matches
        // the monthly view drawn in afterCreateNewData.
        String currentTab =getView().getPageCache().get("current_tab");
        if(StringUtils.isEmpty(currentTab)){
            currentTab = "monthly";
        }
        // 点击查询
        if ("query".equals(evt.getItemKey()) && "monthly".equals(currentTab)) {
            showData(orgList, Boolean.FALSE);
        } else if ("query".equals(evt.getItemKey()) && "all".equals(currentTab)) {
            showData(orgList, Boolean.TRUE);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Data is redrawn first, and then the tab is cached for later query clicks. The start date
        // and the word beside it are hidden on the accumulated tab, since that view does not
        // filter on a start date.
        String tabKey = tabSelectEvent.getTabKey();
        List<Long> orgList = getOrgList();
        if ("all".equals(tabKey)) {
            showData(orgList, Boolean.TRUE);
            getView().getPageCache().put("current_tab", "all");
            getView().setVisible(Boolean.FALSE, new String[]{"startdatefield"});
            getView().setVisible(Boolean.FALSE, new String[]{"midword"});
        }
        if ("monthly".equals(tabKey)) {
            showData(orgList, Boolean.FALSE);
            getView().getPageCache().put("current_tab", "monthly");
            getView().setVisible(Boolean.TRUE, new String[]{"startdatefield"});
            getView().setVisible(Boolean.TRUE, new String[]{"midword"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org field is multi-valued, so the default is a one-element array holding the current
        // user's organization.
        getModel().setValue("org", new Long[]{RequestContext.get().getOrgId()});
        Date warningExecuteDate = new Date();
        // The end date shown is the time cached under "rim_warning_execute_time" when present,
        // else now. It later becomes the endTime passed to the list form.
        String warningDateStr = CacheHelper.get("rim_warning_execute_time");
        if (!ObjectUtils.isEmpty(warningDateStr)) {
            warningExecuteDate = DateUtils.stringToDate(warningDateStr, "yyyy-MM-dd HH:mm:ss");
        }
        getModel().setValue("createdatefield", warningExecuteDate);
        // The start date is the first day of the current month, the same lower bound showData
        // applies to rim_invoice in the monthly view.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        getModel().setValue("startdatefield", firstDateOfTheMonth);

        Image image = (Image) this.getControl("imageap");
        image.setUrl("/icons/pc/label/fpy_warning.png");
        //获取组织List
        List<Long> orgList = getOrgList();
        // The first draw is always the monthly view (isAll false), consistent with the "monthly"
        // default read in itemClick.
        showData(orgList, Boolean.FALSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // A chart click is handled first and returns; its clicked name, such as a bar category
        // label, is passed unchanged as the warning type, with tips off. A blank name does
        // nothing. Any other event is treated as coming from a Control.
        if (evt instanceof ChartClickEvent) {
            ChartClickEvent chartClickEvent = (ChartClickEvent) evt;
            String clickName = chartClickEvent.getName();
            if (StringUtils.isBlank(clickName)) {
                return;
            }
            showWarningList(clickName, false);
            return;
        }
        Control control = (Control) evt.getSource();
        // Each card key maps to a warning type of the same name and opens the list with tips on.
        if ("new_risk".equals(control.getKey())) {
            showWarningList("new_risk", true);
            return;
        }
        // Clicking the exception count label opens the same "new_risk" list as the new_risk card,
        // but with tips off.
        if ("exception_num".equals(control.getKey())) {
            showWarningList("new_risk", false);
            return;
        }
        if ("big_amount".equals(control.getKey())) {
            showWarningList("big_amount", true);
            return;
        }
        if ("beyond60".equals(control.getKey())) {
            showWarningList("beyond60", true);
            return;
        }
        if ("beyond90".equals(control.getKey())) {
            showWarningList("beyond90", true);
            return;
        }
        if ("undeduction".equals(control.getKey())) {
            showWarningList("undeduction", true);
            return;
        }
        if ("selected".equals(control.getKey())) {
            showWarningList("selected", true);
            return;
        }
    }

    //组织列表
    private List<Long> getOrgList() {
        // Reads the base data id from the fbasedataid_id column of each selected row. An empty or
        // null selection falls back to the current organization, so the result always holds at
        // least one id.
        List<Long> orgList = new ArrayList<>();

        DynamicObjectCollection orgCollection = (DynamicObjectCollection) getModel().getValue("org");
        if (CollectionUtils.isNotEmpty(orgCollection)) {
            for (int i = 0; i < orgCollection.size(); i++) {
                orgList.add(orgCollection.get(i).getLong("fbasedataid_id"));
            }
        } else {
            orgList.add(RequestContext.get().getOrgId());
        }
        return orgList;
    }

    /**
     * 发票清单
     *
     * @param warningType 预警类型
     */
    private void showWarningList(String warningType, boolean isShowTips) {
        // Opens rim_inv_warning_list as a modal form. All filtering inputs go through custom
        // parameters, and a close callback is keyed by the same form id.
        FormShowParameter param = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("warningType", warningType);
        // The five card types are always accumulated figures, so "1" is forced here to match
        // cardDataFilter in showData. Other types, such as chart categories and new_risk, take the
        // period of the last showData call: "0" after a monthly draw and "1" after an accumulated
        // one.
        if ("beyond60".equals(warningType) || "beyond90".equals(warningType) || "big_amount".equals(warningType)
                || "undeduction".equals(warningType) || "selected".equals(warningType)) {
            // 60天内发票、90天内发票、大额发票、未抵扣发票、已勾选发票为累计发票
            customParams.put("dataPeriod", "1");
        } else {
            customParams.put("dataPeriod", getView().getPageCache().get("data_period"));
        }
        // Organizations are re-read from the model at click time, so a selection changed without
        // pressing query is still used here, even though the dashboard may show older figures.
        List<Long> orgList = getOrgList();
        customParams.put("orgList", orgList);
        customParams.put("startTime", getModel().getValue("startdatefield"));
        // endTime comes from createdatefield, which was filled in afterCreateNewData, and not from
        // the current time.
        customParams.put("endTime", getModel().getValue("createdatefield"));
        customParams.put("isShowTips", isShowTips);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_warning_list");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_warning_list");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    private int countInvoiceNum(QFilter dataFilter, String data_type) {
        // Works on a copy so that the caller's shared filter stays reusable; showData passes the
        // same chartDataFilter or cardDataFilter to many calls in a row.
        QFilter numCountFilter = dataFilter.copy();
        numCountFilter.and("data_type", "=", data_type);
        // The value column is aliased to the data_type name so that getInt can read it by that
        // key.
        String selectFields = "data_value as ".concat(data_type);
        DynamicObjectCollection data = QueryServiceHelper.query(RIM_INV_WARNING_TABLE, selectFields, numCountFilter.toArray());
        if (CollectionUtils.isEmpty(data)) {
            return 0;
        }
        int countAll = 0;
        int singleOrgCount = 0;
        // There may be one row per organization, and the rows are summed. For example, org A with
        // 3 and org B with 5 gives 8. No rows gives 0, and null rows are skipped.
        for (DynamicObject dynamicObject : data) {
            if (dynamicObject == null) {
                continue;
            }
            singleOrgCount = dynamicObject.getInt(data_type);
            countAll += singleOrgCount;
        }
        return countAll;
    }

    private BigDecimal sumInvoiceAmount(QFilter dataFilter, String data_type) {
        // Same query shape as countInvoiceNum, but the per-organization values are summed as
        // BigDecimal.
        QFilter numCountFilter = dataFilter.copy();
        numCountFilter.and("data_type", "=", data_type);
        String selectFields = "data_value as ".concat(data_type);
        DynamicObjectCollection data = QueryServiceHelper.query(RIM_INV_WARNING_TABLE, selectFields, numCountFilter.toArray());
        if (CollectionUtils.isEmpty(data)) {
            return BigDecimal.ZERO;
        }
        BigDecimal sumAll = BigDecimal.ZERO;
        BigDecimal singleOrgAmount = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : data) {
            if (dynamicObject == null) {
                continue;
            }
            singleOrgAmount = dynamicObject.getBigDecimal(data_type);
            sumAll = sumAll.add(singleOrgAmount);
        }
        // The result is in units of ten thousand, truncated to two decimals. For example,
        // 123456.78 + 10000 = 133456.78, divided by 10000 gives 13.345678, and rounding down gives
        // 13.34. Dividing by 10000 always has an exact decimal quotient, so the unscaled divide
        // cannot throw.
        return sumAll.divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_DOWN);
    }

    /**
     * 本月发票 累计发票
     *
     * @param orgList
     * @param isAll   是否累计发票
     */
    private void showData(List<Long> orgList, Boolean isAll) {

        // Fallback for an empty or null list, so the "in" filters below always receive an
        // organization.
        if (CollectionUtils.isEmpty(orgList)) {
            orgList = new ArrayList<>(1);
            orgList.add(RequestContext.get().getOrgId());
        }


        // "1" selects the accumulated rows and "0" the current-month rows. The value is cached
        // because showWarningList forwards it for chart and exception-count clicks.
        String dataPeriod = isAll ? "1" : "0";
        getView().getPageCache().put("data_period", dataPeriod);
        // The chart figures and the exception count and amount follow the tab. The card filter is
        // fixed to "1", so the big-amount, 60/90-day, undeduction and selected cards always show
        // accumulated values, whichever tab is active.
        QFilter chartDataFilter = new QFilter("org", "in", orgList).and("data_period", "=", dataPeriod);
        QFilter cardDataFilter = new QFilter("org", "in", orgList).and("data_period", "=", "1");
        // 作废发票(数量)
        int abounded_num = countInvoiceNum(chartDataFilter, "abounded_num");
        // 红冲发票
        int red_num = countInvoiceNum(chartDataFilter, "red_num");
        // 异常发票
        int abnormal_num = countInvoiceNum(chartDataFilter, "abnormal_num");
        // 失控发票
        int lost_control_num = countInvoiceNum(chartDataFilter, "lost_control_num");
        // 查验失败发票
        int check_fail_num = countInvoiceNum(chartDataFilter, "check_fail_num");
        // 黑名单发票
        int black_list = countInvoiceNum(chartDataFilter, "black_list");
        // 敏感词发票
        int sensitive_words = countInvoiceNum(chartDataFilter, "sensitive_words");
        // 电票非源文件
        int unoriginal_einvoice = countInvoiceNum(chartDataFilter, "unoriginal_einvoice");
        // 专票购方信息不完整
        int special_uncompelete = countInvoiceNum(chartDataFilter, "special_uncompelete");
        // 超期限报销发票
        int beyond_expense_date = countInvoiceNum(chartDataFilter, "beyond_expense_date");
        // 本月异常发票  累计异常发票
        int exceptionCount = countInvoiceNum(chartDataFilter, "exception_count");
        // 本月异常发票金额  累计异常发票金额
        BigDecimal exceptionAmount = sumInvoiceAmount(chartDataFilter, "exception_amount");
        /*
         *  卡片指标
         */
        // 卡片中的异常发票数
        Label numTag = (Label) this.getControl("exception_num");
        // 卡片中的异常发票金额
        Label sumTag = (Label) this.getControl("exception_sum");
        // The same exception count and amount are also written into model fields further down.
        numTag.setText(String.valueOf(exceptionCount));
        sumTag.setText(String.valueOf(exceptionAmount));

        // 全部发票
        QFilter mainInvoiceFilter = new QFilter("delete", "=", '1').and("org", "in", orgList);
        if ("0".equals(dataPeriod)) {
            // 查询当前月份的发票金额
            Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
            mainInvoiceFilter.and("createtime", ">=", firstDateOfTheMonth);
        }
        Date warningExecuteDate = new Date();
        if (!ObjectUtils.isEmpty(warningExecuteDate)) {
            mainInvoiceFilter.and("createtime", "<=", warningExecuteDate);
        }
        // A single aggregate row: a count of serial numbers, and the amount sum, which is not used
        // further here.
        DynamicObject invoiceResult = QueryServiceHelper.queryOne("rim_invoice", "sum(total_amount) as amount, count(serial_no) as num", mainInvoiceFilter.toArray());

        int sumCount = invoiceResult.getInt("num");
        int normalCount = sumCount;
        // Normal invoices are the total minus the exception count, unless the exception count is
        // larger, in which case the total is kept. For example, 50 total and 8 exceptions gives
        // 42; 5 total and 8 exceptions gives 5.
        if (sumCount >= exceptionCount) {
            normalCount = sumCount - exceptionCount;
        }


        int big_amount_num = countInvoiceNum(cardDataFilter, "big_amount_num");
        BigDecimal big_amount_sum = sumInvoiceAmount(cardDataFilter, "big_amount_sum");
        int beyond_60days = countInvoiceNum(cardDataFilter, "beyond_60days");
        int beyond_90days = countInvoiceNum(cardDataFilter, "beyond_90days");
        int undeduction_num = countInvoiceNum(cardDataFilter, "undeduction_num");
        BigDecimal undeduction_amount = sumInvoiceAmount(cardDataFilter, "undeduction_amount");
        int selected_unsigned_num = countInvoiceNum(cardDataFilter, "selected_unsigned_num");
        BigDecimal selected_unsigned_amount = sumInvoiceAmount(cardDataFilter, "selected_unsigned_amount");

        getModel().setValue("exception_count", exceptionCount);
        getModel().setValue("exception_amount", exceptionAmount);

        // The large-amount threshold defaults to 100000 and can be overridden by the rim_config
        // "large_amount" setting. An unparsable setting would make the BigDecimal constructor
        // throw.
        BigDecimal largeAmount = BigDecimal.valueOf(100000);
        String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
        if (!StringUtils.isEmpty(largeAmountStr)) {
            largeAmount = new BigDecimal(largeAmountStr);
        }
        Label label = (Label) this.getControl("label_amount");
        // Converted to ten-thousands with half-up rounding for the label. For example, 100000
        // becomes 10.00 and 55555 becomes 5.56.
        largeAmount = largeAmount.divide(new BigDecimal(10000), 2, BigDecimal.ROUND_HALF_UP);
        label.setText(
                String.format(ResManager.loadKDString("（价税合计≥%1$s万）", "InvoiceWarningPlugin_35",
                        "imc-rim-formplugin", new Object[0]), largeAmount));

        getModel().setValue("big_amount_num", big_amount_num);
        getModel().setValue("big_amount_sum", big_amount_sum);
        getModel().setValue("beyond_60days", beyond_60days);
        getModel().setValue("beyond_90days", beyond_90days);
        getModel().setValue("undeduction_num", undeduction_num);
        getModel().setValue("undeduction_amount", undeduction_amount);
        getModel().setValue("selected_unsigned_num", selected_unsigned_num);
        getModel().setValue("selected_unsigned_amount", selected_unsigned_amount);

        // The control of the view being shown is disabled and the other one enabled.
        if (isAll) {
            getView().setEnable(Boolean.FALSE, "all");
            getView().setEnable(Boolean.TRUE, "monthly");
        } else {
            getView().setEnable(Boolean.TRUE, "all");
            getView().setEnable(Boolean.FALSE, "monthly");
        }

        //饼图数据
        ItemValue[] itemValues = new ItemValue[2];
        //正常发票
        itemValues[0] = new ItemValue(ResManager.loadKDString("正常发票", "InvoiceWarningPlugin_46", "imc-rim-formplugin", new Object[0]), normalCount, "#40A9FF");
        //异常发票
        itemValues[1] = new ItemValue(ResManager.loadKDString("异常发票", "InvoiceWarningPlugin_47", "imc-rim-formplugin", new Object[0]), exceptionCount, "#FFA940");

        createPieChart("piechartap", itemValues, ResManager.loadKDString("发票数量(张)", "InvoiceWarningPlugin_48", "imc-rim-formplugin", new Object[0]));

        //柱状图数据
        HistogramChart barChart = getMainChart();
        if (!ObjectUtils.isEmpty(barChart)) {
            barChart.clearData();
        }
        // The values must stay in the same order as getNames, because categories and bars are
        // paired by position.
        List<Number> invoiceDatas = new ArrayList<>(11);
        invoiceDatas.add(abounded_num);
        invoiceDatas.add(red_num);
        invoiceDatas.add(abnormal_num);
        invoiceDatas.add(lost_control_num);
        invoiceDatas.add(check_fail_num);
        invoiceDatas.add(black_list);
        invoiceDatas.add(sensitive_words);
        invoiceDatas.add(unoriginal_einvoice);
        invoiceDatas.add(special_uncompelete);
        invoiceDatas.add(beyond_expense_date);
        // The category axis is the x axis, holding the ten names; the value axis below is the y
        // axis.
        Axis categoryAxis = createCategoryAxis(ResManager.loadKDString("异常对象", "InvoiceWarningPlugin_49", "imc-rim-formplugin", new Object[0]), true);
        categoryAxis.setCategorys(getNames());
        createValueAxis(ResManager.loadKDString("份", "InvoiceWarningPlugin_50", "imc-rim-formplugin", new Object[0]), false);
        // The series is created on the same chart control that getMainChart returns for the axes,
        // and is drawn only by the refresh at the end.
        BarSeries countSeries = createBarSeries(ResManager.loadKDString("份数", "InvoiceWarningPlugin_51", "imc-rim-formplugin", new Object[0]), invoiceDatas, "#40A9FF");
        countSeries.setBarWidth("50%");
        barChart.setMargin(Position.right, "65px");
        barChart.setMargin(Position.top, "15px");
        barChart.refresh();
    }

    //创建饼图
    private void createPieChart(String pieFlag, ItemValue[] itemValues, String unit) {
        // The chart is cleared on every call, since showData redraws it on each tab switch or
        // query.
        PieChart pieChart = (PieChart) this.getControl(pieFlag);
        pieChart.clearData();
        //创建饼图
        boolean isShowTitle = false;
        boolean isShowTooltip = true;
        pieChart.setShowTitle(isShowTitle);
        pieChart.setShowTooltip(isShowTooltip);
        // The tooltip flag also drives the legend, so both are shown together.
        pieChart.setShowLegend(isShowTooltip);
        pieChart.setMargin(Position.right, "80px");
        pieChart.setMargin(Position.top, "60px");
        //设置图例属性
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("icon", "circle");
        // The legend is laid out vertically starting at 65% from the left, and the pie center sits
        // at 42% horizontally, keeping the legend clear of the ring.
        pieChart.setLegendPropValue("left", "65%");
        Map<String, Object> textStyle = new HashMap<>(1);
        textStyle.put("color", "#666666");
        pieChart.setLegendPropValue("textStyle", textStyle);
        Map<String, Object> itemStyle = new HashMap<>(1);
        itemStyle.put("borderWidth", "5");
        pieChart.setLegendPropValue("itemStyle", itemStyle);

        //创建饼图数据系列
        PieSeries pieSeries = pieChart.createPieSeries(unit);
        //设置半径
        pieSeries.setRadius("40%", "70%");
        //设置圆心坐标
        pieSeries.setCenter("42%", "46%");
        //添加数据项
        pieSeries.setData(itemValues);

        //设置标签
        kd.bos.form.chart.Label pieLabel = new kd.bos.form.chart.Label();
        pieLabel.setShow(true);
        pieLabel.setPosition(Position.top);
        // The formatter template is passed to the chart unchanged for each slice label.
        pieLabel.setFormatter("{d}%");
        pieSeries.setLabel(pieLabel);

        // 刷新視圖
        pieChart.refresh();
    }

    /**
     * 创建分类轴，x为true表示为x轴，y轴为false
     *
     * @param isX
     * @return
     */
    private Axis createCategoryAxis(String name, boolean isX) {
        // Creates the axis on the main chart. Tick and label interval are set to 0, and the labels
        // are rotated 15 degrees and colored black, together with the shared axis line color.
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.category);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.category);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("show", Boolean.TRUE);
        axisLabel.put("rotate", 15);
        axisLabel.put("interval", 0);
        axisLabel.put("color", "black");
        axis.setPropValue("axisTick", axisTick);
        axis.setPropValue("axisLabel", axisLabel);
        setLineColor(axis, "#999999");
        return axis;
    }

    /**
     * 创建数值轴，x为true表示为x轴，y轴为false
     *
     * @param isX
     * @return
     */
    private Axis createValueAxis(String name, boolean isX) {
        // Creates the value axis with ticks hidden and dotted light-grey split lines.
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.value);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.value);
        }

        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        //设置轴的颜色
        setLineColor(axis, "#999999");
        //设置鼠标划过时是否显示提示消息
        getMainChart().setShowTooltip(true);
        // A minimum interval of 1 is set because the plotted values are whole invoice counts.
        axis.setPropValue("minInterval", 1);
        return axis;
    }

    /**
     * The control is looked up again on each call; every axis and series helper acts on this same
     * "histogramchartap" control.
     */
    private HistogramChart getMainChart() {
        return (HistogramChart) this.getControl("histogramchartap");
    }

    /**
     * Writes the color into a nested axisLine.lineStyle map, the same map shape the axis helpers
     * use for their other settings.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<>(4);
        Map<String, Object> lineStyleMap = new HashMap<>(4);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    private BarSeries createBarSeries(String name, List<Number> values, String color) {
        // The series is added to the main chart with a 2000 ms animation. The values list is
        // copied into an array in its existing order.
        BarSeries barSeries = getMainChart().createBarSeries(name);
        //设置柱状图颜色
        barSeries.setItemColor(color);
        //设置动画效果，毫秒为单位
        barSeries.setAnimationDuration(2000);
        barSeries.setData(values.toArray(new Number[0]));
        return barSeries;
    }
}
