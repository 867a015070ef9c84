/*
 * Builds a multi-dimension input-invoice statistics report whose columns change with the
 * dimensions the user checks. query and getColumns each derive the same list of chosen filter
 * items, taken from the page-cached "customParam" JSON when it has keys and otherwise from
 * "_check" items set to true, and pass it to getColumnsMap, whose insertion order puts dimension
 * keys before metric keys. query turns the configuration, organisation filters and filter items
 * into QFilters and hands them to one of several DataSet pipelines, chosen by how many dimensions
 * there are and which ones. Each pipeline groups by the dimension columns, sums amount columns
 * where it sums at all, and counts rows into "count". The grouped result is then narrowed by a
 * where expression built from the column header filters and sorted, while getColumns emits
 * matching columns plus the "count" column.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.report.rptinput.constant.RptInputConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * 进项统计 - 动态列 按多维度统计
 */
public class RptInputListPlugin extends AbstractReportListDataPlugin {

    /**
     * Route name passed to DB.getDBType in convertByDBType; the database type found there decides
     * how invoice_date is cut down to month text.
     */
    private static final String DBROUTE = "taxc";
    
    private static Log LOGGER = LogFactory.getLog(RptInputListPlugin.class);

    /**
     * Columns kept after getMainInfoByExp joins expense relations with rim_invoice: expense_type
     * comes from the relation side and the rest from rim_invoice. The same array is also the
     * group-by key that merges duplicate joined rows, so it has to stay aligned with the select
     * lists used there.
     */
    private static String[] mainInfoSelectedFields = {"serial_no", "saler_name", "buyer_name", "invoice_date",
            "invoice_type", "expense_status", "original_state", "authenticate_flag", "expense_type", "remark",
            "total_amount", "invoice_amount", "total_tax_amount", "entry_amount", "effective_tax_amount"};;
            
