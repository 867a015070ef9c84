/*
 * Mobile home-page operation that opens the personal invoice folder rim_inv_collect_mobile as a
 * floating form with the page's custom parameters. On close, invoices and attachments picked there
 * are added to the index page's invoice box, and the box summary is refreshed whether or not
 * anything came back.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 智能发票列表：打开个人票夹（rim_inv_collect_mobile），选回的发票与附件加入发票盒子
 */
public class InvoiceListOperateService extends AbstractOperateService {

    public InvoiceListOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = getCustomParams();

        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_inv_collect_mobile");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 票夹返回 {invoiceIds: {发票id: 金额}, attachIds}：加入发票盒子
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Anything other than a non-empty map, including null, adds nothing.
        if (returnData instanceof Map && !((Map<String, Object>) returnData).isEmpty()) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
            // A missing invoiceIds entry counts as no invoices.
            Map<Object, Object> ids = data.get("invoiceIds") == null ? new LinkedHashMap<>(0) : (Map<Object, Object>) data.get("invoiceIds");
            // Ids and amounts pass through String.valueOf, so numeric or string ids both parse and
            // a double amount such as 45.6 becomes BigDecimal 45.6, not its binary expansion.
            ids.forEach((id, amount) -> invoiceIds.put(Long.valueOf(String.valueOf(id)), new BigDecimal(String.valueOf(amount))));
            // attachIds is passed as returned and is null when the folder sends none.
            addSelected((String) getCustomParams().get("indexPageId"), invoiceIds, (List<Long>) data.get("attachIds"));
        }
        refreshSelectedInfo("close");
    }
}
