/*
 * Opens a modal, read-only invoice preview in the rim_inv_collect_edit form for a single invoice
 * found by main id or by serial number. Both public methods wrap their key in a one-item list,
 * query it through VerifyUtil, and pass the result to openView. openView merges the invoice's
 * main, detail and file records into one map and converts it with the converter for that invoice
 * type. It shows the form, or shows a tip notification when the query returns nothing.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 *  打开发票详情
 *   rim_inv_collect_edit
 */
public class OpenInvoiceDetailService {

    public static void openEditViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        List<Long> idList = new ArrayList<>(1);
        idList.add(mainId);
        List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectByMainIds(idList);
        openView(plugin, dataList);
    }
    public static void openEditViewBySerialNo(AbstractFormPlugin plugin, String serialNo) {
        List<String> serialNoList = new ArrayList<>(1);
        serialNoList.add(serialNo);
        List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(serialNoList);
        openView(plugin, dataList);
    }

    /**
     * Only the first query result is used; its "main", "detail" and "file" records are merged in
     * that order before conversion.
     */
    private static void openView(AbstractFormPlugin plugin, List<Map<String, DynamicObject>> dataList) {
        Map<String, Object> customParams = new HashMap(8);
        if (CollectionUtils.isEmpty(dataList)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票已删除", "OpenInvoiceDetailService_0", "imc-rim-formplugin"));
            return;
        }
        Map<String, DynamicObject> map = dataList.get(0);
        DynamicObject mainObj = map.get("main");
        // The invoice type on the main record selects which converter builds the preview JSON.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
        // With no detail record, only the main and file fields reach the converter.
        if (bodyMap != null) {
            Object uncheckTag = bodyMap.get("invoice_detail_tag");
            // A non-blank invoice_detail_tag takes the place of the detail record: only its
            // "detail" JSON object is merged, and nothing from the detail record is merged when
            // that object is absent.
            if (uncheckTag != null && !String.valueOf(uncheckTag).trim().isEmpty()) {
                JSONObject tagObject = JSONObject.parseObject(uncheckTag+"");
                JSONObject detail = tagObject.getJSONObject("detail");
                if (detail != null) {
                    InvoiceConvertService.putAll(mainMap, detail);
                }
            } else {
                InvoiceConvertService.putAll(mainMap, bodyMap);
            }
        }
        InvoiceConvertService.putAll(mainMap, fileMap);

        JSONObject result = convertService.convert(mainMap);
        FormShowParameter showParameter = new FormShowParameter();
        customParams.put("invoice", result);
        // editAllow false opens the preview read-only.
        customParams.put("editAllow", false);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType( ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption(ResManager.loadKDString("发票预览", "OpenInvoiceDetailService_1", "imc-rim-formplugin"));
        plugin.getView().showForm(showParameter);
    }
}
