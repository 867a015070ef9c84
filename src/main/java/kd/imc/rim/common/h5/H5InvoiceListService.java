/*
 * Turns invoices into rows of a card entry on a mobile form and labels each row with invoice type,
 * check status and expense status tags. Invoices are held in invoiceData as maps keyed by the
 * table's field names. That list is filled by queryData from rim_invoice, or by arrayToListMap
 * from a JSON message followed by setInvoiceData. fillEntryEntity then rebuilds the entry from the
 * list, and setTag writes each row's tag text computed by createTagStyle; loadList runs these
 * steps in that order. fieldSuffix is appended to every entry field key, so one form can host
 * several such entries.
 */
package kd.imc.rim.common.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 移动端发票卡片列表：发票（表字段名的 Map）填入卡片分录，画出发票类型、查验状态、报销状态的标签
 */
public class H5InvoiceListService {

    /** 列表显示的发票字段 */
    private static final String FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,total_amount,invoice_amount,"
        + "saler_name,buyer_name,check_status,expense_status";

    private final AbstractFormPlugin plugin;
    /**
     * Key of the entry that fillEntryEntity and setTag look up and write to; it stays null when
     * built with the one-argument constructor.
     */
    private final String entryKey;
    /**
     * Appended to each entry field key, e.g. suffix _a makes invoice_no write to invoice_no_a;
     * never null after construction.
     */
    private final String fieldSuffix;
    /**
     * Shared by all methods: queryData replaces it, orderListByFields sorts it in place, and
     * fillEntryEntity and loadList read it.
     */
    private List<Map<String, Object>> invoiceData = new ArrayList<>(8);

    /**
     * Keeps the form plugin whose model and view every entry and control method writes to.
     */
    public H5InvoiceListService(AbstractFormPlugin plugin, String entryKey, String fieldSuffix) {
        this.plugin = plugin;
        this.entryKey = entryKey;
        this.fieldSuffix = fieldSuffix == null ? "" : fieldSuffix;
    }

    public H5InvoiceListService(AbstractFormPlugin plugin) {
        this(plugin, null, "");
    }

