/*
 * Reads the invoice main table rim_invoice, its file table and the per-type detail tables, and
 * returns serial numbers, single rows or lists of maps. querySerialByCondition and
 * querySerialByCodeAndNo resolve request conditions to serial numbers, each limited to the current
 * tenant and to rows whose delete field is 1. The list queries then load invoice rows for such
 * serial numbers, and toMaps turns each result collection into a list of maps.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票查询（发票主表 rim_invoice）
 */
public class InvoiceQueryService {

    /**
     * 按条件查发票流水号。条件：serialNos，invoiceCode，invoiceNo，invoiceType（发票云类型），
     * startDate/endDate（开票日期），orgNumber，expenseId/entityId（关联的单据）；没有条件时不查
     */
    public static List<String> querySerialByCondition(JSONObject condition) {
        // Each condition that is present adds one filter; absent or blank ones add nothing.
        List<String> serialNos = new ArrayList<>(8);
        List<QFilter> filters = new ArrayList<>(8);
        JSONArray serials = condition.getJSONArray("serialNos");
        if (serials != null && !serials.isEmpty()) {
            filters.add(new QFilter("serial_no", "in", serials));
        }
        // expenseId is first resolved through rim_expense_relation to the serial numbers linked to
        // that document, optionally narrowed by entityId. An expense with no links yields an empty
        // in-list.
        String expenseId = condition.getString("expenseId");
        if (StringUtils.isNotBlank(expenseId)) {
            QFilter relationFilter = new QFilter("expense_id", "=", expenseId);
            if (StringUtils.isNotBlank(condition.getString("entityId"))) {
                relationFilter.and("entityid", "=", condition.getString("entityId"));
            }
            List<String> related = new ArrayList<>(8);
            for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no", relationFilter.toArray())) {
                related.add(relation.getString("serial_no"));
            }
            filters.add(new QFilter("serial_no", "in", related));
        }
        addFilter(filters, "invoice_code", "=", condition.getString("invoiceCode"));
        addFilter(filters, "invoice_no", "=", condition.getString("invoiceNo"));
        addFilter(filters, "invoice_date", ">=", condition.getString("startDate"));
        addFilter(filters, "invoice_date", "<=", condition.getString("endDate"));
        addFilter(filters, "org.number", "=", condition.getString("orgNumber"));
        // The incoming type is a cloud type code, and it is mapped to the internal invoice type
        // before filtering.
        if (StringUtils.isNotBlank(condition.getString("invoiceType"))) {
            filters.add(new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(condition.getString("invoiceType"))));
        }
        // This is checked before the tenant and delete filters are added, so those two never count
        // as a condition. A request without conditions returns an empty list instead of every
        // invoice of the tenant.
        if (filters.isEmpty()) {
            return serialNos;
        }
        filters.add(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        filters.add(new QFilter("delete", "=", "1"));
        // Invoices come back newest invoice date first.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", filters.toArray(new QFilter[0]), "invoice_date desc")) {
            serialNos.add(invoice.getString("serial_no"));
        }
        return serialNos;
    }

    /**
     * 按发票代码、号码查发票流水号
     *
     * @param invoices [{invoiceCode, invoiceNo}]（数电票无代码）
     * @return 发票代码 + 发票号码 -> 流水号，没有的发票不在其中
     */
    public static Map<String, String> querySerialByCodeAndNo(JSONArray invoices) {
        Map<String, String> serialNos = new HashMap<>(invoices.size());
        List<String> numbers = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            numbers.add(invoices.getJSONObject(i).getString("invoiceNo"));
        }
        // The database is searched by invoice number only, and the results are then matched in
        // memory on code plus number. A row with the requested number but another code builds a
        // different key and is left out.
        QFilter filter = new QFilter("invoice_no", "in", numbers).and("tenant_no", "=", TenantUtils.getTenantNo()).and("delete", "=", "1");
        Map<String, String> found = new HashMap<>(invoices.size());
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_code,invoice_no", filter.toArray())) {
            found.put(StringUtils.append(invoice.getString("invoice_code"), invoice.getString("invoice_no")), invoice.getString("serial_no"));
        }
        // Keys are built with the same StringUtils.append call on both sides, so a request entry
        // matches only a row whose code and number produce the same key.
        for (int i = 0; i < invoices.size(); i++) {
            String key = StringUtils.append(invoices.getJSONObject(i).getString("invoiceCode"), invoices.getJSONObject(i).getString("invoiceNo"));
            if (found.containsKey(key)) {
                serialNos.put(key, found.get(key));
            }
        }
        return serialNos;
    }

    /**
     * Adds the comparison only when value is not blank, so an empty condition field is ignored
     * rather than compared against the column.
     */
    private static void addFilter(List<QFilter> filters, String field, String cp, String value) {
        if (StringUtils.isNotBlank(value)) {
            filters.add(new QFilter(field, cp, value));
        }
    }

    /**
     * 发票的文件（rim_invoice_file）；tenantNo 只有一个租户时不用
     */
    public static DynamicObject queryInvoiceFile(String tenantNo, String serialNo) {
        // Filters on the serial number alone; tenantNo takes no part in the query.
        return QueryServiceHelper.queryOne("rim_invoice_file", "serial_no,ofd_url,pdf_url,image_url,snapshot_url,xml_url,file_url",
                new QFilter("serial_no", "=", serialNo).toArray());
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return QueryServiceHelper.queryOne("rim_invoice", fields, filter.toArray());
    }

    public DynamicObjectCollection findByFilter(String fields, QFilter filter) {
        return QueryServiceHelper.query("rim_invoice", fields, filter.toArray());
    }

    /**
     * Columns read for every invoice list built by queryBySerialNosAndFilter.
     */
    private static final String MAIN_FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,total_amount,"
            + "total_tax_amount,expense_status,org,buyer_name,saler_name";

    /**
     * 组织范围内（为空时不限）租户的发票
     */
    public List<Map<String, Object>> queryBySerialNos(List<Long> orgIds, String tenantNo, List<String> serialNos) {
        // An empty serial list returns an empty list without querying, whereas a null list throws
        // NullPointerException here.
        return serialNos.isEmpty() ? new ArrayList<>(0) : queryBySerialNosAndFilter(orgIds, null, tenantNo, serialNos, null);
    }

    /**
     * Starts from the delete = 1 condition and ANDs each optional restriction. Null or empty
     * lists, an empty tenant and a null or zero type are skipped, so with all of them absent every
     * row with delete 1 in any tenant is returned.
     */
    public List<Map<String, Object>> queryBySerialNosAndFilter(List<Long> orgIds, Long invoiceType, String tenantNo, List<String> serialNos,
                                                               List<QFilter> filters) {
        QFilter filter = new QFilter("delete", "=", "1");
        if (serialNos != null && !serialNos.isEmpty()) {
            filter.and("serial_no", "in", serialNos);
        }
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.and("org", "in", orgIds);
        }
        if (StringUtils.isNotEmpty(tenantNo)) {
            filter.and("tenant_no", "=", tenantNo);
        }
        if (invoiceType != null && invoiceType != 0L) {
            filter.and("invoice_type", "=", invoiceType);
        }
        // Extra filters are ANDed in list order.
        if (filters != null) {
            for (QFilter f : filters) {
                filter.and(f);
            }
        }
        return toMaps(QueryServiceHelper.query("rim_invoice", MAIN_FIELDS, filter.toArray()));
    }

    /**
     * 非增值税发票类型表（如火车票）中符合条件的行
     */
    public List<Map<String, Object>> queryChildInvoiceData(Long invoiceType, List<String> serialNos, List<QFilter> filters) {
        // A constant condition serves as the base so that the optional restrictions can be chained
        // with and, even when none apply.
        QFilter filter = new QFilter("1", "=", 1);
        if (serialNos != null && !serialNos.isEmpty()) {
            filter.and("serial_no", "in", serialNos);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                filter.and(f);
            }
        }
        // The table is chosen from the invoice type through InputInvoiceTypeEnum.getEntity, and
        // only serial_no is read from it.
        return toMaps(QueryServiceHelper.query(InputInvoiceTypeEnum.getEntity(invoiceType), "serial_no", filter.toArray()));
    }

    public Map<String, Object> queryNoVatInvoiceData(Long invoiceType, String serialNo) {
        // Reads the fields that MetadataUtil lists for the type's table; when no row matches, an
        // empty map is returned rather than null.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject row = QueryServiceHelper.queryOne(entity, kd.imc.rim.common.utils.MetadataUtil.getFields(entity),
                new QFilter("serial_no", "=", serialNo).toArray());
        return row == null ? new HashMap<>(0) : kd.imc.rim.common.utils.DynamicObjectUtil.dynamicObjectToMap(row);
    }

    private static List<Map<String, Object>> toMaps(DynamicObjectCollection rows) {
        return kd.imc.rim.common.utils.DynamicObjectUtil.dynamicObjectColletction2ListMap(rows);
    }
}
