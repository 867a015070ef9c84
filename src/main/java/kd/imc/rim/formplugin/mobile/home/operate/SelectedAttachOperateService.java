/*
 * Mobile home-page operation that shows the attachments now in the invoice box. It reads the
 * attachment ids cached under the index page id, passes them to rim_attach_selected_mobile as data
 * and refreshes the box summary when that form closes.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 已选附件：打开发票盒子中的附件（rim_attach_selected_mobile，参数 data 为附件 id），可从盒子移除
 */
public class SelectedAttachOperateService extends AbstractOperateService {

    public SelectedAttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = getCustomParams();
        // The cache key is the index page id followed by the inherited attachment suffix, the same
        // key SelectedInvoiceOperateService reads.
        String cacheStr = CacheHelper.get(customParams.get("indexPageId") + CACHE_SELECTED_ATTACH);
        // The cached value is a JSON array of ids; an empty or absent entry becomes an empty list,
        // so the form always gets a list.
        customParams.put("data", StringUtils.isEmpty(cacheStr) ? new ArrayList<Long>(0) : JSON.parseArray(cacheStr, Long.class));
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_attach_selected_mobile");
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
