/*
 * Builds a twelve-month compliance-check dashboard for the organizations chosen in the multi-org
 * field. On new data it defaults that field to the login organization, shows the org name and date
 * range, and runs query. query walks the months from getDateScope, sums the grouped rows from
 * queryTotal, and calls queryDetail for months that have failures, collecting the results in a
 * GroupInfo and three maps. From these it fills the summary labels and fail amount, redraws four
 * charts and rebuilds the failed-item entry grid. Risk-grade coloring runs after data binding and
 * after each org change, so it must follow the row rebuild done by showFailItems.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 合规性校验分析。
 */
public class VerifyMainPlugin extends LicenseFormPlugin {

	private static final String ORG_NAME = "orgname";

	private static final String STATISTICS_SCOPE = "statistics_scope";

	private static final String VERIFY_COUNT = "verify_count";
	
	private static final String VERIFY_FAIL_COUNT = "verify_fail_count";

	private static final String VERIFY_FAIL_AMOUNT = "verify_fail_amount";
	
	/**
	 * Entry grid that lists failed check items; showFailItems clears and refills it on every
	 * query.
	 */
	private static final String VERIFY_ITEMS = "entryentity";
	
	/**
	 * Risk grade column of that grid; its text value picks the cell color ("3" red, "2" orange,
	 * anything else blue).
	 */
	private static final String VERIFY_RISK = "risk_grade";

	private static final Log LOGGER = LogFactory.getLog(VerifyMainPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("dmp_exportpdf");
		// 工具条标识
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//设置组织为当前用户登陆组织
		this.getModel().setValue("mul_org", new Long[] {RequestContext.get().getOrgId()});
		// The multi-org default is set before query runs, so getCurrentOrgIds returns the login
		// org on first load; the name label reads the separate single "org" field.
		showOrgName();
		// The range label spans the first entry of getDateScope (first day of the month eleven
		// months back) to its last entry (the current moment).
		List<Date> dateScope = getDateScope();
		String startDate = DateUtils.format(dateScope.get(0));;
		String endDate = DateUtils.format(dateScope.get(dateScope.size() - 1));
		Label scopeLabel = this.getControl(STATISTICS_SCOPE);
		scopeLabel.setText(String.format(ResManager.loadKDString("统计范围:%1$s~%2$s", "VerifyMainPlugin_24", "imc-rim-formplugin", new Object[0]), startDate,endDate));
		// The first load queries here; later reloads come from propertyChanged when the org
		// selection changes.
		query();

	}

