/*
 * Mobile home-page operation for manual invoice entry. operate opens rim_h5_inv_edit as a floating
 * form with the page's custom parameters, a business parameter built for the index page and a
 * starting invoice type, registering a close callback that carries the hosting plugin and type.
 * When the form closes, closedCallBack reads the returned invoice, adds it with its total amount
 * to the index page's invoice box, then refreshes the box summary.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

/**
 * 手工录入：打开发票编辑（rim_h5_inv_edit）录入票面、查验并保存，返回的发票加入发票盒子
 */
public class HandworkOperateService extends AbstractOperateService {

    public HandworkOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        // The business parameter is built with the PC input collect type code for the index page
        // id.
        customParams.put("businessParam", FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.PC_INPUT.getCode()));
        // 编辑页按传入的发票录入：新发票先为增值税电子普通发票，录入时可改类型
        customParams.put("invoice", new JSONObject().fluentPut("invoiceType", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType()));
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_inv_edit");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 录入返回 {invoice: 发票报文}：发票加入发票盒子
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        // With no return data the method returns before refreshing the summary, unlike the invoice
        // list operation.
        if (data == null) {
            return;
        }
        // The JSON round trip lets a map or a bean be read as a JSONObject.
        JSONObject invoice = JSON.parseObject(JSON.toJSONString(data)).getJSONObject("invoice");
        // 查验未通过的发票（存为未查验发票）不加入发票盒子
        if (invoice == null || invoice.getLong("mainId") == null || "2".equals(invoice.getString("checkStatus"))) {
            return;
        }
        // A one-entry map from invoice id to total amount plus an empty attachment list, the same
        // shapes that InvoiceListOperateService passes to addSelected.
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(2);
        invoiceIds.put(invoice.getLong("mainId"), invoice.getBigDecimal("totalAmount"));
        addSelected((String) getCustomParams().get("indexPageId"), invoiceIds, new ArrayList<>(0));
        refreshSelectedInfo("close");
    }
}
