/*
 * Draws a combined bar-and-line chart from the current organization's invoice summary records
 * created since the start of the current month, with one category per input invoice type. The
 * chart is drawn when the form's new data is created, or when a custom event with key
 * "refreshFromGridContainer" arrives. drawChart clears the chart control "customchartap" and calls
 * getData to build three parallel lists. It then creates an x category axis and two y value axes,
 * and adds a bar series of amounts in units of ten thousand and a line series of counts. Every
 * axis and series helper looks up that same chart control each time it runs.
 */
package kd.imc.rim.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 数量分析
 */
public class InvoiceCountAnalysisPlugin extends AbstractFormPlugin {

    /**
     * Entity name used both for the id-only query and for reloading each matching record.
     */
    private static final String RIM_INVOICE_SUM = "rim_invoice_sum";

    /**
     * Renders the chart once, when the form's data is first built.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        drawChart();
    }

    /**
     * Only the custom event keyed "refreshFromGridContainer" triggers a redraw; any other key is
     * ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String beforeDoOperationKey = e.getKey();
        if ("refreshFromGridContainer".equals(beforeDoOperationKey)) {
            drawChart();
        }

    }

    private void drawChart() {

        // Clearing first lets a redraw replace the earlier axes and series instead of adding to
        // them.
        CustomChart customchart = getMainChart();
        if (!ObjectUtils.isEmpty(customchart)) {
            customchart.clearData();
        }

        GroupInfo groupInfo = getData();

        List<Number> sumAmount = groupInfo.getAmountList();
        // The maximum is picked by comparing integer parts, so for amounts 3.75 and 3.2 both
        // compare as 3 and the first one seen, 3.75, is kept; an empty list leaves it at 0.
        Number maxAmount = 0;
        for (Number amount : sumAmount) {
            if (amount != null && amount.intValue() > maxAmount.intValue()) {
                maxAmount = amount;
            }
        }


        List<Number> sumCount = groupInfo.getCountList();

        Number maxCount = 0;
        for (Number count : sumCount) {
            if (count != null && count.intValue() > maxCount.intValue()) {
                maxCount = count;
            }
        }

        // x轴数据一级分组-发票类型
        Axis categoryAxis = createCategoryAxis(ResManager.loadKDString("", "InvoiceCountAnalysisPlugin_0", "imc-rim-formplugin", new Object[0]), true);
        // Categories come in the same order as the amounts and counts, so each bar and point lines
        // up with its invoice type name.
        categoryAxis.setCategorys(groupInfo.demensions);

        // Each interval aims at about six ticks: a maximum of 30.5 gives round(5.08) = 5, while a
        // maximum of 2 gives round(0.33) = 0, which is raised to the floor of 1.
        int amountInterval = Math.max(1, Math.round(maxAmount.floatValue() / 6.0f));
        int countInterval = Math.max(1, Math.round(maxCount.floatValue() / 6.0f));
        // y轴 金额
        createValueAxis(ResManager.loadKDString("万", "InvoiceCountAnalysisPlugin_1", "imc-rim-formplugin", new Object[0]), false, amountInterval);
        // The variable named countSeries holds the amount bars.
        BarSeries countSeries = createBarSeries(ResManager.loadKDString("金额(万)", "InvoiceCountAnalysisPlugin_2", "imc-rim-formplugin", new Object[0]), groupInfo.amountList, "#5470c6");
        // 设置柱宽
        countSeries.setBarWidth("25%");

        // y轴 份数
        createValueAxis(ResManager.loadKDString("份", "InvoiceCountAnalysisPlugin_3", "imc-rim-formplugin", new Object[0]), false, countInterval);
        LineSeries amountSeries = createLineSeries(ResManager.loadKDString("份数", "InvoiceCountAnalysisPlugin_4", "imc-rim-formplugin", new Object[0]), groupInfo.countList, "#39bdb9");
        // 设置折线图归属于第二个y轴
        amountSeries.setYAxisIndex(1);


        customchart.setMargin(Position.left, "30px");
        customchart.setMargin(Position.right, "40px");
        customchart.setMargin(Position.top, "30px");


    }


    /**
     * Queries only the ids of matching records, then reloads each full record by primary key to
     * read its type, count and amount.
     */
    private GroupInfo getData() {
        // Keeps records created on or after the first date of the current month that belong to the
        // organization of the current request.
        QFilter filter = new QFilter("create_date", ">=", DateUtils.getFirstDateOfMonth(new Date()))
                .and("org", "=", RequestContext.get().getOrgId());
        DynamicObject[] objs = BusinessDataServiceHelper.load(RIM_INVOICE_SUM, "id", filter.toArray());
        List<String> demensions = new ArrayList<>(8);
        List<Number> countList = new ArrayList<>(8);
        List<Number> amountList = new ArrayList<>(8);
        GroupInfo groupInfo = new GroupInfo();

        for (DynamicObject obj : objs) {
            if (!ObjectUtils.isEmpty(obj)) {
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), RIM_INVOICE_SUM);

                Long invoiceType = obj.getLong("input_invoice_type_id");
                int sumCount = obj.getInt("sum_count");
                // Converts the amount to units of ten thousand and truncates it to two decimals:
                // 123456.78 becomes 12.345678 and then 12.34. The division always terminates
                // because 10000 is a product of powers of 2 and 5.
                BigDecimal amount = obj.getBigDecimal("total_amount").divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_DOWN);

                InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
                // Records whose type id maps to no enum entry are skipped entirely, so all three
                // lists grow together and keep equal lengths.
                if (typeEnum != null) {
                    String typeName = typeEnum.getName();
                    demensions.add(typeName);
                    countList.add(sumCount);
                    amountList.add(amount);
                }
            }
        }
        groupInfo.setDemensions(demensions);
        groupInfo.setAmountList(amountList);
        groupInfo.setCountList(countList);
        return groupInfo;
    }

    /**
     * Builds a category axis that shows every label (interval 0), rotates labels 36 degrees and
     * colours them black, and uses tick interval 0 and a grey axis line.
     */
    private Axis createCategoryAxis(final String name, final boolean isX) {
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
        axisLabel.put("rotate", 36);
        axisLabel.put("interval", 0);
        axisLabel.put("color", "black");
        axis.setPropValue("axisTick", axisTick);
        axis.setPropValue("axisLabel", axisLabel);
        setLineColor(axis, "#999999");

        return axis;
    }

    /**
     * Builds a value axis with hidden ticks, dotted light-grey split lines and the given tick
     * interval; each call also switches on the chart tooltip.
     */
    private Axis createValueAxis(final String name, final boolean isX, Number interval) {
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
        axis.setInterval(interval);
        setLineColor(axis, "#999999");
        getMainChart().setShowTooltip(true);
        return axis;
    }

    /**
     * Bars animate over 2000 ms, and the values are passed to the chart as an array made from the
     * list.
     */
    private BarSeries createBarSeries(final String name, List<Number> values,
                                      final String color) {
        BarSeries barSeries = getMainChart().createBarSeries(name);
        barSeries.setItemColor(color);
        barSeries.setAnimationDuration(2000);
        barSeries.setData(values.toArray(new Number[0]));
        return barSeries;
    }


    /**
     * Works the same way as createBarSeries but adds a line series.
     */
    private LineSeries createLineSeries(final String name, List<Number> values,
                                        final String color) {
        LineSeries expireSeries = getMainChart().createLineSeries(name);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);
        expireSeries.setData(values.toArray(new Number[0]));
        return expireSeries;
    }

    /**
     * Looks up the chart control by key on every call instead of caching it.
     */
    private CustomChart getMainChart() {
        return this.getControl("customchartap");
    }

    /**
     * Sets only the axis line colour, through a nested axisLine.lineStyle map.
     */
    private void setLineColor(final Axis axix, final String color) {
        Map<String, Object> axisLineMap = new HashMap<>(4);
        Map<String, Object> lineStyleMap = new HashMap<>(4);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Holds category names, counts and amounts as parallel lists, where index i of each list
     * belongs to the same invoice type; getData replaces all three lists through the setters.
     */
    private static class GroupInfo {
        private List<String> demensions = new ArrayList<>(8);
        private List<Number> countList = new ArrayList<>(8);
        private List<Number> amountList = new ArrayList<>(8);

        public List<String> getDemensions() {
            return demensions;
        }

        public void setDemensions(List<String> demensions) {
            this.demensions = demensions;
        }

        public List<Number> getCountList() {
            return countList;
        }

        public void setCountList(List<Number> countList) {
            this.countList = countList;
        }

        public List<Number> getAmountList() {
            return amountList;
        }

        public void setAmountList(List<Number> amountList) {
            this.amountList = amountList;
        }

    }

}
