/*
 * Submits deduction selection or unselection for the invoices chosen on a list. operate reads the
 * serial numbers of the selected rows and tags each with the service type. It picks a dialog title
 * and stores it in the page cache under deduct_title, then calls selectInvoice with checking on.
 * selectInvoice requeries the invoices by serial number, refuses the batch if any invoice is in
 * the wrong state, and groups the rest into one config per buyer tax number. The configs go into
 * the page cache as deduct_tax_no, and control passes to DeductSelectLoginOperateService, which
 * runs the tax-bureau login step. Other callers can use selectInvoice directly with their own
 * param and result display.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;

/**
 * 抵扣勾选 / 撤销勾选：选中的发票按购方税号提交税局（先做税局登录检测）
 */
public class DeductOperateService extends InvoiceOperateService {

    /**
     * These are the only fields on the rows that selectInvoice checks and hands to
     * DeductionConstant.createSelectJson.
     */
    private static final String SELECT_FIELDS = "id,org,serial_no,invoice_code,invoice_no,invoice_date,invoice_type,invoice_amount,"
            + "total_tax_amount,effective_tax_amount,deduction_purpose,not_deductible_type,buyer_tax_no,authenticate_flag,deduction_flag";

    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
    }

    @Override
    public void operate() {
        // The cast requires the plugin's view to be a list view; any other view throws
        // ClassCastException here.
        ListSelectedRowCollection selectedRows = ((IListView) plugin.getView()).getSelectedRows();
        if (selectedRows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductOperateService_0", "imc-rim-formplugin"));
            return;
        }
        JSONArray invoices = new JSONArray();
        // Only serial_no is read here because selectInvoice queries the full fields again by
        // serial number.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no",
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray())) {
            JSONObject json = new JSONObject();
            json.put("serial_no", invoice.getString("serial_no"));
            json.put("operateType", type);
            invoices.add(json);
        }
        JSONObject param = new JSONObject();
        param.put("invoices", invoices);
        param.put("queryType", plugin.getView().getFormShowParameter().getCustomParam("querytype"));
        // The title resource is key _1 for unselect, key _4 when queryType is undeduction, and key
        // _2 otherwise.
        plugin.getPageCache().put("deduct_title", OPERATE_TYPE_UNSELECT.equals(type)
                ? ResManager.loadKDString("撤销勾选", "DeductOperateService_1", "imc-rim-formplugin")
                : "undeduction".equals(param.getString("queryType")) ? ResManager.loadKDString("不抵扣勾选", "DeductOperateService_4", "imc-rim-formplugin")
                : ResManager.loadKDString("抵扣勾选", "DeductOperateService_2", "imc-rim-formplugin"));
        selectInvoice(param, true, null);
    }

    /**
     * 勾选 param 的发票 {invoices: [{serial_no, operateType, undeductReason}], queryType}
     *
     * @param check      是否校验发票可勾选（可抵扣且未勾选，或已勾选才可撤销）
     * @param showResult 结果展示，为 null 时用默认的
     */
    public void selectInvoice(JSONObject param, boolean check, Consumer<String> showResult) {
        JSONArray items = param.getJSONArray("invoices");
        Map<String, String> operateTypes = new LinkedHashMap<>(items.size());
        Map<String, String> undeductReasons = new LinkedHashMap<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String operateType = item.getString("operateType");
            // Items are keyed by serial_no, so a duplicated serial number keeps the last item's
            // values. An item without operateType falls back to this service's type.
            operateTypes.put(item.getString("serial_no"), operateType == null ? type : operateType);
            undeductReasons.put(item.getString("serial_no"), item.getString("undeductReason"));
        }
        Map<String, JSONObject> taxNoConfig = new LinkedHashMap<>(4);
        List<String> refused = new ArrayList<>(2);
        // Serial numbers that match no invoice are skipped without being listed as refused.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", SELECT_FIELDS,
                new QFilter("serial_no", "in", new ArrayList<>(operateTypes.keySet())).toArray())) {
            boolean select = !OPERATE_TYPE_UNSELECT.equals(operateTypes.get(invoice.getString("serial_no")));
            String flag = invoice.getString("authenticate_flag");
            // With check on, a select needs deduction_flag "1" and authenticate_flag "0" or "4",
            // and an unselect needs authenticate_flag "1". For example, a select on an invoice
            // whose authenticate_flag is "1" is refused.
            if (check && (select ? !"1".equals(invoice.getString("deduction_flag")) || !("0".equals(flag) || "4".equals(flag))
                    : !"1".equals(flag))) {
                refused.add(invoice.getString("invoice_no"));
                continue;
            }
            String taxNo = invoice.getString("buyer_tax_no");
            // Invoices are grouped by buyer_tax_no. The first invoice of each tax number creates
            // its config, so orgId and deductibleMode ("1" for select, "-1" otherwise) come from
            // that invoice, while each invoice still carries its own isselect.
            JSONObject config = taxNoConfig.computeIfAbsent(taxNo, t -> {
                JSONObject c = new JSONObject();
                c.put("taxNo", t);
                c.put("orgId", invoice.getLong("org"));
                c.put("queryType", param.getString("queryType"));
                c.put("deductibleMode", select ? "1" : "-1");
                c.put("invoices", new JSONArray());
                return c;
            });
            JSONObject json = DeductionConstant.createSelectJson(invoice);
            json.put("isselect", select ? "1" : "0");
            // A per-item undeductReason replaces notDeductibleType only when it is non-empty.
            if (StringUtils.isNotEmpty(undeductReasons.get(invoice.getString("serial_no")))) {
                json.put("notDeductibleType", undeductReasons.get(invoice.getString("serial_no")));
            }
            config.getJSONArray("invoices").add(json);
        }
        // One refused invoice stops the whole batch, so none of the valid invoices are submitted.
        // The message lists every refused invoice number, joined with 、.
        if (!refused.isEmpty()) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票%s不是可勾选（或可撤销勾选）的状态",
                    "DeductOperateService_3", "imc-rim-formplugin"), String.join("、", refused)));
            return;
        }
        // The config map is empty when the input was empty or no serial number matched.
        if (taxNoConfig.isEmpty()) {
            return;
        }
        // Any result left from an earlier run is cleared before the new submission.
        plugin.getPageCache().remove("operation_result");
        // Stores taxNo → config as one JSON string; the LinkedHashMap keeps the tax numbers in the
        // order they were first seen.
        plugin.getPageCache().put("deduct_tax_no", new JSONObject(new LinkedHashMap<>(taxNoConfig)).toJSONString());
        // A null showResult uses the three-argument constructor; otherwise the caller's consumer
        // is passed on.
        InvoiceOperateService service = showResult == null
                ? new DeductSelectLoginOperateService(OPERATE_TYPE_DEDUCT_LOGIN_SELECT, currentOrgId, plugin)
                : new DeductSelectLoginOperateService(OPERATE_TYPE_DEDUCT_LOGIN_SELECT, currentOrgId, plugin, showResult);
        service.operate();
    }
}