	/**
	 * Builds one CellStyle per grid row for the risk column and hands the list to the grid; called
	 * after query has recreated the rows, because new rows carry no color.
	 */
	public void setColor() {
		EntryGrid areaGrid=this.getControl(VERIFY_ITEMS);
		List<CellStyle> list=new ArrayList<>();
		DynamicObjectCollection rows=this.getModel().getEntryEntity(VERIFY_ITEMS);
		for(int i=0;i<rows.size();i++) {
			CellStyle areacellstyle = new CellStyle();
			areacellstyle.setFieldKey(VERIFY_RISK);
			areacellstyle.setRow(i);
			// The risk value is stored as text by showFailItems, so only the strings "3" and "2"
			// match; a missing grade was stored as "null" and falls to blue.
			if("3".equals(rows.get(i).get(VERIFY_RISK))) {
				areacellstyle.setForeColor("red");
			}else if("2".equals(rows.get(i).get(VERIFY_RISK))){
				areacellstyle.setForeColor("orange");
			}else {
				areacellstyle.setForeColor("blue");
			}
			list.add(areacellstyle);
			areaGrid.setCellStyle(list);
		}

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {

		DynamicObjectCollection rows=this.getModel().getEntryEntity(VERIFY_ITEMS);
		CellStyle areacellstyle = new CellStyle();
		areacellstyle.setFieldKey(VERIFY_RISK);
		areacellstyle.setRow(e.getInsertRow());
		if("3".equals(rows.get(e.getInsertRow()).get(VERIFY_RISK))) {
			areacellstyle.setForeColor("red");
		}else if("2".equals(rows.get(e.getInsertRow()).get(VERIFY_RISK))){
			areacellstyle.setForeColor("orange");
		}else {
			areacellstyle.setForeColor("blue");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Applies the same risk coloring as setColor once the form's data is bound, covering rows
		// created during the first load.
		super.afterBindData(e);
		EntryGrid areaGrid=this.getControl(VERIFY_ITEMS);
		List<CellStyle> list=new ArrayList<>();
		DynamicObjectCollection rows=this.getModel().getEntryEntity(VERIFY_ITEMS);
		for(int i=0;i<rows.size();i++) {
			CellStyle areacellstyle = new CellStyle();
			areacellstyle.setFieldKey(VERIFY_RISK);
			areacellstyle.setRow(i);
			if("3".equals(rows.get(i).get(VERIFY_RISK))) {
				areacellstyle.setForeColor("red");
			}else if("2".equals(rows.get(i).get(VERIFY_RISK))){
				areacellstyle.setForeColor("orange");
			}else {
				areacellstyle.setForeColor("blue");
			}
			list.add(areacellstyle);
			areaGrid.setCellStyle(list);
		}
	}

	/**
	 * 显示组织名称。
	 */
	private void showOrgName() {
		// A missing org leaves the name empty, so the label still renders with a blank value.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String name = "";
		if (org != null) {
			name = org.getString("name");
		}
		Label orgnameLabel = this.getControl(ORG_NAME);
		orgnameLabel.setText(String.format(ResManager.loadKDString("组织：%1$s", "VerifyMainPlugin_25", "imc-rim-formplugin", new Object[0]), name));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the multi-org field triggers a reload; query rebuilds the grid rows, so setColor
		// has to run after it.
		String fieldKey = e.getProperty().getName();
		if ("mul_org".equals(fieldKey)) {
			query();
			setColor();
		}
	}
	
	
	
	private void query() {
		// Twelve month entries drive every list below; each list gets exactly one value per month
		// so chart categories and data stay aligned.
		List<Date> dateScope = getDateScope();
		Integer totalCount = 0;
		Integer totalVerifyFailCount = 0;
		BigDecimal totalVerifyFailAmount = BigDecimal.ZERO;
		GroupInfo groupInfo = new GroupInfo();
		List<String> demensions = new ArrayList<>(8);
		List<Number> verifySuccessList = new ArrayList<>(8);
		List<Number> verifyFailList = new ArrayList<>(8);
		List<Number> verifyRateList = new ArrayList<>(8);
				
		// failCauseMap sums failure counts per check name for the pie chart, invoiceTypeMap sums
		// failing invoices per type id, and failItemMap merges one grid row per check name across
		// all months.
		Map<String, Integer> failCauseMap = new HashMap<>(8);
		Map<Long, Integer> invoiceTypeMap = new HashMap<>(8);
		Map<String, JSONObject> failItemMap = new HashMap<>(8);

		// 查一年的数据
		List<Object> org = getCurrentOrgIds();
		for(Date date : dateScope) {
			demensions.add(DateUtils.format(date, "yyyy-MM"));
			Date startDate = DateUtils.getFirstDateOfMonth(date);
			Date endDate = DateUtils.getLastDateOfMonth(date);
			Integer  successCount = 0;
			Integer failCount = 0;
			
			// 查询当前月统计信息
			List<Map<String,Object>> totalList = queryTotal(startDate, endDate, org);
			// Months without data still add 0 to all three series so that index i always matches
			// demensions index i.
			if(totalList == null || totalList.isEmpty()) {
				verifySuccessList.add(successCount);
				verifyFailList.add(failCount);
				Number rate = 0;
				verifyRateList.add(rate);
				continue;
			}
			for(Map<String,Object> map : totalList) {
				// 总数
				int invoiceCount = BigDecimalUtil.transDecimal(map.get("INVOICE_COUNT")).intValue();
				totalCount = totalCount + invoiceCount;
				// Only the string "1" counts as compliant; any other value, including null, takes
				// the failure branch, which also feeds the overall fail count, fail amount and
				// type distribution.
				if("1".equals(map.get("FCOMPLIANCE"))) {
					successCount = successCount + invoiceCount;
					continue;
				}
				failCount = failCount + invoiceCount;
				// 不合规的金额和分类统计
				totalVerifyFailCount = totalVerifyFailCount + invoiceCount;
				totalVerifyFailAmount = totalVerifyFailAmount.add(BigDecimalUtil.transDecimal(map.get("FTOTAL_AMOUNT")));
				// 不合规的发票类型统计
				Long invoiceType =  BigDecimalUtil.transDecimal(map.get("FINVOICE_TYPE")).longValue();
				Integer value2 = invoiceTypeMap.getOrDefault(invoiceType, 0);
				value2 = value2 + invoiceCount;
				invoiceTypeMap.put(invoiceType, value2);
			}
			// The detail join runs only for months with at least one failing invoice, keeping
			// compliant months to a single query.
			if(failCount > 0) {
				// 不合规原因分布，查询明细
				List<Map<String,Object>> detailList = queryDetail(startDate, endDate, org);
				if(detailList != null && !detailList.isEmpty()) {
					for(Map<String,Object> map : detailList) {
						// String.valueOf turns a null column into the text "null", which then
						// becomes a map key or grid value as is.
						String verifyName = String.valueOf(map.get("FVERIFY_NAME"));
						String verifyDescription = String.valueOf(map.get("FVERIFY_DESCRIPTION"));
						String riskGrade = String.valueOf(map.get("FRISK_GRADE"));
						Integer value = failCauseMap.getOrDefault(verifyName, 0);
						int invoiceCount = BigDecimalUtil.transDecimal(map.get("INVOICE_COUNT")).intValue();
						value = value + invoiceCount;
						failCauseMap.put(verifyName, value);
						// 明细
						JSONObject failItem = failItemMap.getOrDefault(verifyName, new JSONObject());
						failItem.put("verifyName", verifyName);
						failItem.put("verifyDescription", verifyDescription);
						failItem.put("riskGrade", riskGrade);
						Integer count = failItem.getInteger("failCount");
						if(count == null || count == 0) {
							count = 0;
						}
						count = count + invoiceCount;
						failItem.put("failCount", count);
						failItemMap.put(verifyName, failItem);
					}
				}
			}
			verifySuccessList.add(successCount);
			verifyFailList.add(failCount);
			Number rate = 0;
			// Rate is success over total, rounded half up to 2 places: 3 passed and 1 failed gives
			// 0.75, 2 of 3 gives 0.67, and an empty total keeps 0.
			if(successCount + failCount > 0) {
				rate = successCount;
				rate = new BigDecimal(String.valueOf(successCount)).divide(new BigDecimal(String.valueOf(successCount + failCount)), 2, BigDecimal.ROUND_HALF_UP);
			}
			verifyRateList.add(rate);
		}
		
		groupInfo.setDemensions(demensions);
		groupInfo.setVerifySuccessList(verifySuccessList);
		groupInfo.setVerifyFailList(verifyFailList);
		groupInfo.setVerifyRateList(verifyRateList);
		
		Label totalCountLabel = this.getControl(VERIFY_COUNT);
		totalCountLabel.setText(String.valueOf(totalCount));
		Label failCountLabel = this.getControl(VERIFY_FAIL_COUNT);
		failCountLabel.setText(String.valueOf(totalVerifyFailCount));
		// The fail amount is shown in units of ten thousand; dividing by 10000 always terminates,
		// so no rounding mode is needed (25000 becomes 2.5).
		BigDecimal tenThousand = new BigDecimal("10000");
		this.getModel().setValue(VERIFY_FAIL_AMOUNT, totalVerifyFailAmount.divide(tenThousand));

		// 绘制校验结果分布-柱状图
		drawCustomChart(groupInfo);
		// 绘制发票合规率-曲线图
		drawPointLineChart(groupInfo);
		// 绘制不合规原因分布-饼图
		drawPieChart(failCauseMap);
		// 绘制不合规的发票分布-条形统计图
		drawInvoiceTypeChart(invoiceTypeMap);
		// 显示不合规的校验项明细
		showFailItems(failItemMap);

	}
	
	/**
	 * 查询指定日期范围的校验统计总结果
	 * @param startDate 起始日期（含）
	 * @param endDate 结束日期（含）
	 * @param org 所选组织ID
	 * @return 校验对象
	 */
	private List<Map<String,Object>> queryTotal(Date startDate , Date endDate, List<Object> org) {
		// Returning early avoids building an empty "in()" clause when no organization is selected.
		if (org.isEmpty()) {
			return new ArrayList<>();
		}
		// Org ids are joined into the SQL text (ids 100 and 200 give "in(100,200)"), while the two
		// dates are bound as parameters.
		String orgStr = org.stream().map(String::valueOf).collect(Collectors.joining(","));
		String sql = "select a.finvoice_type,a.fcompliance ,count(1) as invoice_count,sum(a.ftotal_amount) as ftotal_amount  from t_rim_verify_statistic a "
			+ " where a.forg_id in(" + orgStr + ") "
	    	+ "and a.fcreatetime >= ? and a.fcreatetime <= ? "
	    	+ " group by a.finvoice_type, a.fcompliance";
		return DBUtils.query(sql, new Object[] {startDate, endDate});
	}
	
	/**
	 * 查询指定日期范围的校验统计明细
	 * @param startDate 起始日期（含）
	 * @param endDate 结束日期（含）
	 * @param org 所选组织ID
	 * @return 校验对象
	 */
	private List<Map<String,Object>> queryDetail(Date startDate , Date endDate, List<Object> org) {
		// No empty check here: this is only reached after queryTotal returned rows, which requires
		// a non-empty org list.
		String orgStr = org.stream().map(String::valueOf).collect(Collectors.joining(","));
		// Joins each statistic row to its detail rows by fid and groups by check item, so an
		// invoice with several detail rows is counted once under each item.
		String sql = "select a.finvoice_type,a.fcompliance ,b.frisk_grade ,b.fverify_name,b.fverify_description,b.frisk_grade,count(1) as invoice_count,sum(a.ftotal_amount) as ftotal_amount from t_rim_verify_statistic a, t_rim_verify_detail b "
				+ "where a.fid = b.fid and a.forg_id in(" + orgStr + ") and a.fcreatetime >= ? and a.fcreatetime <= ? group by a.finvoice_type,a.fcompliance ,b.frisk_grade ,b.fverify_name,b.fverify_description,b.frisk_grade";
		return DBUtils.query(sql, new Object[] {startDate, endDate});
	}
	
	/**
	 * 显示不合规的公共校验项明细
	 * @param failItemMap 不合规校验项集合
	 */
	private void showFailItems(Map<String, JSONObject> failItemMap) {
		// Old rows are removed first; new rows follow HashMap iteration order, not count or risk
		// order.
		this.getModel().deleteEntryData(VERIFY_ITEMS);
		for (Map.Entry<String, JSONObject> entry : failItemMap.entrySet()) {
			JSONObject item = entry.getValue();
			int row = this.getModel().createNewEntryRow(VERIFY_ITEMS);
			this.getModel().setValue("verify_name", item.getString("verifyName"), row);
			this.getModel().setValue("verify_description", item.getString("verifyDescription"), row);
			this.getModel().setValue(VERIFY_RISK, item.getString("riskGrade"), row);
			this.getModel().setValue("fail_count", item.getInteger("failCount"), row);
		}
	}
	
	/**
	 * 绘制不合规原因分布-饼图
	 * @param failCauseMap 不合规校验项集合和它的失败次数
	 */
	private void drawPieChart(Map<String, Integer> failCauseMap) {
		// Pie of failure counts per check name, limited to ten slices at most.
		LOGGER.info("饼状图：{}", failCauseMap);
		PieChart pieChart = this.getControl("piechartap");
		pieChart.clearData();
		pieChart.setShowTitle(true);
		pieChart.setShowLegend(false);
		pieChart.setShowTooltip(true);
		pieChart.setLegendVertical(false);
		pieChart.setLegendAlign(XAlign.right, YAlign.bottom);
		pieChart.setMargin(Position.right, "80px");
		pieChart.setMargin(Position.top, "60px");
		pieChart.setLegendPropValue("left", "700");
		PieSeries series = pieChart.createSeries(
				ResManager.loadKDString("不合规原因", "VerifyMainPlugin_26", "imc-rim-formplugin", new Object[0]));
		series.setRadius(" 0%", "70%");
		// 按数量排序
		List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String,Integer>>(failCauseMap.entrySet());
		// Ascending sort puts the smallest counts at the head, so removing index 0 repeatedly
		// drops the rarest causes.
		Collections.sort(entryList, Comparator.comparing(Map.Entry::getValue));
		// With more than nine causes, the smallest ones are folded into one "other" slice: 12
		// causes fold the 3 smallest and keep 9 named slices.
		if(entryList.size() > 9) {
			// 超过9个合并为其他，数量累加
			int other = 0;
			int size = entryList.size();
			for(int i=0;i<size-9;i++) {
				other += entryList.get(0).getValue();
				entryList.remove(0);
			}
			// The "other" slice is added before the named slices, so it appears first in the
			// series.
			series.addData(ResManager.loadKDString("其他", "VerifyMainPlugin_27", "imc-rim-formplugin", new Object[0]), other);
		}
		LOGGER.info("entryList数量" + entryList.size());
		for(Map.Entry<String, Integer> stringIntegerEntry : entryList) {
			// Prefers the display name from the verify_name combo item list and falls back to the
			// raw key when the lookup is empty.
			String name = MetadataUtil.getComboItemName("rim_verify_statistics", "verify_name", stringIntegerEntry.getKey());
            if(StringUtils.isEmpty(name)) {
                    name = stringIntegerEntry.getKey();
            }
            LOGGER.info("合规性校验饼状图：" + name + "数据" + stringIntegerEntry.getValue());
			series.addData(name, stringIntegerEntry.getValue());
		}
    	pieChart.refresh();
	}

	
	
	
	/**
	 * 绘制合规率-曲线图
	 * @param groupInfo 相关统计数据
	 */
	private void drawPointLineChart(GroupInfo groupInfo) {
		// 合规率-统计
		PointLineChart pointLineChart = this.getControl("pointlinechartap");
		// Line chart of the monthly compliance rate, using the yyyy-MM labels as categories.
		pointLineChart.clearData();
		pointLineChart.setShowTitle(true);
		pointLineChart.setShowLegend(false);
		pointLineChart.setShowTooltip(true);// 显示提示块
		Axis x = pointLineChart.createXAxis(ResManager.loadKDString("日期", "VerifyMainPlugin_28", "imc-rim-formplugin", new Object[0]), AxisType.category);
		pointLineChart.createYAxis(ResManager.loadKDString("合规率", "VerifyMainPlugin_29", "imc-rim-formplugin", new Object[0]), AxisType.value);
		// X轴斜着显示
		Map<String, Object> axisLabel = new HashMap<String, Object>();
		axisLabel.put("show", Boolean.TRUE);
		axisLabel.put("rotate", 36);
		x.setPropValue("axisLabel", axisLabel);
		x.setPropValue("data", groupInfo.demensions.toArray());
		LineSeries lineSeries = pointLineChart
				.createLineSeries(ResManager.loadKDString("合规率", "VerifyMainPlugin_29", "imc-rim-formplugin", new Object[0]));
		// verifyRateList has one value per month, the same length as the category labels set just
		// above.
		lineSeries.setData(groupInfo.verifyRateList.toArray(new Number[groupInfo.verifyRateList.size()]));
		// 平均值标线
		Map<String, Object> markLine = new HashMap<>(8);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(8);
		Map<String, Object> average = new HashMap<String, Object>(8);
		average.put("type", "average");
		average.put("name", ResManager.loadKDString("平均值", "VerifyMainPlugin_30", "imc-rim-formplugin", new Object[0]));
		data.add(average);
		markLine.put("data", data);
		lineSeries.setPropValue("markLine", markLine);
		// 刻度小线；
		Map<String, Object> axisTick = new HashMap<>(2);
		// One false flag hides both tick marks and vertical grid lines on the x axis.
		Boolean show = Boolean.FALSE;
		axisTick.put("show", show);
		x.setPropValue("axisTick", axisTick);
		// X 网格线
		Map<String, Object> splitLine = new HashMap<>(2);
		splitLine.put("show", show);
		x.setPropValue("splitLine", splitLine);
		pointLineChart.refresh();
	}
	
	/**
	 * 绘制校验结果分布-柱状图
	 * @param groupInfo 相关统计数据
	 */
	private void drawCustomChart(GroupInfo groupInfo) {
		// 合规数-统计
		BarChart barChart = this.getControl("barchartap");
		// Grouped bar chart with a compliant series and a non-compliant series per month, both
		// aligned with the month labels.
		barChart.clearData();

		barChart.setShowTitle(true);

		barChart.setShowLegend(false);

		barChart.setLegendVertical(false);

		barChart.setShowTooltip(true);

		Axis x = barChart.createXAxis(ResManager.loadKDString("日期", "VerifyMainPlugin_28", "imc-rim-formplugin", new Object[0]), AxisType.category);
		barChart.createYAxis(ResManager.loadKDString("票次(张)", "VerifyMainPlugin_31", "imc-rim-formplugin", new Object[0]), AxisType.value);
		
		// X轴斜着显示
		Map<String, Object> axisLabel = new HashMap<String, Object>();
		axisLabel.put("show", Boolean.TRUE);
		axisLabel.put("rotate", 36);
		// Month labels are rotated 36 degrees so twelve yyyy-MM strings fit under the bars.
		x.setPropValue("data", groupInfo.demensions.toArray());
		x.setPropValue("axisLabel", axisLabel);

		BarSeries barSeries = barChart
				.createBarSeries(ResManager.loadKDString("合规", "VerifyMainPlugin_32", "imc-rim-formplugin", new Object[0]));
		barSeries.setData(groupInfo.verifySuccessList.toArray(new Number[groupInfo.verifySuccessList.size()]));

		BarSeries barSeries2 = barChart
				.createBarSeries(ResManager.loadKDString("不合规", "VerifyMainPlugin_33", "imc-rim-formplugin", new Object[0]));
		barSeries2.setData(groupInfo.verifyFailList.toArray(new Number[groupInfo.verifyFailList.size()]));
		Boolean show = Boolean.FALSE;

		// 刻度小线；
		Map<String, Object> axisTick = new HashMap<>(2);
		axisTick.put("show", show);
		x.setPropValue("axisTick", axisTick);

		// X 网格线
		Map<String, Object> splitLine = new HashMap<>(2);
		splitLine.put("show", show);
		x.setPropValue("splitLine", splitLine);
		barChart.refresh();

	}
	
	/**
	 * 绘制不合规发票分布情况
	 * @param invoiceTypeMap 不合规发票类型和所对应的票据数量
	 */
	private void drawInvoiceTypeChart(Map<Long, Integer> invoiceTypeMap) {
		// 超过9个合并为其他，数量累加
		List<Map.Entry<Long, Integer>> entryList = new ArrayList<Map.Entry<Long,Integer>>(invoiceTypeMap.entrySet());
		// Sorts invoice types by failing count ascending, then folds all but the nine largest into
		// one entry keyed 1L, which the name loop below shows as "other".
		Collections.sort(entryList, Comparator.comparing(Map.Entry::getValue));
		if(entryList.size() > 9) {
			// 超过9个合并为其他，数量累加
			int other = 0;
			Map<Long, Integer> otherInvoice = new HashMap<>();
			int size = entryList.size();
			for(int i = 0; i < size - 9; i++) {
				other += entryList.get(0).getValue();
				entryList.remove(0);
			}
			// 键1表示“其他”
			otherInvoice.put(1L, other);
			for(Map.Entry<Long, Integer> entry : otherInvoice.entrySet()) {
				entryList.add(entry);
			}
		}
		// Re-sorting places the folded entry by its count instead of leaving it at the end, so bar
		// order stays by size.
		Collections.sort(entryList, Comparator.comparing(Map.Entry::getValue));
        List<Long> demensions = entryList.stream()
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        List<Integer> counts = entryList.stream()
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        List<String> demensionsStr = new ArrayList<String>(demensions.size());
        // Names come from the invoice type enum; an unknown id of 1 is the folded entry, and any
        // other unknown id is labeled "unknown".
        for(Long invoiceTypeId : demensions) {
        	InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceTypeId);
        	String invoiceTypeName = ResManager.loadKDString("未知", "VerifyMainPlugin_34", "imc-rim-formplugin", new Object[0]);
        	if(invoiceTypeEnum != null) {
        		invoiceTypeName = invoiceTypeEnum.getName();
        	} else if(invoiceTypeId == 1){
        		invoiceTypeName = ResManager.loadKDString("其他", "VerifyMainPlugin_27", "imc-rim-formplugin", new Object[0]);
        	}
        	demensionsStr.add(invoiceTypeName);
        }
		
		
		// 不合规发票类型-统计
		BarChart barChart = this.getControl("barchartap1");
		barChart.clearData();
		barChart.setMargin(Position.right, "10%");

		barChart.setShowTitle(true);

		barChart.setShowLegend(false);

		barChart.setShowTooltip(true);

		// Horizontal bars: the x axis carries counts and the y axis carries invoice type names, in
		// the same order as counts.
		Axis x = barChart.createXAxis(ResManager.loadKDString("票次(张)", "VerifyMainPlugin_31", "imc-rim-formplugin", new Object[0]), AxisType.value);
		Axis y = barChart.createYAxis(ResManager.loadKDString("发票类型", "VerifyMainPlugin_35", "imc-rim-formplugin", new Object[0]), AxisType.category);
		y.setPropValue("data", demensionsStr.toArray());
		BarSeries barSeries = barChart
				.createBarSeries(ResManager.loadKDString("票次(张)", "VerifyMainPlugin_31", "imc-rim-formplugin", new Object[0]));
		barSeries.setData(counts.toArray(new Number[counts.size()]));
		barSeries.setBarWidth("14px");
		// Prints each bar's count at its right end.
		kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
		label.setPosition(Position.right);
		label.setShow(true);
		barSeries.setLabel(label);
		Boolean show = Boolean.FALSE;
		// 刻度小线；
		Map<String, Object> axisTick = new HashMap<>();
		axisTick.put("show", show);
		y.setPropValue("axisTick", axisTick);
		// X 网格线
		Map<String, Object> splitLine = new HashMap<>(4);
		Map<String, Object> lineStyle = new HashMap<String, Object>(4);
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		x.setPropValue("splitLine", splitLine);
		// The same splitLine map is updated and set again so the dotted grid lines also carry the
		// show flag.
		splitLine.put("show", Boolean.TRUE);
		x.setPropValue("splitLine", splitLine);
		barChart.refresh();
	}


	/**
	 * 所选日期范围-默认12个月
	 */
	private List<Date> getDateScope() {
		// 所选日期范围-默认12个月
		List<Date> dates = new ArrayList<Date>(16);
		// 当前月
		Date date = new Date();
		// Adds the first day of each of the eleven previous months, oldest first, then the current
		// moment, for twelve entries.
		for (int i = 11; i > 0; i--) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// A negative month relies on lenient Calendar rollover: in month index 2, i = 11 gives
			// -9, which resolves to index 3 of the previous year.
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - i);
			// The day is set before getTime computes the date, so a day such as 31 cannot spill
			// into the following month.
			calendar.set(Calendar.DATE, 1);
			Date date2 = calendar.getTime();
			dates.add(date2);
		}
		// The last entry is the current moment, not a month start; query normalizes every entry
		// with the first and last day of its month.
		dates.add(date);
		return dates;
	}

	/**
	 * 获取所选组织ID
	 */

	private List<Object> getCurrentOrgIds() {

		//不同组织

		DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("mul_org");
		Long defultOrgId = RequestContext.get().getOrgId();
		List<Object> list= new ArrayList<Object>();
		if (orgs!=null) {
			for(DynamicObject obj:orgs) {
				list.add(obj.getDynamicObject("fbasedataid").getPkValue());
			}
		}
		return list;
	}

	/**
	 * Holds the four month-aligned series built in query; the drawing methods read the fields
	 * directly, and index i in each list belongs to month label i.
	 */
	private static class GroupInfo {
		/**
		 * 维度
		 */
		private List<String> demensions;

		/**
		 * 合规票次
		 */
		private List<Number> verifySuccessList;

		/**
		 * 不合规票次
		 */
		private List<Number> verifyFailList;

		/**
		 * 合规率
		 */
		private List<Number> verifyRateList;

		public List<String> getDemensions() {
			return demensions;
		}

		public void setDemensions(List<String> demensions) {
			this.demensions = demensions;
		}

		public List<Number> getVerifySuccessList() {
			return verifySuccessList;
		}

		public void setVerifySuccessList(List<Number> verifySuccessList) {
			this.verifySuccessList = verifySuccessList;
		}

		public List<Number> getVerifyFailList() {
			return verifyFailList;
		}

		public void setVerifyFailList(List<Number> verifyFailList) {
			this.verifyFailList = verifyFailList;
		}

		public List<Number> getVerifyRateList() {
			return verifyRateList;
		}

		public void setVerifyRateList(List<Number> verifyRateList) {
			this.verifyRateList = verifyRateList;
		}

	}
}