    /**
     * Entry point for the report data. The filter list is built in layers (config check status,
     * delete flag, existing report QFilters, converted filter items), split into header and item
     * filters, and then routed: one dimension goes to a method keyed by its checkbox name, more
     * than one goes to checkMultiQuery. A null pipeline result is replaced by a DataSet, so the
     * report never receives null.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // rim_invoice
        List<QFilter> searchFilterList = Lists.newArrayList();
        LOGGER.info("进项统计-请求参数:{}", reportQueryParam);
        // 是否显示未参与统计的发票
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "show_uncheck");
        // A blank or "0" value of the rim_config show_uncheck setting restricts the report to
        // invoices with check_status = 1; any other value lets unchecked invoices in.
        if (StringUtils.isBlank(isShowUncheck) || "0".equals(isShowUncheck)) {
            QFilter checkFilter = new QFilter("check_status", "=", "1");
            searchFilterList.add(checkFilter);
        }
        // Added for every query; getTaxFinishInfo later drops this one filter before it queries
        // the other invoice entities.
        QFilter deleteFilter = new QFilter("delete", "=", "1");
        searchFilterList.add(deleteFilter);

        // 机构过滤条件
        List<QFilter> orgFilters = reportQueryParam.getFilter().getQFilters();
        // QFilters already present on the report filter are taken over unchanged.
        if (CollectionUtils.isNotEmpty(orgFilters)) {
            searchFilterList.addAll(orgFilters);
        }
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        // The page id ties this call to the form's PageCache, where the "customParam" JSON is
        // read; getColumns reads the same key, so both sides see the same dimensions.
        String pageId = RptInputConstant.getPageId(this);
        PageCache pageCache = new PageCache(pageId);
        String customParamStr = pageCache.get("customParam");
        JSONObject customParam = null;
        if(!StringUtils.isEmpty(customParamStr)) {
            customParam = JSONObject.parseObject(customParamStr);
        }
        List<FilterItemInfo> checkboxTrueList = Lists.newArrayList();
        // When cached keys exist, the chosen items are the filter items whose propName equals a
        // key, in the iteration order of the JSON keys, whatever their values. Otherwise every
        // item whose name ends in "_check" and whose value is Boolean.TRUE is chosen. getColumns
        // repeats this selection, and the two copies must stay identical or the columns and the
        // data disagree.
        if(customParam != null && customParam.size() > 0) {
            for(String key : customParam.keySet()) {
                for (FilterItemInfo f : filterItems) {
                    if(StringUtils.equals(f.getPropName(), key)) {
                        checkboxTrueList.add(f);
                    }
                }
            }
        }else {
            checkboxTrueList = filterItems.stream()
                .filter(f1 -> f1.getPropName().endsWith("_check") && Boolean.TRUE.equals(f1.getValue()))
                .collect(Collectors.toList());
        }
        // Ordered map of field key to caption; dimension keys come first, followed by the metric
        // columns that getColumnsMap appends.
        LinkedHashMap<String, String> columnsMap = getColumnsMap(checkboxTrueList);
        Set<String> keySet = columnsMap.keySet();
        // All field keys in map order; the pipelines use this array as their select and grouping
        // list.
        String[] selected_field = keySet.toArray(new String[columnsMap.size()]);
        // 获取前几个作为维度列
        int dimenisonNum = checkboxTrueList.size();
        // The first N keys, where N is the number of chosen items, are the dimension columns.
        // Example: saler_check then invoicedate_check give saler_name and invoice_date as
        // dimensions and every later key as a metric. The split assumes each chosen item adds
        // exactly one leading key.
        String[] columnsArray = keySet.stream().limit(dimenisonNum)
            .collect(Collectors.toList()).toArray(new String[dimenisonNum]);

        // 获取查询的表
        String tag_name = getTagName(checkboxTrueList);

        // 获取只涉及到表头过滤的条件
        FilterInfo filter = reportQueryParam.getFilter();
        // Second pass over the same filter items, turning typed values into QFilters. Boolean
        // values, such as the checkbox items, match none of the branches and add no filter.
        List<FilterItemInfo> filterItems1 = filter.getFilterItems();
        List<QFilter> qFilters = Lists.newArrayList();
        for (FilterItemInfo f : filterItems1) {
            String propName = f.getPropName();
            Object value = f.getValue();
            if (value instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject)value;
                // The value at index 0 of the selected object is compared with "=" on the item's
                // own property name.
                long id = dynamicObject.getLong(0);
                QFilter qFilter = new QFilter(propName, "=", id);
                qFilters.add(qFilter);
            } else if (value instanceof String && !StringUtils.isEmpty((String)value)) {
                // Any non-empty text becomes a contains match; for example "abc" turns into like
                // "%abc%".
                QFilter qFilter = new QFilter(propName, "like", "%" + value + "%");
                qFilters.add(qFilter);
            } else if (value instanceof Date && !ObjectUtils.isEmpty(value)) {
                // 请求时间从
                if (StringUtils.equals(propName, "create_time_startdate")) {
                    // Start-date items compare the target column with ">=" against the truncated
                    // date, and end-date items compare with "<=" against DateUtils.getDayEndTime
                    // of the truncated date.
                    QFilter qFilter = new QFilter("createtime", ">=", DateUtils.trunc((Date)value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "create_time_enddate")) {
                    QFilter qFilter = new QFilter("createtime", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date)value)));
                    qFilters.add(qFilter);
                }
                // 开票日期从
                if (StringUtils.equals(propName, "invoice_date_startdate")) {
                    QFilter qFilter = new QFilter("invoice_date", ">=", DateUtils.trunc((Date)value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "invoice_date_enddate")) {
                    QFilter qFilter = new QFilter("invoice_date", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date)value)));
                    qFilters.add(qFilter);
                }
                // 入账期间
                if (StringUtils.equals(propName, "daterangefield_startdate") || StringUtils.equals(propName, "account_time_startdate")) {
                    QFilter qFilter = new QFilter("account_time", ">=", DateUtils.trunc((Date)value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "daterangefield_enddate") || StringUtils.equals(propName, "account_time_enddate")) {
                    QFilter qFilter = new QFilter("account_time", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date)value)));
                    qFilters.add(qFilter);
                }
                // 认证日期
                if (StringUtils.equals(propName, "daterangefield1_startdate") || StringUtils.equals(propName, "authenticate_time_startdate")) {
                    QFilter qFilter = new QFilter("authenticate_time", ">=", DateUtils.trunc((Date)value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "daterangefield1_enddate") || StringUtils.equals(propName, "authenticate_time_enddate")) {
                    QFilter qFilter = new QFilter("authenticate_time", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date)value)));
                    qFilters.add(qFilter);
                }
            }
        }
        // 将涉及到表头查询的过滤条件和机构法人条件加入
        searchFilterList.addAll(qFilters);
        
        // 分离明细和表头过滤字段  不是明细字段的：goods_name
        List<QFilter> mainFilters = new ArrayList<>();
        // Collections.copy needs a destination at least as long as the source, so the list is
        // first padded with nulls of the same size and then overwritten, giving a separate list
        // holding the same QFilter objects.
        CollectionUtils.addAll(mainFilters, new Object[searchFilterList.size()]);
        Collections.copy(mainFilters, searchFilterList);
        
        // 过滤掉明细字段
        mainFilters = mainFilters.stream().filter(f -> !StringUtils.equals(f.getProperty(), "goods_name"))
            .collect(Collectors.toList());

        // 构建明细字段的查询条件  
        List<QFilter> itemFilters = new ArrayList<>();
        // Each goods_name filter is rebuilt on items.goods_name with "like" and its own value; for
        // filters made by the string branch above, that value already carries the "%" wrapping.
        searchFilterList.stream().filter(f -> StringUtils.equals(f.getProperty(), "goods_name")).forEach(i -> {
            String property = "items." + i.getProperty();
            QFilter qfilter = new QFilter(property, "like", i.getValue());
            itemFilters.add(qfilter);
        });
        DataSet detailResultDataSet;

        String sortInfo = reportQueryParam.getSortInfo();
        List<String> orderBy = new ArrayList<>(16);
        if (!StringUtils.isEmpty(sortInfo)) {
            // A sort key written with the "items_" prefix is rewritten to the "items." path used
            // by the DataSet columns, so "items_unit_price desc" becomes "items.unit_price desc".
            sortInfo = sortInfo.replace("items_","items.");
            orderBy.add(sortInfo);
        }
        // A single dimension takes a dedicated path: tax rate, linked bill and unit price each
        // have their own query, and every other dimension reads one entity directly.
        if (checkboxTrueList.size() == 1) {
            // 单个维度的统计 如：销售名称、往来名称、日期等
            String propName = checkboxTrueList.get(0).getPropName();
            DataSet result;
            switch (propName) {
                case "tax_check":
                    result = checkTaxQuery(columnsArray, mainFilters, itemFilters);
                    break;
                case "bill_check":
                    result = checkBillQuery(mainFilters);
                    break;
                case "unitprice_check":
                    result = checkUnitPriceQuery(selected_field, columnsArray, mainFilters, itemFilters);
                    break;
                default:
                    result = checkOneNormalQuery(selected_field, columnsArray, tag_name, searchFilterList,
                        reportQueryParam);
                    break;
            }
            // Of the single-dimension queries only checkTaxQuery can return null; then a
            // rim_invoice query filtered on invoice_no = "@" is returned so the report still gets
            // a DataSet.
            if (result == null) {
                detailResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", null,
                        new QFilter[] {new QFilter("invoice_no", "=", "@")}, null);
            } else {
                // The header-filter expression runs on the grouped rows, so it can filter on
                // aggregates such as "count", and the requested order is applied afterwards.
                detailResultDataSet = result.where(appendWhereExper(reportQueryParam, columnsArray, keySet)).orderBy(orderBy.toArray(new String[0]));
            }
        } else {
            // 查多个维度
            DataSet result = checkMultiQuery(selected_field, columnsArray, tag_name, mainFilters, itemFilters, reportQueryParam);
            if (result == null) {
                detailResultDataSet = getDetailEmptyDataSet();
            } else {
                detailResultDataSet = result.where(appendWhereExper(reportQueryParam, columnsArray, keySet)).orderBy(orderBy.toArray(new String[0]));
            }
        }
        return detailResultDataSet;
    }
    
    /**
     * Builds a text where expression over the grouped columns. Every dimension column must be
     * non-null, and all except invoice_type and tax_rate must also differ from ''; then each
     * header filter on a selected column or on "count" adds one clause. Example: dimensions
     * saler_name and invoice_type with header filter count > 2 give "saler_name != '' and
     * saler_name is not null and invoice_type is not null and count > 2 ". Cutting four characters
     * drops the final "and " and leaves a space; an empty builder returns "".
     */
    private String appendWhereExper(ReportQueryParam reportQueryParam, String[] columnsArray, Set<String> keySet) {
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        StringBuilder whereExpr = new StringBuilder();
        Arrays.asList(columnsArray).stream().forEach(f -> {
            // 唯一标识之后，可删除
            if (StringUtils.equals(f, "invoice_type") || StringUtils.equals(f, "tax_rate")) {
                whereExpr.append(f).append(" is not null and ");
            }  else {
                whereExpr.append(f).append(" != '' and ").append(f).append(" is not null and ");
            }
        });
        if (!CollectionUtils.isEmpty(headFilters)) {
            for (QFilter q : headFilters) {
                // Header filter properties use the items_ prefix while the DataSet columns use
                // items., so the name is rewritten before it is looked up in keySet.
                String property = q.getProperty().replace("items_", "items.");
                // Filters on columns that are not in this report, other than "count", are ignored.
                if (keySet.contains(property) || StringUtils.equals(property, "count")) {
                    String headFilterStr;
                    // Names containing rate, amount or price, and count itself, are compared as
                    // numbers through toNumberLiteral, so a value that is not numeric text makes
                    // BigDecimal throw.
                    if (property.contains("rate") || property.contains("amount") || property.contains("price")
                            || StringUtils.equals(property, "count")) {
                        headFilterStr = property + " " + q.getCP() + " " + toNumberLiteral(q.getValue());
                    } else if ("invoice_type".equals(property)) {
                        // 如果是发票类型 需要筛选
                        String value = q.getValue().toString();
                        // An "is not null" filter on invoice_type adds no clause.
                        if(q.getCP().equals("is not null")) {
                            continue;
                        }
                        // The typed value is treated as a pattern over bd_invoicetype names and
                        // turned into ids; the list text "[1, 2]" is stripped of its brackets to
                        // "1, 2", and no match becomes "-1" so the IN list is never empty.
                        List<Long> matchInvoiceTypes = getMatchInvoiceTypes(value);
                        String invoiceTypes = StringUtil.stripChar(StringUtil.stripChar(matchInvoiceTypes.toString(), '['),
                            ']');
                        if (StringUtils.isEmpty(invoiceTypes)) {
                            invoiceTypes = "-1";
                        }
                        // "not like" and "!=" become NOT IN; every other operator, "like" and "="
                        // included, becomes IN.
                        if (StringUtils.equals(q.getCP(), "not like") || StringUtils.equals(q.getCP(), "!=")) {
                            headFilterStr = property + " not in (" + invoiceTypes + ")";
                        } else {
                            headFilterStr = property + " in (" + invoiceTypes + ")";
                        }
                    } else if (keySet.contains(property) && q.getCP().equals("is null")) {
                        // An "is null" filter on a selected column is answered with the false
                        // clause "1 = 2", so no row passes.
                        headFilterStr = "1 = 2";
                    } else {
                        // "is not null" on a selected column adds nothing; for dimension columns
                        // that condition is already in the expression.
                        if (keySet.contains(property) && q.getCP().equals("is not null")) {
                            continue;
                        }
                        // Other operators compare against a quoted text literal, so saler_name
                        // like %x% becomes "saler_name like '%x%'".
                        headFilterStr = property + " " + q.getCP() + " " + toStringLiteral(q.getValue());
                    }
                    whereExpr.append(headFilterStr).append(" and ");
                }
            }
        }
        String whereExprStr = whereExpr.toString();
        if (!StringUtils.isEmpty(whereExprStr)) {
            whereExprStr = whereExprStr.substring(0, whereExprStr.length() - 4);
        }
        return whereExprStr;
    }

