/*
 * Builds a read-only dashboard from pre-aggregated rows of the rim_idb_detail entity and shows
 * them as total fields and six charts. Each refresh builds one QFilter from the selected
 * organizations, the statistics_type choice and the date-range options, runs a single query, and
 * hands the same row collection first to setInputDataCount for the total fields and then to
 * setInputInvoiceData for the charts. Rows are told apart by parent_category and sub_category.
 * Each chart method keeps only its own parent_category and sums either category_sum for counts or
 * category_amount for amounts, which formatAmount scales to ten-thousands. beforeF7Select limits
 * the organization picker to the organizations the user holds permission for.
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Registers itself as the org field's BeforeF7SelectListener, so the same instance that draws the
 * board also filters the organization picker.
 */
public class InputDataBoardByDBPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(InputDataBoardByDBPlugin.class);
    /**
     * Control key of the pie chart that createExpenseStatusPieChart fills with expense-status
     * counts.
     */
    private final static String PIECHARTAP = "piechartap";
    /**
     * Control key of the pie chart that createInputTaxPieChart fills with input-tax amounts by
     * document kind.
     */
    private final static String PIECHARTAP1 = "piechartap1";


    /**
     * The super call comes first so the base plugin keeps its own listeners. Clicks on toolbar
     * "toolbarap1" then reach itemClick, and opening the org picker reaches beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap1"});
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Loads the board as soon as the form's data exists, so it opens already charted with the
     * default filter values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
    }

    /**
     * Any item on the registered toolbar reloads the whole board, because the event's item key is
     * never checked.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The finally block removes the loading mask even when the query or chart building throws,
        // so the form never stays locked.
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "InputDataBoardByDBPlugin_0", "imc-rim-formplugin")));
            loadData();
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Shared by the initial load and the toolbar reload.
     */
    private void loadData() {
        // Resets the org field to the current request's organization before the filter is built,
        // so getOrgList sees exactly that one organization.
        this.getModel().setValue("org", new Long[]{RequestContext.get().getOrgId()});
        QFilter filters = getqFilter();
        // The chart and total methods only read parent_category, sub_category, category_sum and
        // category_amount from these fields.
        String fields = MetadataUtil.getFields("rim_idb_detail");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields, filters.toArray());
        // Totals are filled before charts, and both come from this one collection, so every widget
        // reflects the same query result.
        setInputDataCount(collection);
        setInputInvoiceData(collection);
    }

    /**
     * The charts come from the collection passed in, not from a new query.
     */
    private void setInputInvoiceData(DynamicObjectCollection collection) {

        // With no rows at all, each of the six chart controls is cleared and refreshed, so none
        // keeps data from the previous filter. The create methods below are skipped.
        if (CollectionUtils.isEmpty(collection)) {
            BarChart barChart = this.getControl("barchartap");
            barChart.clearData();
            barChart.refresh();

            PieChart pieChart = this.getControl(PIECHARTAP);
            pieChart.clearData();
            pieChart.refresh();

            PieChart pieChart1 = this.getControl(PIECHARTAP1);
            pieChart1.clearData();
            pieChart1.refresh();

            BarChart barChart1 = this.getControl("barchartap1");
            barChart1.clearData();
            barChart1.refresh();

            BarChart barChart2 = this.getControl("barchartap2");
            barChart2.clearData();
            barChart2.refresh();

            PieChart ratePieChart = this.getControl("rate_piechartap");
            ratePieChart.clearData();
            ratePieChart.refresh();
            return;
        }

        // 发票种类数量分析
        createInvTypeBarChart(collection);
        // 报销状态分析
        createExpenseStatusPieChart(collection);
        // 进项税分析
        createInputTaxPieChart(collection);
        // 税率
        createTaxRatePieChart(collection);
        // 采集方式
        createCollectTypeBarChart(collection);
        // 可认证进项税
        createInputDeductBarChart(collection);
    }

    /**
     * 可认证进项税
     *
     * @param collection
     */
    private void createInputDeductBarChart(DynamicObjectCollection collection) {
        // Draws a horizontal stacked bar chart with one category row per invoice type: deducted
        // tax in one series, undeducted tax stacked after it.
        BarChart barChart = this.getControl("barchartap2");
        barChart.clearData();
        barChart.setMargin(Position.right, "10%");
        // deductedDatas, noDeductedDatas and yNames are filled together in one pass, so position i
        // in each refers to the same invoice type.
        List<Number> deductedDatas = new ArrayList<>(2);
        List<Number> noDeductedDatas = new ArrayList<>(2);
        // A LinkedHashSet keeps the category labels in InputInvoiceTypeEnum declaration order.
        Set<String> yNames = new LinkedHashSet<>(2);

        // Rows are grouped by sub_category read as a Long; the enum's getCode() is used as the key
        // when looking these groups up below.
        Map<Long, List<DynamicObject>> deductCollect = collection.stream().filter(f -> "input_tax_amount_deduct".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getLong("sub_category")));
        Map<Long, List<DynamicObject>> unDeductCollect = collection.stream().filter(f -> "input_tax_amount_undeduct".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getLong("sub_category")));
        // When neither deducted nor undeducted rows exist, the chart is refreshed right after
        // clearData, so it shows empty instead of drawing axes with no bars.
        if (MapUtils.isEmpty(deductCollect) && MapUtils.isEmpty(unDeductCollect)) {
            barChart.refresh();
            return;
        }

        // A type is kept when it has rows on either side. The missing side falls back to an empty
        // list and sums to zero, so both series stay the same length. Example: a type with
        // deducted amounts 30000 and 20000 and no undeducted rows adds 5.00 to the deducted series
        // and 0.00 to the undeducted one.
        Arrays.stream(InputInvoiceTypeEnum.values()).filter(type -> !CollectionUtils.isEmpty(deductCollect.get(type.getCode())) || !CollectionUtils.isEmpty(unDeductCollect.get(type.getCode()))).forEach(c -> {
            yNames.add(c.getName());
            List<DynamicObject> dynamicObjects = deductCollect.getOrDefault(c.getCode(), new ArrayList<>());
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // formatAmount divides by 10000 and rounds to two places, matching the ten-thousand
            // unit in the x-axis name.
            deductedDatas.add(formatAmount(category_sum, 2));
            List<DynamicObject> unDeductObjects = unDeductCollect.getOrDefault(c.getCode(), new ArrayList<>());
            BigDecimal unDeductSum = unDeductObjects.stream().map(m -> m.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            noDeductedDatas.add(formatAmount(unDeductSum, 2));
        });

        barChart.setShowTitle(false);
        barChart.setShowTooltip(true);
        barChart.setShowLegend(true);

        // Putting the category axis on Y and the value axis on X is what makes the bars
        // horizontal.
        Axis y = barChart.createYAxis(ResManager.loadKDString("票种", "InputDataBoardByDBPlugin_1", "imc-rim-formplugin"), AxisType.category);
        Axis x = barChart.createXAxis(ResManager.loadKDString("税额(万元)", "InputDataBoardByDBPlugin_2", "imc-rim-formplugin"), AxisType.value);

        y.setPropValue("data", yNames.toArray());
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show", true);
        yAxisLabel.put("color", "#666666");
        y.setPropValue("axisLabel", yAxisLabel);
        // inverse places the first enum type at the top of the axis instead of the bottom.
        y.setPropValue("inverse", true);

        Map<String, Object> xNameTextStyle = new HashMap<>(1);
        xNameTextStyle.put("color", "#999999");
        x.setPropValue("nameTextStyle", xNameTextStyle);

        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show", true);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel", xAxisLabel);

        // 数据
        BarSeries barSeries = barChart.createBarSeries(ResManager.loadKDString("已抵扣", "InputDataBoardByDBPlugin_3", "imc-rim-formplugin"));
        barSeries.setData(deductedDatas.toArray(new Number[deductedDatas.size()]));
        // Both series use the same stack key, so each type's undeducted bar is drawn end to end
        // with its deducted bar and the full length shows total tax.
        barSeries.setStack(ResManager.loadKDString("金额", "InputDataBoardByDBPlugin_4", "imc-rim-formplugin"));
        barSeries.setBarWidth("15");
        barSeries.setColor("#40A9FF");

        // This single hidden Label object is also given to the undeducted series, so per-bar value
        // text is off for both.
        Label label = new Label();
        label.setShow(false);
        barSeries.setLabel(label);

        BarSeries barSeries1 = barChart.createBarSeries(ResManager.loadKDString("未抵扣", "InputDataBoardByDBPlugin_5", "imc-rim-formplugin"));
        barSeries1.setData(noDeductedDatas.toArray(new Number[noDeductedDatas.size()]));
        barSeries1.setStack(ResManager.loadKDString("金额", "InputDataBoardByDBPlugin_4", "imc-rim-formplugin"));
        barSeries1.setBarWidth("15");
        barSeries1.setColor("#FFC53D");
        barSeries1.setLabel(label);

        // 图例样式
        Map<String, Object> textStyle = new HashMap<>(1);
        // Styles the legend text and moves the legend down from the chart's top edge.
        textStyle.put("color", "#666666");
        barChart.setLegendPropValue("textStyle", textStyle);
        barChart.setLegendPropValue("top", "42");

        // Hides the Y axis's tick marks and split lines.
        Boolean show = Boolean.FALSE;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        y.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        y.setPropValue("splitLine", splitLine);

        // 刷新图形
        barChart.refresh();
    }

    /**
     * 税率分布
     *
     * @param collection
     */
    private void createTaxRatePieChart(DynamicObjectCollection collection) {
        // Builds the tax-rate pie from input_tax_rate rows, grouped by sub_category as a string.
        // Each key is parsed as a BigDecimal, so it must be a decimal number.
        Map<String, List<DynamicObject>> collect = collection.stream().filter(f -> "input_tax_rate".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getString("sub_category")));
        List<ItemValue> itemValueList = Lists.newArrayList();
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            String rate = entry.getKey();
            // Only a key spelled exactly "0" skips the conversion below and keeps this empty
            // label. Other zero spellings such as "0.00" go through the conversion.
            String rateStr = "";
            BigDecimal rateDecimal = new BigDecimal(rate);
            // 不是0时,转化为百分数
            if (!BigDecimal.ZERO.toString().equals(rate)) {
                // The rate becomes a percentage with one decimal, rounded half up. Example: "0.13"
                // gives 13.000, then "13.0", then "13.0%". "0.0004" gives 0.04, which rounds to
                // "0.0" and gets the localized zero-rate label instead.
                rateStr = rateDecimal.multiply(new BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                if ("0.0".equals(rateStr)) {
                    rateStr = ResManager.loadKDString("0税率", "InputDataBoardByDBPlugin_6", "imc-rim-formplugin");
                } else {
                    rateStr = rateStr.concat("%");
                }
            }
            List<DynamicObject> numList = entry.getValue();
            // The slice value is the summed category_sum, not scaled by formatAmount.
            BigDecimal rateNum = numList.stream().map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ItemValue itemValue = new ItemValue(rateStr, rateNum);
            itemValueList.add(itemValue);
        }

        // A pie is drawn only when some tax-rate rows exist. If the collection has rows but none
        // of them are tax-rate rows, this chart is neither cleared nor redrawn.
        if (!CollectionUtils.isEmpty(itemValueList)) {
            createPieChart("rate_piechartap", itemValueList.toArray(new ItemValue[]{}), ResManager.loadKDString("税率", "InputDataBoardByDBPlugin_7", "imc-rim-formplugin"));
        }

    }

    /**
     * Builds five fixed slices from input_tax_amount rows. Each slice sums category_amount for one
     * sub_category and is scaled to ten-thousands. A slice with no rows still appears with value
     * 0. Slice order follows the array index (VAT special, toll, passenger transport, customs,
     * motor vehicle), not the order of the statements.
     */
    private void createInputTaxPieChart(DynamicObjectCollection collection) {
        List<DynamicObject> parentCategoryList = collection.stream().filter(f -> "input_tax_amount".equals(f.getString("parent_category"))).collect(Collectors.toList());
        BigDecimal vatInputTaxAmount = parentCategoryList.stream().filter(c -> "vat_tax_amount".equals(c.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        ItemValue[] itemValues = new ItemValue[5];
        itemValues[0] = new ItemValue(ResManager.loadKDString("增值税专用发票", "InputDataBoardByDBPlugin_8", "imc-rim-formplugin"), formatAmount(vatInputTaxAmount, 2), "#40A9FF");
        BigDecimal transTaxAmount = parentCategoryList.stream().filter(c -> "trans_tax_amount".equals(c.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        itemValues[2] = new ItemValue(ResManager.loadKDString("旅客运输", "InputDataBoardByDBPlugin_9", "imc-rim-formplugin"), formatAmount(transTaxAmount, 2), "#FFC53D");
        BigDecimal tollTaxAmount = parentCategoryList.stream().filter(c -> "toll_tax_amount".equals(c.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        itemValues[1] = new ItemValue(ResManager.loadKDString("通行费发票", "InputDataBoardByDBPlugin_10", "imc-rim-formplugin"), formatAmount(tollTaxAmount, 2), "#73D13D");
        BigDecimal motorTaxAmount = parentCategoryList.stream().filter(c -> "motor_tax_amount".equals(c.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        itemValues[4] = new ItemValue(ResManager.loadKDString("机动车发票", "InputDataBoardByDBPlugin_11", "imc-rim-formplugin"), formatAmount(motorTaxAmount, 2), "#45DAD1");
        BigDecimal hgjksTaxAmount = parentCategoryList.stream().filter(c -> "hgjks_tax_amount".equals(c.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        itemValues[3] = new ItemValue(ResManager.loadKDString("海关缴款书", "InputDataBoardByDBPlugin_12", "imc-rim-formplugin"), formatAmount(hgjksTaxAmount, 2), "#6682F5");
        createPieChart(PIECHARTAP1, itemValues, ResManager.loadKDString("金额（万元）", "InputDataBoardByDBPlugin_13", "imc-rim-formplugin"));
    }

    private void createExpenseStatusPieChart(DynamicObjectCollection collection) {
        // expense_status_count rows are grouped by sub_category, which is matched against
        // ExpenseStatusEnum codes.
        Map<String, List<DynamicObject>> groupByExpenseStatus = collection.stream().filter(c -> "expense_status_count".equals(c.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getString("sub_category")));

        // With no status rows the method returns before createPieChart, so this pie is neither
        // cleared nor redrawn.
        if (MapUtils.isEmpty(groupByExpenseStatus)) {
            return;
        }
        // AtomicInteger serves only as a mutable holder that the forEach lambda can set, since a
        // lambda cannot assign captured local ints.
        AtomicInteger notReimbursedCnt = new AtomicInteger(0);
        AtomicInteger underReviewCnt = new AtomicInteger(0);
        AtomicInteger reimbursedCnt = new AtomicInteger(0);
        AtomicInteger recordedCnt = new AtomicInteger(0);
        Arrays.stream(ExpenseStatusEnum.values()).forEach(c -> {
            int count = 0;
            List<DynamicObject> dynamicObjects = groupByExpenseStatus.get(c.getCode());
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                BigDecimal categorySum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // intValue drops any fractional part of the summed count.
                count = categorySum.intValue();
            }
            // Each status code is routed to its counter. Enum values with any other code are
            // counted but never shown.
            if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.NOT_REIMBURSED.getCode())) {
                notReimbursedCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.UNDER_REVIEW.getCode())) {
                underReviewCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.REIMBURSED.getCode())) {
                reimbursedCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.RECORDED.getCode())) {
                recordedCnt.set(count);
            }

        });
        // Slice order and colors are fixed here, whatever order the enum declares its values in.
        ItemValue[] itemValues = new ItemValue[4];
        itemValues[0] = new ItemValue(ExpenseStatusEnum.NOT_REIMBURSED.getName(), notReimbursedCnt.get(), "#40A9FF");
        itemValues[1] = new ItemValue(ExpenseStatusEnum.UNDER_REVIEW.getName(), underReviewCnt.get(), "#73D13D");
        itemValues[2] = new ItemValue(ExpenseStatusEnum.REIMBURSED.getName(), reimbursedCnt.get(), "#FFC53D");
        itemValues[3] = new ItemValue(ExpenseStatusEnum.RECORDED.getName(), recordedCnt.get(), "#6682F5");
        createPieChart(PIECHARTAP, itemValues, ResManager.loadKDString("数量（张）", "InputDataBoardByDBPlugin_14", "imc-rim-formplugin"));
    }

    /**
     * Every query on this board is built here, so all widgets share the same org, basis and date
     * conditions.
     */
    private QFilter getqFilter() {
        // Organization ids are compared as strings, because getOrgList converts each id to text.
        List<String> orgList = getOrgList();
        QFilter filters = new QFilter("org", "in", orgList);

        // statistics_type must be non-null, because switching on a null String throws
        // NullPointerException.
        String statisticsType = (String) this.getModel().getValue("statistics_type");
        String filed = "finvoice_date";
        // "1" maps to finvoice_date, "2" to fcreatetime and "3" to fauthenticate_time. Any other
        // value keeps the finvoice_date default.
        switch (statisticsType) {
            case "1":
                filed = "finvoice_date";
                break;
            case "2":
                filed = "fcreatetime";
                break;
            case "3":
                filed = "fauthenticate_time";
                break;
            default:
        }

        // The filter keeps rows whose query_type column holds the chosen field name, so the basis
        // choice selects rows rather than a date column.
        filters.and("query_type", "=", filed);
        // Date conditions are appended to this same filter.
        setDateRange(filters);
        return filters;
    }

    /**
     * Draws a horizontal bar chart of invoice counts per collection method, with the value printed
     * at the right end of each bar.
     */
    private void createCollectTypeBarChart(DynamicObjectCollection collection) {
        BarChart barChart = this.getControl("barchartap1");
        // Unlike the deductible-tax chart there is no early return, so an empty group still
        // redraws the axes with no bars.
        barChart.clearData();
        barChart.setMargin(Position.right, "8%");
        List<Number> invoiceDatas = new ArrayList<>(2);
        List<String> yNames = new ArrayList<>(2);

        // input_collect_type rows are grouped by sub_category as a string, matched against
        // CollectTypeEnum codes.
        Map<String, List<DynamicObject>> groupByCollectType = collection.stream().filter(c -> "input_collect_type".equals(c.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getString("sub_category")));

        // 拼装数据
        Arrays.stream(CollectTypeEnum.values()).forEach(c -> {
            // Types with no rows are skipped, so yNames and invoiceDatas stay the same length and
            // in enum order. The return only ends this lambda call.
            if (CollectionUtils.isEmpty(groupByCollectType.get(c.getCode()))) {
                return;
            }
            yNames.add(c.getName());
            List<DynamicObject> dynamicObjects = groupByCollectType.get(c.getCode());
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
            invoiceDatas.add(category_sum);
        });

        barChart.setShowTitle(false);
        barChart.setShowTooltip(true);

        Axis y = barChart.createYAxis(ResManager.loadKDString("采集方式", "InputDataBoardByDBPlugin_15", "imc-rim-formplugin"), AxisType.category);
        Axis x = barChart.createXAxis(ResManager.loadKDString("票次(张)", "InputDataBoardByDBPlugin_16", "imc-rim-formplugin"), AxisType.value);

        y.setPropValue("data", yNames.toArray());
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show", true);
        yAxisLabel.put("color", "#666666");
        y.setPropValue("axisLabel", yAxisLabel);
        // inverse lists the first collection method at the top.
        y.setPropValue("inverse", true);

        Map<String, Object> xNameTextStyle = new HashMap<>(1);
        xNameTextStyle.put("color", "#999999");
        x.setPropValue("nameTextStyle", xNameTextStyle);

        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show", true);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel", xAxisLabel);

        // 数据
        BarSeries barSeries = barChart.createBarSeries(ResManager.loadKDString("数量", "InputDataBoardByDBPlugin_17", "imc-rim-formplugin"));
        barSeries.setData(invoiceDatas.toArray(new Number[invoiceDatas.size()]));
        barSeries.setBarWidth("15");
        barSeries.setColor("#6682F5");

        // Labels are shown on the right side of each horizontal bar.
        Label label = new Label();
        label.setShow(true);
        label.setPosition(Position.right);
        label.setColor("#666666");
        barSeries.setLabel(label);

        // Hides the category axis's ticks and split lines.
        Boolean show = Boolean.FALSE;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        y.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        y.setPropValue("splitLine", splitLine);

        // 刷新图形
        barChart.refresh();
    }

    /**
     * 发票种类数量
     *
     * @param collection
     */
    private void createInvTypeBarChart(DynamicObjectCollection collection) {
        // Draws a vertical bar chart of invoice counts per InputInvoiceTypeEnum, with long type
        // names wrapped onto several lines.
        BarChart barChart = this.getControl("barchartap");
        barChart.clearData();
        List<Number> invoiceDatas = new ArrayList<>(2);
        List<String> xNames = new ArrayList<>(2);

        // Grouping uses sub_category read as a Long, like the deductible-tax chart.
        Map<Long, List<DynamicObject>> groupByInvoiceType = collection.stream().filter(f -> "invoice_type_count".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getLong("sub_category")));

        // 拼装数据
        Arrays.stream(InputInvoiceTypeEnum.values()).forEach(c -> {
            // Types with no rows are left out, so xNames and invoiceDatas stay aligned.
            if (CollectionUtils.isEmpty(groupByInvoiceType.get(c.getCode()))) {
                return;
            }
            // splitString breaks each type name into lines of four characters so the labels fit
            // under the vertical bars.
            xNames.add(splitString(c.getName()));
            List<DynamicObject> dynamicObjects = groupByInvoiceType.get(c.getCode());
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
            invoiceDatas.add(category_sum);
        });


        barChart.setShowTitle(false);
        barChart.setShowTooltip(true);

        // Here the category axis is X and the value axis is Y, so these bars stand upright, unlike
        // the two horizontal bar charts.
        Axis x = barChart.createXAxis(ResManager.loadKDString("票种", "InputDataBoardByDBPlugin_1", "imc-rim-formplugin"), AxisType.category);

        Axis y = barChart.createYAxis(ResManager.loadKDString("数量(张)", "InputDataBoardByDBPlugin_18", "imc-rim-formplugin"), AxisType.value);

        x.setPropValue("data", xNames.toArray());
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show", true);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel", xAxisLabel);

        Map<String, Object> yNameTextStyle = new HashMap<>(1);
        yNameTextStyle.put("color", "#999999");
        y.setPropValue("nameTextStyle", yNameTextStyle);

        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show", true);
        yAxisLabel.put("color", "#999999");
        y.setPropValue("axisLabel", yAxisLabel);

        //数据
        BarSeries barSeries = barChart.createBarSeries(ResManager.loadKDString("数量", "InputDataBoardByDBPlugin_17", "imc-rim-formplugin"));
        barSeries.setData(invoiceDatas.toArray(new Number[invoiceDatas.size()]));
        // No color is set, so this series uses the chart's default color.
        barSeries.setBarWidth("30");

        Label label = new Label();
        label.setShow(false);
        barSeries.setLabel(label);

        // Hides the category axis's ticks and split lines.
        Boolean show = Boolean.FALSE;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show", show);
        x.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show", show);
        x.setPropValue("splitLine", splitLine);


        // 刷新图形
        barChart.refresh();
    }

    /**
     * Shared pie builder for the three pie charts: it clears the control, applies one common
     * style, sets the given slices and refreshes. pieFlag is the control key, and unit becomes the
     * series name.
     */
    private void createPieChart(String pieFlag, ItemValue[] itemValues, String unit) {
        PieChart pieChart = this.getControl(pieFlag);
        pieChart.clearData();
        pieChart.setShowTitle(false);
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(true);
        // The legend is a vertical list with circle icons, placed right of center, while the pie
        // is centered slightly left of middle so the two do not overlap.
        pieChart.setLegendAlign(XAlign.right, YAlign.center);
        pieChart.setMargin(Position.right, "80px");
        pieChart.setMargin(Position.top, "60px");

        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("icon", "circle");
        pieChart.setLegendPropValue("left", "65%");

        Map<String, Object> textStyle = new HashMap<>(1);
        textStyle.put("color", "#666666");
        pieChart.setLegendPropValue("textStyle", textStyle);

        Map<String, Object> itemStyle = new HashMap<>(1);
        itemStyle.put("borderWidth", "5");
        pieChart.setLegendPropValue("itemStyle", itemStyle);

        PieSeries pieSeries = pieChart.createPieSeries(unit);
        pieSeries.setRadius("60%");
        pieSeries.setCenter("42%", "46%");
        // Each ItemValue is drawn as a slice in array order. A null entry in the array becomes
        // part of the series data as is.
        pieSeries.setData(itemValues);

        Label pieLabel = new Label();
        pieLabel.setShow(true);
        pieLabel.setPosition(Position.top);
        // The {d} formatter shows each slice's share as a percentage instead of its raw value.
        pieLabel.setFormatter("{d}%");
        pieSeries.setLabel(pieLabel);
        pieChart.refresh();

    }

    /**
     * Wraps text into lines of at most four characters, each followed by a newline.
     */
    private String splitString(String value) {
        StringBuilder ret = new StringBuilder();
        int maxLength = 4;
        double valLength = value.length();
        // rowN is computed in double, so a remainder counts: the loop runs once for each started
        // group of four. Example: 7 characters gives rowN 1.75, so chunks [0,4) and [4,7) produce
        // "xxxx\nxxx\n".
        double rowN = valLength / maxLength;
        // At four characters or fewer rowN is at most 1.0, and the value is returned unchanged
        // with no newline. Eight characters gives exactly two chunks.
        if (rowN > 1) {
            for (int i = 0; i < rowN; i++) {
                String temp = "";
                int start = i * maxLength;
                int end = start + maxLength;
                // Clamps the last chunk to the string's end so substring does not go out of range.
                if (end > valLength) {
                    end = (int) valLength;
                }
                temp = value.substring(start, end) + "\n";
                ret.append(temp);
            }
            return ret.toString();
        }
        return value;
    }

    /**
     * Appends deal_time bounds for the radiogroup option. "1" is today from midnight to now, "2"
     * is the DateUtils week bounds, "3" is the current month, "4" runs from
     * DateUtils.getFirstDateOfThreeMonth to now, and "5" uses begin_date and end_date. Any other
     * value adds no date condition.
     */
    private void setDateRange(QFilter filters) {
        String radioGroup = (String) this.getModel().getValue("radiogroup");
        if (StringUtils.equals("1", radioGroup)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Hour, minute and second are reset to the start of today.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            filters.and("deal_time", ">=", calendar.getTime());
            filters.and("deal_time", "<=", new Date());

        } else if (StringUtils.equals("2", radioGroup)) {
            filters.and("deal_time", ">=", DateUtils.getFirstDayOfWeek());
            filters.and("deal_time", "<=", DateUtils.getLastDayOfWeek());

        } else if (StringUtils.equals("3", radioGroup)) {
            filters.and("deal_time", ">=", DateUtils.getFirstDateOfMonth(new Date()));
            filters.and("deal_time", "<=", DateUtils.getLastDateOfMonth(new Date()));

        } else if (StringUtils.equals("4", radioGroup)) {
            filters.and("deal_time", ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
            filters.and("deal_time", "<=", new Date());

        } else if (StringUtils.equals("5", radioGroup)) {
            Date beginDate = (Date) this.getModel().getValue("begin_date");
            Date endDate = (Date) this.getModel().getValue("end_date");
            Calendar calendar = Calendar.getInstance();
            // Without an end date the calendar stays on today, so the upper bound becomes the end
            // of the current day.
            if (endDate != null) {
                calendar.setTime(endDate);
            }
            // The end date is pushed to the last second of its day, so records from that whole day
            // are included.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 59);
            filters.and("deal_time", ">=", beginDate);
            filters.and("deal_time", "<=", calendar.getTime());

        }

    }

    /**
     * Fills the six total fields from rows matched by sub_category only, whatever their
     * parent_category. Counts come from category_sum through longValue, which truncates. Amounts
     * come from category_amount through formatAmount.
     */
    private void setInputDataCount(DynamicObjectCollection collection) {
        if (CollectionUtils.isEmpty(collection)) {
            // With no rows, each total is set to zero explicitly so figures from an earlier filter
            // do not stay on screen.
            setInputDataCountZero();
            return;
        }

        BigDecimal invoiceSum = collection.stream().filter(f -> "invoice_sum".equals(f.getString("sub_category"))).map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("total_inv_count", invoiceSum.longValue());

        BigDecimal attachSum = collection.stream().filter(f -> "attach_sum".equals(f.getString("sub_category"))).map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("total_attach_count", attachSum.longValue());

        BigDecimal totalVatCount = collection.stream().filter(f -> "vat_sum".equals(f.getString("sub_category"))).map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("total_vat_count", totalVatCount.longValue());

        BigDecimal totalNonVatCount = collection.stream().filter(f -> "un_vat_sum".equals(f.getString("sub_category"))).map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("total_non_vat_count", totalNonVatCount.longValue());

        // Example: total_amount_sum rows of 125000 and 3456 add up to 128456, and formatAmount
        // turns that into 12.85.
        BigDecimal totalAmount = collection.stream().filter(f -> "total_amount_sum".equals(f.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("total_amount", formatAmount(totalAmount, 2));

        BigDecimal totalDeductionAmount = collection.stream().filter(f -> "total_tax_amount_sum".equals(f.getString("sub_category"))).map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("total_deduction_amount", formatAmount(totalDeductionAmount, 2));
    }

    /**
     * Returns the selected organization ids as strings, taken from each multi-basedata entry's
     * fbasedataid_id.
     */
    private List<String> getOrgList() {
        List<String> orgList = new ArrayList<>();
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) this.getModel().getValue("org");
        // This CollectionUtils returns false for null as well as empty, so both cases fall back to
        // the current request's organization and the IN condition never gets an empty list.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(orgCollection)) {
            for (int i = 0; i < orgCollection.size(); i++) {
                orgList.add(orgCollection.get(i).getLong("fbasedataid_id") + "");
            }
        } else {
            orgList.add(RequestContext.get().getOrgId() + "");
        }
        return orgList;
    }

    /**
     * 查询关联附件ID（去重）
     *
     * @param orgIds
     * @param serialNos
     */
    private List<String> queryAttachIds(List<Long> orgIds, List<String> serialNos) {
        // Collects expense_id values for the given organizations from rim_expense.
        QFilter expFilter = new QFilter("orgid", "in", orgIds);
        DynamicObjectCollection expCollection = QueryServiceHelper.query("rim_expense", "expense_id", expFilter.toArray());
        List<String> expenseIds = expCollection.stream().map(c -> c.getString("expense_id")).collect(Collectors.toList());

        // 报销单关联附件
        QFilter relFilter1 = new QFilter("expense_id", "in", expenseIds);
        relFilter1.and("relation_type", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection relCollection1 = QueryServiceHelper.query("rim_attach_relation", "attach_id", relFilter1.toArray());

        // 发票关联附件
        QFilter relFilter2 = new QFilter("relation_id", "in", serialNos);
        relFilter2.and("relation_type", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection relCollection2 = QueryServiceHelper.query("rim_attach_relation", "attach_id", relFilter2.toArray());

        List<String> attachIds1 = relCollection1.stream().map(c -> c.getString("attach_id")).collect(Collectors.toList());
        List<String> attachIds2 = relCollection2.stream().map(c -> c.getString("attach_id")).collect(Collectors.toList());
        // Both id lists are concatenated and de-duplicated with distinct, which keeps the first
        // occurrence order.
        attachIds1.addAll(attachIds2);
        return attachIds1.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Clears every total field so the figure cards match an empty chart set.
     */
    private void setInputDataCountZero() {
        this.getModel().setValue("total_inv_count", 0);
        this.getModel().setValue("total_attach_count", 0);
        this.getModel().setValue("total_vat_count", 0);
        this.getModel().setValue("total_non_vat_count", 0);
        this.getModel().setValue("total_amount", BigDecimal.ZERO);
        this.getModel().setValue("total_deduction_amount", BigDecimal.ZERO);
    }

    /**
     * Before branching it builds the filter and runs one query from the current model values, then
     * redraws only for org, radiogroup, begin_date, end_date and statistics_type changes. Changes
     * to other fields still run the query and redraw nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // These values are read before any setValue below, so the date branch checks the dates as
        // they stood when the event fired.
        String radioGroup = (String) this.getModel().getValue("radiogroup");
        Date beginDate = (Date) this.getModel().getValue("begin_date");
        Date endDate = (Date) this.getModel().getValue("end_date");

        QFilter filters = getqFilter();

        String fields = MetadataUtil.getFields("rim_idb_detail");
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "InputDataBoardByDBPlugin_0", "imc-rim-formplugin")));
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields, filters.toArray());
            // An emptied organization field shows a tip and returns without redrawing. The finally
            // block still hides the loading mask.
            if (StringUtils.equals("org", fieldKey)) {
                DynamicObjectCollection orgCollection = (DynamicObjectCollection) this.getModel().getValue("org");
                if (orgCollection == null || orgCollection.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织不能为空", "InputDataBoardByDBPlugin_19", "imc-rim-formplugin"));
                    return;
                }
                setInputDataCount(collection);
                setInputInvoiceData(collection);
                return;
            }

            // Choosing a preset range clears the custom dates and reuses the already fetched rows.
            // setDateRange ignores the dates for options other than "5", so that query is still
            // valid. Choosing "5" falls through and redraws nothing until both dates are set.
            if (StringUtils.equals("radiogroup", fieldKey)) {
                if (!StringUtils.equals("5", radioGroup)) {
                    this.getModel().setValue("begin_date", null);
                    this.getModel().setValue("end_date", null);
                    setInputDataCount(collection);
                    setInputInvoiceData(collection);
                    return;
                }
            }

            // Once both dates are set the option is switched to "5" and the query is run again.
            // The filter built earlier may have used the previous option's range.
            if (Arrays.asList("begin_date", "end_date").contains(fieldKey)) {
                if (beginDate != null && endDate != null) {
                    this.getModel().setValue("radiogroup", "5");
                    collection = QueryServiceHelper.query("rim_idb_detail", fields, getqFilter().toArray());
                    setInputDataCount(collection);
                    setInputInvoiceData(collection);
                    return;
                }

            }

            // A new counting basis only needs the collection fetched above, since getqFilter
            // already read the new statistics_type.
            if (StringUtils.equals("statistics_type", fieldKey)) {
                setInputDataCount(collection);
                setInputInvoiceData(collection);
            }

        } finally {
            this.getView().hideLoading();
        }


    }

    /**
     * Divides by 10000 and rounds half up to scaleLength decimals. Example: 123456.789 with scale
     * 2 gives 12.35. A null amount returns BigDecimal.ZERO rather than throwing.
     */
    public BigDecimal formatAmount(BigDecimal amount, int scaleLength) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        return amount.divide(new BigDecimal(10000), scaleLength, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Runs when the org picker opens. It asks PermissionUtils which organizations the user may use
     * for rim_input_data_board under the given permission item. Without all-organization
     * permission, an id-in filter on those organizations is added to the picker list. With full
     * permission the list stays unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_input_data_board", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

}
