/*
 * Signs or unsigns the invoices selected in a list, or every row of the current list when nothing
 * is selected. operate loads those invoices and skips ones lacking a serial number or already in
 * the target state. It folds the rest into one summary per invoice type with a count, a total
 * amount and comma-joined serial numbers. The summaries go as a JSON array, with the target
 * status, to the modal rim_inv_collect_sign form, whose close callback returns under the operate
 * key; closedCallBack then reports success and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票签收 反签收
 */
public class SignOperateService extends InvoiceOperateService {

    public SignOperateService(String operatekey, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = operatekey;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            // 没有模块权限
            return;
        }
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();

        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            // Falling back to all rows of the current list view lets the action run without any
            // selection.
            selectCollection = ((IListView) listPlugin.getView()).getCurrentListAllRowCollection();
        }
        // invoice_sign targets "1" and any other key targets "0"; the factory builds this class
        // only for invoice_sign and invoice_unsign.
        String status = "invoice_sign".equals(type) ? "1" : "0";

        // 加载发票列表
        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                // ids
                selectCollection.getPrimaryKeyValues(),
                // entityMetaData
                EntityMetadataCache.getDataEntityType("rim_invoice"));

        for (DynamicObject invoice : invoices) {
            String invoiceType = invoice.getString("invoice_type.id");
            String serialNo = invoice.getString("serial_no");
            // 无流水号 或 签收状态已是目标状态 不处理
            if (StringUtils.isEmpty(serialNo) || status.equals(invoice.getString("original_state"))) {
                continue;
            }
            JSONObject sign = new JSONObject();
            StringJoiner serialNos = new StringJoiner(",");
            serialNos.add(serialNo);
            int invoiceCount = 1;
            // Each amount is rounded to two places HALF_UP before summing, so 10.005 becomes
            // 10.01.
            BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("total_amount")).setScale(2,
                    RoundingMode.HALF_UP);
            sign.put("invoiceType", invoiceType);
            sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoice_type.id")).getName());
            // When this type already has a summary, the fresh object is dropped and the stored one
            // is reused, adding its total and count and appending its serials after the current
            // one. For two invoices of one type with 10.01 and 5.00 and serials A then B, the
            // result is total 15.01, count 2 and serialNos "B,A".
            if (null != signJsons.get(invoiceType)) {
                sign = (JSONObject) signJsons.get(invoiceType);
                invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2,
                        RoundingMode.HALF_UP);
                invoiceCount += sign.getInteger("invoiceCount");
                serialNos.add(sign.getString("serialNos"));
            }
            sign.put("invoiceTotalAmount", invoiceTotalAmount);
            sign.put("invoiceCount", invoiceCount);
            sign.put("serialNos", serialNos.toString());
            signJsons.put(invoiceType, sign);
        }

        // One array element per invoice type, in the iteration order of the signJsons key set.
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }

        // Empty when every invoice was skipped, so the sign form is never opened.
        if (CollectionUtils.isEmpty(signArray)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无发票可签收!", "SignOperateService_0", "imc-rim-formplugin"), 3000);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("signArray", signArray.toJSONString());
        customParams.put("status", status);
        FormShowParameter showParameter = newPage("rim_inv_collect_sign", customParams, type);
        // Only unsign gets its own caption; signing keeps the form's own title.
        if (!"invoice_sign".equals(type)) {
            showParameter.setCaption(ResManager.loadKDString("发票反签收", "SignOperateService_1", "imc-rim-formplugin"));
        }

        plugin.getView().showForm(showParameter);
    }

    /**
     * Builds a modal, titled form with the given custom params; the close callback is attached
     * only for a non-empty callback id, and operate passes the operate key.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        
        // The sign form counts as successful only if its return map carries serialNos; a null map,
        // or one without that key, shows nothing and leaves the list untouched.
        if (null != callBackData && null != callBackData.get("serialNos")) {
            if ("invoice_sign".equals(type)) {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("签收成功", "SignOperateService_2", "imc-rim-formplugin"), 2000);
            } else {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("反签收成功", "SignOperateService_3", "imc-rim-formplugin"), 2000);
            }
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
