/*
 * Mobile home-page operation that shows the invoices now in the invoice box. It turns the index
 * page's cached selection into an ordered id list, adds the cached attachment ids, opens
 * rim_inv_selected_mobile and refreshes the box summary when that form closes.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 已选发票：打开发票盒子中的发票（rim_inv_selected_mobile，参数 data 为发票 id），可从盒子移除
 */
public class SelectedInvoiceOperateService extends AbstractOperateService {

    public SelectedInvoiceOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = getCustomParams();
        // The invoice cache is a JSON object keyed by invoice id, whereas the attachment cache is
        // a plain array.
        String cacheStr = CacheHelper.get(customParams.get("indexPageId") + CACHE_SELECTED_INVOICE);
        List<Long> ids = new ArrayList<>(8);
        if (!StringUtils.isEmpty(cacheStr)) {
            // Feature.OrderedField keeps the keys in the order they appear in the cached JSON, so
            // the list follows that order; an empty cache gives an empty list.
            JSONObject.parseObject(cacheStr, Feature.OrderedField).keySet().forEach(id -> ids.add(Long.valueOf(id)));
        }
        customParams.put("data", ids);
        // Reads the same attachment key as SelectedAttachOperateService.
        customParams.put("attachIds", JSON.parseArray(CacheHelper.get(customParams.get("indexPageId") + CACHE_SELECTED_ATTACH), Long.class));
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_inv_selected_mobile");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 页面关闭后刷新发票盒子的统计
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        refreshSelectedInfo("close");
    }
}
