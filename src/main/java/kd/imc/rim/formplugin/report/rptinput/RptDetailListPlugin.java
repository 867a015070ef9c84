/*
 * Supplies the rows of an invoice statistics detail report. It reads the drill-down parameters as
 * JSON from the page cache entry customParam, keyed by this report's page id. From them it builds
 * filters on rim_invoice (deletion flag, check status, invoice type, dimension values, invoice
 * month and creation range) and queries invoices ordered by date and number. When the invoice type
 * maps to a type entity other than rim_invoice, it left-joins that entity's rows by serial_no,
 * adding the type's fields and its items entry fields.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.report.rptinput.constant.RptInputConstant;

import org.apache.commons.lang.StringUtils;

/**
 * 发票统计明细 - 统计行反查的发票：页面缓存 customParam（发票类型 nodeId、统计行的维度值、统计时的过滤条件）
 */
public class RptDetailListPlugin extends AbstractReportListDataPlugin {

    /**
     * Each dimension present and non-empty in customParam becomes an equality filter on the
     * invoice field of the same name.
     */
    private static final String[] DIMENSIONS = {"saler_name", "buyer_name", "expense_status", "original_state", "authenticate_flag", "remark"};

    /**
     * total_tax_amount is returned as tax_amount, and the output column list in the join branch is
     * derived from this string.
     */
    private static final String SELECTED_FIELDS = "serial_no, createtime, invoice_date, invoice_type, expense_status, original_state, invoice_code, invoice_no, "
            + "saler_name, saler_tax_no, buyer_name, buyer_tax_no, total_amount, total_tax_amount as tax_amount, org, remark, tax_org, tax_period, "
            + "resource, invoice_status, authenticate_flag, deduction_purpose, deduction_flag, transport_deduction, effective_tax_amount, select_time";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // A missing cache entry gives an empty JSONObject, so only the base filters apply.
        String customParamStr = new PageCache(RptInputConstant.getPageId(this)).get("customParam");
        JSONObject customParam = StringUtils.isEmpty(customParamStr) ? new JSONObject() : JSONObject.parseObject(customParamStr);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("delete", "=", "1"));
        // 同统计：不显示未查验发票时只列查验成功的
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "show_uncheck");
        // A show_uncheck setting that is blank or "0" limits the rows to check_status "1".
        if (StringUtils.isBlank(isShowUncheck) || "0".equals(isShowUncheck)) {
            filters.add(new QFilter("check_status", "=", "1"));
        }
        // nodeId wins over invoice_type. Either one must be numeric, or Long.valueOf throws.
        Object invoiceType = customParam.get("nodeId") != null ? customParam.get("nodeId") : customParam.get("invoice_type");
        if (invoiceType != null) {
            filters.add(new QFilter("invoice_type", "=", Long.valueOf(invoiceType.toString())));
        }
        for (String dimension : DIMENSIONS) {
            if (StringUtils.isNotEmpty(customParam.getString(dimension))) {
                filters.add(new QFilter(dimension, "=", customParam.getString(dimension)));
            }
        }
        // 开票月份
        Date month = DateUtils.stringToDate(customParam.getString("invoice_date"), "yyyy-MM");
        // A yyyy-MM month that parses gives a range from that date to the last date of the same
        // month.
        if (month != null) {
            filters.add(new QFilter("invoice_date", ">=", month));
            filters.add(new QFilter("invoice_date", "<=", DateUtils.getLastDateOfMonth(month)));
        }
        Date start = customParam.getDate("create_time_startdate_query");
        Date end = customParam.getDate("create_time_enddate_query");
        // The start is truncated to the beginning of its day and the end is extended to the end of
        // its day, so both days are included.
        if (start != null) {
            filters.add(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            filters.add(new QFilter("createtime", "<=", DateUtils.getDayEndTime(end)));
        }
        DataSet invoices = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", SELECTED_FIELDS,
                filters.toArray(new QFilter[0]), "invoice_date, invoice_no");
        // 类型节点：类型明细表的字段取发票的类型行
        String entity = invoiceType == null ? null : InputInvoiceTypeEnum.getEntity(Long.valueOf(invoiceType.toString()));
        // A missing type, or a type whose entity is rim_invoice itself, returns the plain invoice
        // rows.
        if (entity == null || "rim_invoice".equals(entity)) {
            return invoices;
        }
        List<String> fields = new ArrayList<>(32);
        // Aliases are stripped and the spaces after commas are trimmed. For example, "
        // total_tax_amount as tax_amount" becomes "tax_amount".
        for (String field : SELECTED_FIELDS.split(",")) {
            fields.add(field.replaceAll(".* as ", "").trim());
        }
        // The type entity's field names are added to the output only when an invoice column of the
        // same name is not already there.
        String typeFields = MetadataUtil.getFields(entity);
        for (String field : typeFields.split(",")) {
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
        // 有明细行的类型：发票每行一条，发票的列重复，行的值在货物列
        IDataEntityProperty items = EntityMetadataCache.getDataEntityType(entity).getProperty("items");
        // For a type with an items entry, each item field other than id, seq and names already
        // listed is selected as items.<name> aliased to <name>. The type query then returns one
        // row per item, so after the join an invoice with 3 items gives 3 rows.
        if (items instanceof EntryProp) {
            for (IDataEntityProperty p : ((EntryProp) items).getItemType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !fields.contains(p.getName())) {
                    fields.add(p.getName());
                    typeFields = typeFields + ",items." + p.getName() + " as " + p.getName();
                }
            }
        }
        // The type entity is queried without a filter, and the left join keeps only rows whose
        // serial_no matches an invoice. Invoices with no type row keep null type columns.
        DataSet typeRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, typeFields, null, null);
        return invoices.join(typeRows, JoinType.LEFT).on("serial_no", "serial_no").select(fields.toArray(new String[0])).finish();
    }
}