    /**
     * Renders a header-filter value as a numeric literal: null becomes the text "null", and
     * anything else is trimmed and parsed, so " 1.50 " gives "1.50" and "1E+3" gives "1000".
     */
    private String toNumberLiteral(Object value) {
        if (value == null) {
            return String.valueOf(value);
        }
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Quotes a value for the where expression by doubling each single quote, so a'b becomes
     * 'a''b'; a null value yields 'null'.
     */
    private String toStringLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    // 获取名称和模糊值匹配的invoice_type
    private List<Long> getMatchInvoiceTypes(String enumName) {
        List<Long> matchInvoiceTypes = Lists.newArrayList();
        DynamicObjectCollection invoiceTypeCollection = QueryServiceHelper.query("bd_invoicetype", "id, name", null);
        invoiceTypeCollection.stream().forEach(f -> {
            String invoiceTypeName = f.getString("name");
            Long invoiceTypeId = f.getLong("id");
            if (enumName.startsWith("%") && enumName.endsWith("%")) {
                if (invoiceTypeName.contains(enumName.replace("%", ""))) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            } else if (enumName.startsWith("%") && !enumName.endsWith("%")) {
                if (invoiceTypeName.endsWith(enumName.replace("%", ""))) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            } else if (!enumName.startsWith("%") && enumName.endsWith("%")) {
                if (invoiceTypeName.startsWith(enumName.replace("%", ""))) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            } else {
                if (StringUtils.equals(invoiceTypeName, enumName)) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            }
        });
        return matchInvoiceTypes;

    }

    /**
     * 单价维度
     * 
     * @param selected_field
     * @param columnsArray
     * @param mainFilters
     * @param itemsList
     * @return
     */
    private DataSet checkUnitPriceQuery(String[] selected_field, String[] columnsArray, List<QFilter> mainFilters,
        List<QFilter> itemsList) {
        // Unit-price dimension: serial numbers of invoices passing the header filters are
        // inner-joined with item rows from five invoice entities, and each distinct combination of
        // all selected fields is counted. Nothing is summed here, so "count" is the number of
        // joined item rows per combination.
        ORM orm = ORM.create();
        // 表头：主键
        DataSet mainSerial = orm.queryDataSet(this.getClass().getName(), "rim_invoice", "serial_no",
                mainFilters.toArray(new QFilter[0]));

        // 明细字段 + 影响因子
        String selectedField =
                StringUtil.stripChar(StringUtil.stripChar(Arrays.asList(selected_field).toString(), '['), ']');
        // Unit price is rounded to two places and tax rate to four places and then multiplied by
        // 100, so 0.13 becomes 13; the alias keeps the same key, so the union and the join still
        // find the column.
        selectedField = selectedField.replace("items.unit_price", "round(items.unit_price,2) as items.unit_price")
            .replace("items.tax_rate", "round(items.tax_rate,4) * 100 as items.tax_rate");
        DataSet rim_inv_ordinary =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", "serial_no," + selectedField,
                        itemsList.toArray(new QFilter[0]));
        
        // rim_inv_custom gets a written-out select with empty spec_model, saler_name and
        // buyer_name; the union needs the same columns as the other four selects, so this list has
        // to keep step with selectedField.
        DataSet rim_inv_custom =
            orm.queryDataSet(this.getClass().getName(), "rim_inv_custom", "serial_no, items.goods_name, '' as items.spec_model, '' as saler_name, '' as buyer_name, round(items.unit_price,2) as items.unit_price, items.unit, round(items.tax_rate,4) * 100 as items.tax_rate",
                itemsList.toArray(new QFilter[0]));

        DataSet rim_inv_toll = orm.queryDataSet(this.getClass().getName(), "rim_inv_toll",
                "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));

        DataSet rim_inv_special = orm.queryDataSet(this.getClass().getName(), "rim_inv_special",
                "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));

        DataSet rim_inv_electric = orm.queryDataSet(this.getClass().getName(), "rim_inv_electric",
                "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));

        // 明细表union
        DataSet union =
            rim_inv_ordinary.union(rim_inv_custom).union(rim_inv_toll).union(rim_inv_special).union(rim_inv_electric);

        // The inner join drops item rows whose invoice did not pass mainFilters and keeps only the
        // selected fields.
        DataSet finshBySerialNo =
                mainSerial.join(union, JoinType.INNER).on("serial_no", "serial_no").select(selected_field).finish();

        DataSet count = finshBySerialNo.groupBy(selected_field).count("count").finish();

        // Sorted by the dimension columns; query then re-sorts by the user's sort key when one is
        // given.
        return count.orderBy(columnsArray);
    }

    /**
     * 多个维度 查询
     * 
     * @param selected_field
     * @param columnsArray
     * @param tag_name
     * @param mainFilters
     * @param itemFilters
     * @return
     */
    private DataSet checkMultiQuery(String[] selected_field, String[] columnsArray, String tag_name,
        List<QFilter> mainFilters, List<QFilter> itemFilters, ReportQueryParam reportQueryParam) {
        // Handles two or more dimensions. The distinct entity tags decide the path: a single tag
        // reads that entity directly, an expense-relation tag builds rows through
        // getMainInfoByExp, a taxmulti tag hands over to getTaxFinishInfo, and otherwise invoice
        // rows are deduplicated before grouping. Returns null when no base data set could be
        // built.
        ORM orm = ORM.create();

        // Duplicate tags collapse, so saler_check plus invoicedate_check give
        // "rim_invoice,rim_invoice" and a set of one.
        List<String> tagNameList = Arrays.asList(tag_name.split(","));
        Set<String> tagNameSet = new HashSet<>(tagNameList);
        DataSet finishInfo = null;

        // 没有明细 只有表头
        if (tagNameSet.size() == 1) {
            // rim_invoice
            String tagName = tagNameSet.iterator().next();
            String selects = StringUtil.stripChar(StringUtil.stripChar(Arrays.asList(selected_field).toString(), '['), ']');
            // 只对开票日期做处理
            selects = convertByDBType(selects);
            
            DataSet rows = orm.queryDataSet(this.getClass().getName(), tagName, selects,
                    mainFilters.toArray(new QFilter[0]));
            GroupbyDataSet groupbyDataSet = rows.groupBy(columnsArray);
            // Metric columns follow the dimensions in selected_field because getColumnsMap appends
            // them last; only those whose names contain "amount" are summed.
            List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
            sunColumnsList.stream().forEach(f -> {
                if(f.contains("amount")) {
                    groupbyDataSet.sum(f);
                }
            });
            // "count" is the number of source rows read per dimension group.
            finishInfo = groupbyDataSet.count("count").finish();
            return finishInfo;
        }

        DataSet mainInfo = null;

        // 关联报销单；明细可能有两条，关联多行，此处有所区别（单个维度不用连接处理）
        if (tagNameSet.contains("rim_expense_relation")) {
            mainInfo = getMainInfoByExp(orm, mainFilters);
        }

        // Without bills, rim_invoice rows are read with a fixed column list that has no
        // expense_type.
        if (!tagNameSet.contains("rim_expense_relation") && tagNameSet.contains("rim_invoice")) {
            String selectedField = "serial_no, saler_name, buyer_name, invoice_date, invoice_type, expense_status, original_state, authenticate_flag, remark, total_amount, invoice_amount, total_tax_amount, entry_amount, effective_tax_amount";
            // 只对开票日期做处理
            selectedField = convertByDBType(selectedField);
            mainInfo = orm.queryDataSet(this.getClass().getName(), "rim_invoice", selectedField,
                    mainFilters.toArray(new QFilter[0]));
        }

        // 选择税率
        if (tagNameSet.contains("taxmulti")) {
            return getTaxFinishInfo(orm, selected_field, columnsArray, mainInfo, mainFilters, itemFilters);
        }

        finishInfo = mainInfo;
        // Null when neither branch above produced rows, such as when no expense relations were
        // found.
        if (finishInfo == null) {
            return null;
        }
        
        // Grouping on all selected fields plus serial_no first keeps one row per invoice and value
        // combination, so an invoice repeated with identical values is counted once in the
        // dimension grouping that follows.
        List<String> distinctFields = new ArrayList<>(Arrays.asList(selected_field));
        if (!distinctFields.contains("serial_no")) {
            distinctFields.add("serial_no");
        }
        GroupbyDataSet groupbyDataSet = finishInfo.groupBy(distinctFields.toArray(new String[0])).finish().groupBy(columnsArray);
        List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
        sunColumnsList.stream().forEach(f -> {
            if(f.contains("amount")) {
                groupbyDataSet.sum(f);
            }
        });
        finishInfo = groupbyDataSet.count("count").finish();
        return finishInfo;
    }

    /**
     * 按数据库类型转换开票日期为月份
     * 
     * @param selects
     * @return
     */
    private String convertByDBType(String selects) {
        // Looks up the database type of the DBROUTE route. Type value 5 cuts the 'yyyy-MM-dd' text
        // with end position 8 and every other type with 7; in both cases the result is aliased
        // back to invoice_date. Every occurrence of invoice_date in the list is replaced.
        DBType dbType = DB.getDBType(DBRoute.of(DBROUTE));
        int value = dbType.getValue();
        if (value == 5) {
            selects = selects.replace("invoice_date", "substring(to_char(invoice_date,'yyyy-MM-dd'),0,8) as invoice_date");
        } else {
            selects = selects.replace("invoice_date", "substring(to_char(invoice_date,'yyyy-MM-dd'),0,7) as invoice_date");
        }
        return selects;
    }


    /**
     * 获取报销单 表头+单据类型
     * 
     * @param orm
     * @param mainFilters
     * @return
     */
    private DataSet getMainInfoByExp(ORM orm, List<QFilter> mainFilters) {
        // 表头 serial
        // 根据serial_no 联系报销单 + 单据类型
        DataSet mainInfo = null;
        // All rim_expense_relation rows are read without a filter and left-joined to
        // rim_expense_type on number, so expense_type ends up holding the type name, or null when
        // no type matches.
        DataSet expInvoice = orm.queryDataSet(this.getClass().getName(), "rim_expense_relation",
                "expense_type, serial_no", null);
        DataSet expTypeInfo = orm.queryDataSet(this.getClass().getName(), "rim_expense_type", "number, name", null);
        DataSet finish = expInvoice.join(expTypeInfo, JoinType.LEFT).on("expense_type", "number")
                .select(new String[] {"name as expense_type", "serial_no"}).finish();
        // The copy is iterated to collect serial numbers, leaving finish available for the join
        // below.
        DataSet expInvoiceCopy = finish.copy();
        Iterator<Row> iterator = expInvoiceCopy.iterator();
        List<String> serialNoList = Lists.newArrayList();
        while (iterator.hasNext()) {
            Row info = iterator.next();
            String serialNo = info.getString("serial_no");
            serialNoList.add(serialNo);
        }
        // With no relation rows, mainInfo stays null and callers treat that as no data.
        if (serialNoList.size() > 0) {
            QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
            // Adds to the caller's list, so getTaxFinishInfo also sees the serial-number
            // restriction when checkMultiQuery passes it the same mainFilters.
            mainFilters.add(qFilter);
            String selectColumns = "serial_no, saler_name, buyer_name, invoice_date, invoice_type, expense_status, original_state, authenticate_flag,  remark, total_amount,invoice_amount, total_tax_amount, entry_amount, effective_tax_amount";
            String selectColumnsConvert = convertByDBType(selectColumns);
            DataSet result = orm.queryDataSet(this.getClass().getName(), "rim_invoice",
                selectColumnsConvert, mainFilters.toArray(new QFilter[0]));

            // The right join keeps every invoice that passed the filters; an invoice linked to
            // several bills gives one row per bill, and grouping on all mainInfoSelectedFields
            // merges rows that are fully identical.
            mainInfo = finish.join(result, JoinType.RIGHT).on("serial_no", "serial_no").select(mainInfoSelectedFields)
                    .finish().groupBy(mainInfoSelectedFields).finish();
        }
        return mainInfo;
    }


    /**
     * 获取查询税率和过滤条件，过滤出不符合的，加税率列（根据业务条件，选择走哪个影响因子表）
     * 
     * @param orm
     * @param columnsArray
     * @param mainInfo
     * @param mainFilters
     * @param itemFilters
     * @return
     */
    private DataSet getTaxFinishInfo(ORM orm, String[] selected_field, String[] columnsArray, DataSet mainInfo,
        List<QFilter> mainFilters, List<QFilter> itemFilters) {
        // Adds a tax_rate column by joining invoice rows with rates from each invoice entity and
        // unioning the parts. The four VAT item entities are always read, while the transport,
        // custom and motor parts are read only when their flags allow it, based on which filters
        // are present. The union is grouped by the dimensions with amount sums and a count of
        // joined rows.
        if (mainInfo == null) {
            return null;
        }
        DataSet finishInfo;
        List<QFilter> allFilter = Lists.newArrayList();
        // The "delete" filter is left out of the filters handed to the other entities.
        allFilter.addAll(
            mainFilters.stream().filter(f -> !StringUtils.equals(f.getProperty(), "delete")).collect(Collectors.toList()));
        allFilter.addAll(itemFilters);
        
        // 查询货物运输集合标识
        boolean queryTransportFlag = getTransportFlag(allFilter);
        
        // 查询通用机打发票标识
        boolean queryCustomFlag = getCustomFlag(allFilter);
        
        // 查询机动车标识
        boolean queryMotorFlag = getMotorFlag(allFilter);
        
        // 查询增值税相关影响因子
        List<QFilter> vatFilters = allFilter.stream()
            .filter(f -> StringUtils.equals(f.getProperty(), "items.goods_name") || StringUtils.equals(f.getProperty(), "unit_price")).collect(Collectors.toList());
        // VAT item entities see only items.goods_name and unit_price filters; header conditions
        // reach them through the join with mainInfo.
        DataSet ordinaryItem =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", "serial_no, round(items.tax_rate,4) * 100 as tax_rate",
                        vatFilters.toArray(new QFilter[0]));
        DataSet specialItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_special", "serial_no, round(items.tax_rate,4) * 100 as tax_rate",
                vatFilters.toArray(new QFilter[0]));
        DataSet tollItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_toll", "serial_no, round(items.tax_rate,4) * 100 as tax_rate",
                vatFilters.toArray(new QFilter[0]));
        DataSet electricItem =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_electric", "serial_no, round(items.tax_rate,4) * 100 as tax_rate",
                        vatFilters.toArray(new QFilter[0]));