    public List<Map<String, Object>> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<Map<String, Object>> invoiceData) {
        this.invoiceData = invoiceData;
    }

    /**
     * 发票报文转为表字段名的 Map；camel 时报文为驼峰字段、invoiceType 为发票云类型
     */
    public List<Map<String, Object>> arrayToListMap(JSONArray invoices, Boolean camel) {
        List<Map<String, Object>> list = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            Map<String, Object> map = new HashMap<>(16);
            for (String field : FIELDS.split(",")) {
                // When camel is TRUE the camelCase key (invoice_date becomes invoiceDate) is tried
                // first and the snake_case key is the fallback; a null or FALSE camel reads only
                // snake_case keys.
                Object value = Boolean.TRUE.equals(camel) ? invoice.get(camel(field)) : null;
                map.put(field, value != null ? value : invoice.get(field));
            }
            if (Boolean.TRUE.equals(camel)) {
                // Camel messages may carry the id as mainId, and their type is a cloud type code,
                // so it is mapped to the collect type id that createTagStyle expects.
                map.put("id", invoice.get("id") == null ? invoice.get("mainId") : invoice.get("id"));
                map.put("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            }
            // total_amount is normalised to a decimal for both message styles.
            map.put("total_amount", BigDecimalUtil.transDecimal(map.get("total_amount")));
            list.add(map);
        }
        return list;
    }

    /**
     * 按条件查询发票主表（有效发票，开票日期倒序）
     */
    public void queryData(List<QFilter> filters, String orderBy) {
        // The caller's list is copied before the delete filter is added, so it is left unchanged;
        // null filters are dropped before the list becomes the query array.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("delete", "=", "1"));
        all.removeIf(f -> f == null);
        // Each call starts a fresh list, so rows set earlier, including those from setInvoiceData,
        // are discarded.
        invoiceData = new ArrayList<>(8);
        // Without orderBy the newest invoice_date comes first.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", FIELDS, all.toArray(new QFilter[0]), orderBy == null ? "invoice_date desc" : orderBy)) {
            Map<String, Object> map = new HashMap<>(16);
            for (String field : FIELDS.split(",")) {
                map.put(field, invoice.get(field));
            }
            invoiceData.add(map);
        }
    }

    /**
     * 查询发票并填入卡片分录，每行带上标签
     */
    public void loadList(List<QFilter> filters, String orderBy) {
        queryData(filters, orderBy);
        // setTag is given the list position as the row index; this lines up with the rows just
        // created because fillEntryEntity clears the entry and appends one row per invoice in list
        // order.
        fillEntryEntity();
        for (int row = 0; row < invoiceData.size(); row++) {
            setTag(invoiceData.get(row), row);
        }
    }

    /**
     * 按 values 的次序排列发票（以 field 字段对应）
     */
    public void orderListByFields(List<String> values, String field) {
        // Invoices whose field value is not in values get index -1 and move to the front, and
        // List.sort is stable, so ties keep their order. Example: values [B, A] puts A after B,
        // and an unlisted C before both.
        invoiceData.sort((a, b) -> Integer.compare(values.indexOf(String.valueOf(a.get(field))), values.indexOf(String.valueOf(b.get(field)))));
    }

    /**
     * 发票填入卡片分录：分录有的字段（字段名 + 后缀），整张发票存于 invoice_info
     */
    public void fillEntryEntity() {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        plugin.getModel().deleteEntryData(entryKey);
        EntryProp entry = (EntryProp) plugin.getModel().getDataEntityType().getProperty(entryKey);
        for (Map<String, Object> invoice : invoiceData) {
            int row = plugin.getModel().createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> field : invoice.entrySet()) {
                String key = field.getKey() + fieldSuffix;
                // Only fields the entry defines are written. The check compares the suffixed key
                // with id, so with an empty suffix the id is kept out of setValue and set on the
                // row entity below instead.
                if (!"id".equals(key) && entry.getItemType().getProperty(key) != null) {
                    // Dates are written as the string DateUtils.format produces.
                    Object value = field.getValue() instanceof java.util.Date ? DateUtils.format((java.util.Date) field.getValue()) : field.getValue();
                    plugin.getModel().setValue(key, value, row);
                }
            }
            // The row entity's own id becomes the invoice id as a long.
            plugin.getModel().getEntryRowEntity(entryKey, row).set("id", BigDecimalUtil.transDecimal(invoice.get("id")).longValue());
            // When the entry has it, invoice_info holds the whole map as a JSON string, including
            // fields the entry itself lacks.
            if (entry.getItemType().getProperty("invoice_info" + fieldSuffix) != null) {
                plugin.getModel().setValue("invoice_info" + fieldSuffix, JSON.toJSONString(invoice), row);
            }
        }
    }

    /**
     * 行的标签：发票类型、查验状态、报销状态（分录字段 <标签>_tag + 后缀）
     */
    public void setTag(Map<String, Object> invoice, int row) {
        EntryProp entry = (EntryProp) plugin.getModel().getDataEntityType().getProperty(entryKey);
        for (String tag : new String[] {"invoice_type", "check_status", "expense_status"}) {
            Map<String, String> style = createTagStyle(invoice, tag);
            // Only the tag text is written; the colours in style are not used here, and an empty
            // style (no tag) leaves the field untouched.
            if (!style.isEmpty() && entry.getItemType().getProperty(tag + "_tag" + fieldSuffix) != null) {
                plugin.getModel().setValue(tag + "_tag" + fieldSuffix, style.get("text"), row);
            }
        }
    }

    /**
     * 标签的文字与颜色 {text, backColor, foreColor}，无标签时为空
     */
    public Map<String, String> createTagStyle(Map<String, Object> invoice, String key) {
        Map<String, String> style = new HashMap<>(4);
        Object value = invoice.get(key);
        String text = null;
        // The default colour stays in use for the invoice type tag and the not-reimbursed expense
        // tag.
        String color = "#276FF5";
        if ("invoice_type".equals(key)) {
            // A null value or an unknown type id gives no enum and so no tag.
            InputInvoiceTypeEnum type = value == null ? null : InputInvoiceTypeEnum.getInvoiceType(BigDecimalUtil.transDecimal(value).longValue());
            text = type == null ? null : type.getName();
        } else if ("check_status".equals(key)) {
            // Any value other than "1" counts as not checked, including null, which String.valueOf
            // turns into "null".
            boolean checked = "1".equals(String.valueOf(value));
            text = checked ? ResManager.loadKDString("已查验", "H5InvoiceListService_0", "imc-rim-common")
                    : ResManager.loadKDString("未查验", "H5InvoiceListService_1", "imc-rim-common");
            color = checked ? "#1BA854" : "#FF991C";
        } else if ("expense_status".equals(key)) {
            // Only 1, 2 and 3 produce a tag; any other value, null included, returns an empty map.
            String status = String.valueOf(value);
            if ("1".equals(status)) {
                text = ResManager.loadKDString("未报销", "H5InvoiceListService_2", "imc-rim-common");
            } else if ("2".equals(status)) {
                text = ResManager.loadKDString("报销中", "H5InvoiceListService_3", "imc-rim-common");
                color = "#FF991C";
            } else if ("3".equals(status)) {
                text = ResManager.loadKDString("已报销", "H5InvoiceListService_4", "imc-rim-common");
                color = "#666666";
            }
        }
        if (text != null) {
            style.put("text", text);
            // The background appends the alpha digits 1A to the six-digit colour, giving an
            // eight-digit hex colour such as #1BA8541A for the checked tag.
            style.put("backColor", color + "1A");
            style.put("foreColor", color);
        }
        return style;
    }

    /**
     * 标签控件显示文字与颜色
     */
    public void setTagStyle(String ctrl, String text, String backColor, String foreColor, String borderColor) {
        Map<String, Object> meta = new HashMap<>(4);
        meta.put("text", text);
        meta.put("backColor", backColor);
        meta.put("foreColor", foreColor);
        meta.put("borderColor", borderColor);
        // Metadata is updated before the control is made visible.
        plugin.getView().updateControlMetadata(ctrl, meta);
        plugin.getView().setVisible(Boolean.TRUE, ctrl);
    }

    private static String camel(String field) {
        StringBuilder key = new StringBuilder();
        for (String part : field.split("_")) {
            key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return key.toString();
    }
}