        // Right joins keep every item row, and rows without a matching invoice carry null in the
        // invoice columns; when such a column is a dimension, the non-null clauses from
        // appendWhereExper later remove that group. mainInfo is copied for each join because it is
        // reused for every entity.
        DataSet ordFinish =
                mainInfo.copy().join(ordinaryItem, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
        DataSet specFinish =
                mainInfo.copy().join(specialItem, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
        DataSet tollFinish =
                mainInfo.copy().join(tollItem, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
        DataSet electricFinish =
                mainInfo.copy().join(electricItem, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
        finishInfo = ordFinish.union(specFinish).union(tollFinish).union(electricFinish);
        
        if (queryTransportFlag) {
            // Air, train and transport entities are read at header level with only invoice_type,
            // org, tax_org and create_time filters.
            List<QFilter> transportFilters = allFilter.stream()
                    .filter(f -> StringUtils.equals(f.getProperty(), "invoice_type") || StringUtils.equals(f.getProperty(), "org")
                        || StringUtils.equals(f.getProperty(), "tax_org") || StringUtils.equals(f.getProperty(), "create_time"))
                    .collect(Collectors.toList());
            DataSet airInfo =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_air", "serial_no, round(tax_rate,4) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            
            DataSet trainInfo = orm.queryDataSet(this.getClass().getName(), "rim_inv_train","serial_no, round(tax_rate,4) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            
            DataSet transportInfo =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_transport", "serial_no, round(tax_rate,4) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            
            DataSet airFinish = mainInfo.copy().join(airInfo, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
            
            DataSet trainFinish = mainInfo.copy().join(trainInfo, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
            
            DataSet transportFinish =
                mainInfo.copy().join(transportInfo, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
            finishInfo = finishInfo.union(airFinish).union(trainFinish).union(transportFinish);
        }

        if (queryCustomFlag) {
            List<QFilter> coustomFilter = allFilter.stream().filter(f -> StringUtils.equals(f.getProperty(), "invoice_type")
                || StringUtils.equals(f.getProperty(), "org") || StringUtils.equals(f.getProperty(), "tax_org")
                || StringUtils.equals(f.getProperty(), "create_time") || StringUtils.equals(f.getProperty(), "items.goods_name"))
                .collect(Collectors.toList());
            // rim_inv_custom is read at item level with the same header-style filters plus
            // items.goods_name.
            DataSet customItem =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_custom", "serial_no, round(items.tax_rate,4) * 100 as tax_rate", coustomFilter.toArray(new QFilter[0]));
            DataSet customFinish =
                mainInfo.copy().join(customItem, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
            finishInfo = finishInfo.union(customFinish);
        }
        
        if (queryMotorFlag) {
            // Motor rows use only org, create_time, remark and the daterangefield1 start and end
            // filters.
            List<QFilter> transportFilters = allFilter.stream()
                    .filter(f -> StringUtils.equals(f.getProperty(), "org") || StringUtils.equals(f.getProperty(), "create_time")
                        || StringUtils.equals(f.getProperty(), "remark")
                                    || StringUtils.equals(f.getProperty(), "daterangefield1_startdate") || StringUtils.equals(f.getProperty(), "daterangefield1_enddate"))
                    .collect(Collectors.toList());
            DataSet motorInfo =
                orm.queryDataSet(this.getClass().getName(), "rim_inv_motor", "serial_no, round(tax_rate,4) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            DataSet motorFinish =
                mainInfo.copy().join(motorInfo, JoinType.RIGHT).on("serial_no", "serial_no").select(selected_field).finish();
            finishInfo = finishInfo.union(motorFinish);
        }
        
        // 此处生成分组计数
        GroupbyDataSet groupbyDataSet = finishInfo.groupBy(columnsArray);
        List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
        sunColumnsList.stream().forEach(f -> {
            if(f.contains("amount")) {
                groupbyDataSet.sum(f);
            }
        });
        finishInfo = groupbyDataSet.count("count").finish();
        return finishInfo;
    }


    /**
     * 获取机动车发票标识
     * 
     * @param allFilter
     * @return
     */
    private boolean getMotorFlag(List<QFilter> allFilter) {
        // True unless a filter on items.goods_name exists; an empty list gives true.
        for (QFilter qFilter : allFilter) {
            if (StringUtils.equals(qFilter.getProperty(), "items.goods_name")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True unless a saler_name or buyer_name filter exists; an empty list gives true.
     */
    private boolean getCustomFlag(List<QFilter> allFilter) {
        for (QFilter qFilter : allFilter) {
            if (StringUtils.equals(qFilter.getProperty(), "saler_name") || StringUtils.equals(qFilter.getProperty(), "buyer_name")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取货物运输集合标识
     * 
     * @param allFilter
     * @return
     */
    private boolean getTransportFlag(List<QFilter> allFilter) {
        // True only when none of saler_name, items.goods_name, remark and buyer_name is filtered
        // on.
        for (QFilter qFilter : allFilter) {
            if (StringUtils.equals(qFilter.getProperty(), "saler_name") || StringUtils.equals(qFilter.getProperty(), "items.goods_name")
                || StringUtils.equals(qFilter.getProperty(), "remark") || StringUtils.equals(qFilter.getProperty(), "buyer_name")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单据类型维度查询
     * 
     * @param searchFilterList
     * @return
     */
    private DataSet checkBillQuery(List<QFilter> searchFilterList) {
        // Bill-type dimension: every invoice linked to a bill is read with its amounts, the link
        // rows are joined back, and the result is grouped by bill type code with sums of five
        // amount columns and a count. The code is then replaced by the rim_expense_type name, and
        // rows are sorted by it.
        ORM orm = ORM.create();
        DataSet expInvoice = orm.queryDataSet(this.getClass().getName(), "rim_expense_relation",
                "expense_type, serial_no", null);
        DataSet result;
        // The copy is taken before expInvoice is iterated: iteration collects the serial numbers
        // and the copy feeds the join.
        DataSet expInvoiceCopy = expInvoice.copy();
        Iterator<Row> iterator = expInvoice.iterator();
        Set<String> serialNoList = new HashSet<>(16);
        while (iterator.hasNext()) {
            Row info = iterator.next();
            String serialNo = info.getString("serial_no");
            serialNoList.add(serialNo);
        }
        QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
        // Adds to the caller's list, so the "in" restriction stays in mainFilters afterwards.
        searchFilterList.add(qFilter);
        result = orm.queryDataSet(this.getClass().getName(), "rim_invoice",
                "serial_no, total_amount, invoice_amount, total_tax_amount, entry_amount, effective_tax_amount", searchFilterList.toArray(new QFilter[0]));

        // Grouping on all seven columns keeps one row per invoice and type combination with
        // identical values; an invoice linked under two types is counted and summed under each.
        DataSet finish = expInvoiceCopy.join(result, JoinType.RIGHT).on("serial_no", "serial_no")
                .select(new String[] {"serial_no", "expense_type", "total_amount", "invoice_amount", "total_tax_amount",
                        "entry_amount", "effective_tax_amount"})
                .finish()
                .groupBy(new String[] {"serial_no", "expense_type", "total_amount", "invoice_amount", "total_tax_amount",
                        "entry_amount", "effective_tax_amount"})
                .finish();

        // Grouping is done on the type code, so two codes sharing one name stay separate rows
        // after the name join.
        result = finish.copy().groupBy(new String[] {"expense_type"}).sum("total_amount").sum("invoice_amount")
                .sum("total_tax_amount").sum("entry_amount").sum("effective_tax_amount").count("count").finish();
        DataSet expTypeInfo = orm.queryDataSet(this.getClass().getName(), "rim_expense_type", "number, name", null);
        result = result.join(expTypeInfo, JoinType.LEFT).on("expense_type", "number")
            .select(new String[] {"name as expense_type", "total_amount", "invoice_amount", "total_tax_amount",
                    "entry_amount", "effective_tax_amount", "count"})
                    .finish();
        return result.orderBy(new String[] {"expense_type"});
    }

    /**
     * 查询只有一个维度的统计(税率)
     * 
     * @param columnsArray
     * @return
     */
    private DataSet checkTaxQuery(String[] columnsArray, List<QFilter> mainFilters, List<QFilter> itemFilters) {
        // Tax-rate dimension alone: distinct invoice_type and serial_no pairs are read from
        // rim_invoice, serial numbers are gathered per type, each type's entity is queried for
        // rates and amounts, and the union is grouped by tax rate with summed invoice_amount and
        // total_tax_amount and a count. Returns null when no invoice type led to an entity query.
        ORM orm = ORM.create();
        DataSet result;
        // 获取表头的invoice_type + serialNo
        long starttime1 = System.currentTimeMillis();
        DataSet rimInvoice = orm.queryDataSet(this.getClass().getName(), "rim_invoice", "invoice_type, serial_no",
                mainFilters.toArray(new QFilter[0])).groupBy(new String[] {"invoice_type", "serial_no"}).finish();
        
        // Elapsed milliseconds of each stage are logged at info level.
        LOGGER.info("税率维度统计查询主表时间："+(System.currentTimeMillis() - starttime1));

        Iterator<Row> iterator = rimInvoice.iterator();
        Map<Long, StringBuilder> serialTypeMap = Maps.newHashMap();

        long starttime = System.currentTimeMillis();
        // 对invoice_type serialNo 新建map
        while (iterator.hasNext()) {
            Row info = iterator.next();
            Long invoiceType = info.getLong("invoice_type");
            StringBuilder serialNo = new StringBuilder(info.getString("serial_no"));
            // Serial numbers are appended per type with commas, so rows (T1, A), (T1, B), (T2, C)
            // give T1 -> "A,B" and T2 -> "C"; queryInvoiceTaxBySerialMap splits them again.
            StringBuilder savedValue = serialTypeMap.get(invoiceType);
            if (savedValue != null) {
                serialTypeMap.put(invoiceType, savedValue.append(',').append(serialNo));
            } else {
                serialTypeMap.put(invoiceType, serialNo);
            }
        }
        
        long endtime = System.currentTimeMillis();
        
        LOGGER.info("税率维度统计组合serialNo时间："+(endtime - starttime));

        long starttime2 = System.currentTimeMillis();
        
        // 遍历map，根据Key来确定不同的实体，获取其税率、金额、税额
        // 分别从不同的实体表中取出数据，最后union起来融成完整的数据集。
        result = queryInvoiceTaxBySerialMap(serialTypeMap, itemFilters);
        LOGGER.info("税率维度统计查询明细表时间："+(System.currentTimeMillis() - starttime2));
        if (result != null) {
            result = result.groupBy(columnsArray).sum("invoice_amount").sum("total_tax_amount").count("count").finish()
                .orderBy(columnsArray);
        }
        return result;
    }


    /**
     * 根据集合的类型获取发票税率
     * 
     * @param serialTypeMap
     * @return
     */
    private DataSet queryInvoiceTaxBySerialMap(Map<Long, StringBuilder> serialTypeMap, List<QFilter> itemFilters) {
        // For each invoice type, picks the entity and a select list yielding id, eid, tax_rate,
        // invoice_amount and total_tax_amount, queries it by that type's serial numbers plus the
        // item filters, and unions the results.
        List<QFilter> resultFilter = Lists.newArrayList();
        DataSet entityInfo = null;
        int i = 0;
        DataSet result = null;
        
        for (Map.Entry<Long, StringBuilder> entry : serialTypeMap.entrySet()) {
            // resultFilter is reused for every type, so it is cleared first.
            resultFilter.clear();
            entityInfo = null;
            // 实体名称
            Long invoiceType = entry.getKey();
            String searchFileds = "";
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            // 车船票需增加过滤
            if ((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) && CollectionUtils.isEmpty(itemFilters)) {
                
                // Train, transport, boat and air invoices use header rate and total_amount with -1
                // as eid only when there are no item filters; with item filters they reach the
                // branches below, match none, and are left out.
                searchFileds = "id, -1 as eid, round(tax_rate,4) * 100 as tax_rate, total_amount as invoice_amount, total_tax_amount as total_tax_amount";

            } else {
                // 如果是增值税
                if (checkVatItem(invoiceType)) {
                    // VAT types give one row per item line with the item's amount and tax amount.
                    searchFileds = "id, items.id as eid, round(items.tax_rate,4) * 100 as tax_rate, items.detail_amount as invoice_amount, items.tax_amount as total_tax_amount";
                }  else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                    // Motor invoices use header columns with -1 as eid.
                    searchFileds = "id, -1 as eid, round(tax_rate,4) * 100 as tax_rate, invoice_amount as invoice_amount, total_tax_amount as total_tax_amount";
                } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
                    // HGJKS rows take the item tax rate and use items.unit_price as
                    // invoice_amount, with -1 as eid.
                    searchFileds = "id, -1 as eid, round(items.tax_rate,4) * 100 as tax_rate, items.unit_price as invoice_amount, items.tax_amount as total_tax_amount";
                }
            }

            // Types with no entity name or no select list are skipped.
            if (!StringUtils.isEmpty(searchFileds) && !StringUtils.isEmpty(entityName)) {
                List<String> serialNoList = Arrays.asList(entry.getValue().toString().split(","));
                QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
                resultFilter.add(qFilter);
                resultFilter.addAll(itemFilters);
                entityInfo = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, searchFileds,
                        resultFilter.toArray(new QFilter[0]), null);
            }

            // i counts entities that returned a DataSet; while it is still zero, each entry
            // overwrites result, so the first non-null DataSet starts the union and later ones are
            // appended to it.
            if (i == 0) {
                result = entityInfo;
            } else {
                if (entityInfo != null && result != null) {
                    result = result.union(entityInfo);
                }
            }
            if (entityInfo != null) {
                i++;
            }
        }

        if (result != null) {
            // Grouping on all five columns with no aggregates merges identical rows, so an id and
            // eid pair read twice is counted once by checkTaxQuery.
            result = result
                    .groupBy(
                            new String[] {"id", "eid", "tax_rate", "invoice_amount", "total_tax_amount"})
                    .finish();
        }
        return result;
    }

    private DataSet getEntityInfo(String entityName, String searchFileds, QFilter[] toArray) {
        ORM orm = ORM.create();
        return orm.queryDataSet(this.getClass().getName(), entityName, searchFileds, toArray);
    }

    /**
     * Supplies the DataSet query returns when the multi-dimension path yields null; it selects
     * tax_rate, invoice_amount and total_tax_amount from rim_inv_custom filtered on id = -1.
     */
    private DataSet getDetailEmptyDataSet() {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_custom",
                "round(items.tax_rate,4) * 100 as tax_rate, items.unit_price as invoice_amount, items.tax_amount as total_tax_amount", new QFilter[] {new QFilter("id", "=", -1)}, null);
    }

    /**
     * 是否增值税
     * 
     * @param invoiceType
     * @return
     */
    private boolean checkVatItem(Long invoiceType) {
        // True for the eight invoice type codes listed; a null code matches none and gives false.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return true;
        }
        return false;
    }

    /**
     * 通用查询一个维度(no查明细)
     * 
     * @param columnsArray
     * @return
     */
    private DataSet checkOneNormalQuery(String[] selected_field, String[] columnsArray, String tag_name,
        List<QFilter> searchFilterList, ReportQueryParam reportQueryParam) {
        // Any single dimension without its own query: the tag_name entity is read with the full
        // searchFilterList, including any goods_name filter, then grouped by the dimension with
        // amount sums, a count and sorting.
        ORM orm = ORM.create();
        DataSet result;
        String selectedField =
                StringUtil.stripChar(StringUtil.stripChar(Arrays.asList(selected_field).toString(), '['), ']');
        selectedField = convertByDBType(selectedField);
        DataSet rowsInfo =
                orm.queryDataSet(this.getClass().getName(), tag_name, selectedField, searchFilterList.toArray(new QFilter[0]));
        GroupbyDataSet groupInfo = rowsInfo.groupBy(columnsArray);
        List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
        sunColumnsList.stream().forEach(f -> {
            if(f.contains("amount")) {
                groupInfo.sum(f);
            }
        });
        result = groupInfo.count("count").finish().orderBy(columnsArray);
        return result;
    }

    /**
     * Maps each chosen item to a tag in order: unit price to rim_inv_ordinary, bills to
     * rim_expense_relation, tax to the marker "taxmulti", and every other item to rim_invoice.
     * Example: saler_check and tax_check give "rim_invoice,taxmulti". An empty list gives "".
     */
    private String getTagName(List<FilterItemInfo> checkboxTrueList) {
        StringBuilder tagName = new StringBuilder();
        for (FilterItemInfo f : checkboxTrueList) {
            if ("unitprice_check".equals(f.getPropName())) {
                // 单价
                tagName.append("rim_inv_ordinary").append(',');
            } else if ("bill_check".equals(f.getPropName())) {
                // 关联报销单
                tagName.append("rim_expense_relation").append(',');
            } else if ("tax_check".equals(f.getPropName())) {
                // 税率维度特殊处理
                tagName.append("taxmulti").append(',');
            } else {
                tagName.append("rim_invoice").append(',');
            }
        }
        String result = tagName.toString();
        if (!StringUtils.isEmpty(result)) {
            // The trailing comma is cut using the builder length, which equals the string length.
            result = result.substring(0, tagName.length() - 1);
        }
        return result;
    }

    /**
     * Builds the report columns in the same order as the data columns: the chosen items are
     * derived exactly as in query, each key of getColumnsMap becomes a column, and "count" comes
     * last. The three status keys get combo columns with fixed value lists; other keys take their
     * type from the key name.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
        String pageId = RptInputConstant.getPageId(this);
        PageCache pageCache = new PageCache(pageId);
        String customParamStr = pageCache.get("customParam");
        JSONObject customParam = null;
        if(!StringUtils.isEmpty(customParamStr)) {
            customParam = JSONObject.parseObject(customParamStr);
        }
        List<FilterItemInfo> checkboxTrueList = Lists.newArrayList();
        if(customParam != null && customParam.size() > 0) {
            for(String key : customParam.keySet()) {
                for (FilterItemInfo f : filterItems) {
                    if(StringUtils.equals(f.getPropName(), key)) {
                        checkboxTrueList.add(f);
                    }
                }
            }
        }else {
            checkboxTrueList = filterItems.stream()
                .filter(f1 -> f1.getPropName().endsWith("_check") && Boolean.TRUE.equals(f1.getValue()))
                .collect(Collectors.toList());
        }
        LinkedHashMap<String, String> columnsMap = getColumnsMap(checkboxTrueList);
        String[] selected_field = columnsMap.keySet().toArray(new String[columnsMap.size()]);
        for (String selectedField : Arrays.asList(selected_field)) {
            if (StringUtils.equals(selectedField, "expense_status")) {
                addComboReportColumn(cols, selectedField, columnsMap, expenseStatusCombo());
            } else if (StringUtils.equals(selectedField, "original_state")) {
                addComboReportColumn(cols, selectedField, columnsMap, originalStatusCombo());
            } else if (StringUtils.equals(selectedField, "authenticate_flag")) {
                addComboReportColumn(cols, selectedField, columnsMap, authStatusCombo());
            } else {
                ReportColumn totalRpt = new ReportColumn();
                // The caption text from the column map is passed to ResManager.loadKDString as the
                // default text.
                totalRpt.setCaption(new LocaleString(ResManager.loadKDString(columnsMap.get(selectedField), "RptInputListPlugin_1",
                    "RptInputListPlugin_0", new Object[0])));
                totalRpt.setWidth(new LocaleString("250px"));
                totalRpt.setFieldKey(selectedField);
                // "price" and "amount" are tested before "rate", so items.unit_price shows as an
                // amount while tax_rate shows as a decimal; both use two decimals and display
                // zeros.
                if (selectedField.contains("price") || selectedField.contains("amount")) {
                    totalRpt.setFieldType("amount");
                    totalRpt.setScale(2);
                    totalRpt.setZeroShow(true);
                } else if (selectedField.contains("rate")) {
                    totalRpt.setFieldType("decimal");
                    totalRpt.setScale(2);
                    totalRpt.setZeroShow(true);
                } else {
                    totalRpt.setFieldType("text");
                }
                cols.add(totalRpt);
            }

        }
        cols.add(addCountColumns());
        return cols;
    }

    /**
     * Adds a combo column for a status field with the caption from the map, a 250px width and the
     * given value-to-label items.
     */
    private void addComboReportColumn(List<AbstractReportColumn> cols, String selectedField,
        LinkedHashMap<String, String> columnsMap, List<ValueMapItem> comboItems) {
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setComboItems(comboItems);
        comboReportColumn.setCaption(new LocaleString(ResManager.loadKDString(columnsMap.get(selectedField), "RptInputListPlugin_1",
            "RptInputListPlugin_0", new Object[0])));
        comboReportColumn.setWidth(new LocaleString("250px"));
        comboReportColumn.setFieldKey(selectedField);
        comboReportColumn.setFieldType("combofield");
        cols.add(comboReportColumn);
    }

    /**
     * Stored expense_status values "1", "30", "60", "65" and "2" with their labels, in display
     * order.
     */
    private List<ValueMapItem> expenseStatusCombo() {
        List<ValueMapItem> comboItems = Lists.newArrayList();

        ValueMapItem valueMapItem = new ValueMapItem();
        valueMapItem.setValue("1");
        valueMapItem.setName(new LocaleString(ResManager.loadKDString("未用", "RptInputListPlugin_25", "imc-rim-formplugin", new Object[0])));

        ValueMapItem valueMapItem2 = new ValueMapItem();
        valueMapItem2.setValue("30");
        valueMapItem2.setName(new LocaleString(ResManager.loadKDString("在用", "RptInputListPlugin_26", "imc-rim-formplugin", new Object[0])));

        ValueMapItem valueMapItem3 = new ValueMapItem();
        valueMapItem3.setValue("60");
        valueMapItem3.setName(new LocaleString(ResManager.loadKDString("已用", "RptInputListPlugin_27", "imc-rim-formplugin", new Object[0])));

        ValueMapItem valueMapItem4 = new ValueMapItem();
        valueMapItem4.setValue("65");
        valueMapItem4.setName(new LocaleString(ResManager.loadKDString("已入账", "RptInputListPlugin_28", "imc-rim-formplugin", new Object[0])));

        ValueMapItem valueMapItem5 = new ValueMapItem();
        valueMapItem5.setValue("2");
        valueMapItem5.setName(new LocaleString(ResManager.loadKDString("已打包", "RptInputListPlugin_29", "imc-rim-formplugin", new Object[0])));

        comboItems.add(valueMapItem);
        comboItems.add(valueMapItem2);
        comboItems.add(valueMapItem3);
        comboItems.add(valueMapItem4);
        comboItems.add(valueMapItem5);
        return comboItems;
    }

    /**
     * original_state values "0" and "1" with their sign-off labels.
     */
    private List<ValueMapItem> originalStatusCombo() {
        List<ValueMapItem> comboItems = Lists.newArrayList();
        ValueMapItem valueMapItem = new ValueMapItem();
        valueMapItem.setValue("0");
        valueMapItem.setName(new LocaleString(ResManager.loadKDString("未签收", "RptInputListPlugin_30", "imc-rim-formplugin", new Object[0])));
        ValueMapItem valueMapItem2 = new ValueMapItem();
        valueMapItem2.setValue("1");
        valueMapItem2.setName(new LocaleString(ResManager.loadKDString("已签收", "RptInputListPlugin_31", "imc-rim-formplugin", new Object[0])));
        comboItems.add(valueMapItem);
        comboItems.add(valueMapItem2);
        return comboItems;
    }

    /**
     * authenticate_flag values "0" to "5" with their labels, in display order.
     */
    private List<ValueMapItem> authStatusCombo() {
        List<ValueMapItem> comboItems = Lists.newArrayList();
        ValueMapItem valueMapItem = new ValueMapItem();
        valueMapItem.setValue("0");
        valueMapItem.setName(new LocaleString(ResManager.loadKDString("未勾选", "RptInputListPlugin_32", "imc-rim-formplugin", new Object[0])));
        ValueMapItem valueMapItem1 = new ValueMapItem();
        valueMapItem1.setValue("1");
        valueMapItem1.setName(new LocaleString(ResManager.loadKDString("已勾选", "RptInputListPlugin_33", "imc-rim-formplugin", new Object[0])));
        ValueMapItem valueMapItem2 = new ValueMapItem();
        valueMapItem2.setValue("2");
        valueMapItem2.setName(new LocaleString(ResManager.loadKDString("已认证", "RptInputListPlugin_34", "imc-rim-formplugin", new Object[0])));
        ValueMapItem valueMapItem3 = new ValueMapItem();
        valueMapItem3.setValue("3");
        valueMapItem3.setName(new LocaleString(ResManager.loadKDString("扫描认证", "RptInputListPlugin_35", "imc-rim-formplugin", new Object[0])));
        ValueMapItem valueMapItem4 = new ValueMapItem();
        valueMapItem4.setValue("4");
        valueMapItem4.setName(new LocaleString(ResManager.loadKDString("预勾选", "RptInputListPlugin_36", "imc-rim-formplugin", new Object[0])));
        ValueMapItem valueMapItem5 = new ValueMapItem();
        valueMapItem5.setValue("5");
        valueMapItem5.setName(new LocaleString(ResManager.loadKDString("勾选中", "RptInputListPlugin_37", "imc-rim-formplugin", new Object[0])));
        comboItems.add(valueMapItem);
        comboItems.add(valueMapItem1);
        comboItems.add(valueMapItem2);
        comboItems.add(valueMapItem3);
        comboItems.add(valueMapItem4);
        comboItems.add(valueMapItem5);
        return comboItems;
    }

    /**
     * Turns the chosen items into an ordered key-to-caption map: each item adds its dimension key
     * in item order, then the metric columns are appended, the tax variant when the tax item was
     * chosen and the normal variant otherwise. Item names without a branch add nothing, and a
     * repeated key keeps its first position.
     */
    private LinkedHashMap<String, String> getColumnsMap(List<FilterItemInfo> checkboxTrueList) {
        LinkedHashMap<String, String> resultMap = Maps.newLinkedHashMap();
        boolean taxNormalFlag = false;
        for (FilterItemInfo itemInfo : checkboxTrueList) {
            if ("saler_check".equals(itemInfo.getPropName())) {
                // 销方名称
                resultMap.put("saler_name", ResManager.loadKDString("销方名称", "RptInputListPlugin_38", "imc-rim-formplugin", new Object[0]));
            } else if ("buyer_check".equals(itemInfo.getPropName())) {
                // 购方名称
                resultMap.put("buyer_name", ResManager.loadKDString("购方名称", "RptInputListPlugin_39", "imc-rim-formplugin", new Object[0]));
            } else if ("unitprice_check".equals(itemInfo.getPropName())) {
                // 单价
                resultMap.putAll(RptInputConstant.unitPriceColumnsMap);
                // The unit-price item puts in the whole unitPriceColumnsMap and returns at once,
                // so later items and both metric maps are skipped; keys from earlier items stay
                // ahead of it.
                return resultMap;
            } else if ("bill_check".equals(itemInfo.getPropName())) {
                // 关联报销单
                resultMap.put("expense_type", ResManager.loadKDString("业务单据类型", "RptInputListPlugin_40", "imc-rim-formplugin", new Object[0]));
            } else if ("invoicedate_check".equals(itemInfo.getPropName())) {
                // 开票月份
                resultMap.put("invoice_date", ResManager.loadKDString("月份(开票月份)", "RptInputListPlugin_41", "imc-rim-formplugin", new Object[0]));
            } else if ("invoicetype_check".equals(itemInfo.getPropName())) {
                // 发票类型
                resultMap.put("invoice_type", ResManager.loadKDString("发票类型", "RptInputListPlugin_42", "imc-rim-formplugin", new Object[0]));
            } else if ("tax_check".equals(itemInfo.getPropName())) {
                // 税率维度特殊处理
                resultMap.put("tax_rate", ResManager.loadKDString("税率(%)", "RptInputListPlugin_43", "imc-rim-formplugin", new Object[0]));
                taxNormalFlag = true;
            } else if ("status_check".equals(itemInfo.getPropName())) {
                // 使用状态
                resultMap.put("expense_status", ResManager.loadKDString("使用状态", "RptInputListPlugin_44", "imc-rim-formplugin", new Object[0]));
            } else if ("remark_check".equals(itemInfo.getPropName())) {
                //备注
                resultMap.put("remark", ResManager.loadKDString("备注","RptInputListPlugin_45", "imc-rim-formplugin", new Object[0]));
            } else if ("original_check".equals(itemInfo.getPropName())) {
                //签收状态
                resultMap.put("original_state", ResManager.loadKDString("签收状态","RptInputListPlugin_46", "imc-rim-formplugin", new Object[0]));
            } else if ("auth_check".equals(itemInfo.getPropName())) {
                //认证状态
                resultMap.put("authenticate_flag", ResManager.loadKDString("认证状态","RptInputListPlugin_47", "imc-rim-formplugin", new Object[0]));
            }
        }
        if(taxNormalFlag) {
            resultMap.putAll(RptInputConstant.taxNormalColumnsMap);
        }else {
            resultMap.putAll(RptInputConstant.normalColumnsMap);
        }
        return resultMap;
    }

    /**
     * The "count" key matches the count("count") column that every pipeline produces; the column
     * is an integer hyperlink with scale 0 and the same 250px width.
     */
    private ReportColumn addCountColumns() {
        ReportColumn totalRpt = new ReportColumn();
        totalRpt.setCaption(
            new LocaleString(ResManager.loadKDString("票据份数", "RptInputListPlugin_24", "imc-rim-formplugin", new Object[0])));
        totalRpt.setWidth(new LocaleString("250px"));
        totalRpt.setFieldKey("count");
        totalRpt.setFieldType("integer");
        totalRpt.setHyperlink(true);
        totalRpt.setScale(0);
        return totalRpt;
    }
}
