/*
 * Connects a card custom control to invoice checking. operate sends the control a load command
 * that includes an attachment upload URL. The control replies through customEvent with a JSON
 * operate field. getInvoice opens a floating check list form with the card data, while dataEmpty
 * and error show notifications. Closing that form returns invoice and attachment ids, which
 * closedCallBack adds to the index page's selection before refreshing it.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class WXCardCustomOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(WXCardCustomOperateService.class);
    public WXCardCustomOperateService(String type, final AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The payload holds operate=load, the current time in milliseconds and the upload URL. It
        // is sent only if the control exists on the form.
        CustomControl customControlAp = (CustomControl)this.plugin.getControl("wxcard_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("time", System.currentTimeMillis());
        cameraUploadParam.put("operate", "load");
        Map<String, Object> param = getCustomParams();
        String baseUrl = null;
        // A non-empty baseurl custom param takes precedence. Otherwise the client's full context
        // path is used. The suffix is appended directly, so a base ending in /ierp/ gives
        // /ierp/attachment/upload.do.
        if(param.get("baseurl") != null) {
            baseUrl = (String)param.get("baseurl");
        }
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        cameraUploadParam.put("uploadUrl", baseUrl+"attachment/upload.do");
        if (customControlAp != null) {
            customControlAp.setData(cameraUploadParam);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // The text operate must occur after the first character, as it does inside a JSON object,
        // which starts with a brace. Empty or other payloads are ignored without being parsed.
        if(StringUtils.isNotEmpty(eventArgs) && eventArgs.indexOf("operate") > 0) {
            JSONObject json = JSONObject.parseObject(eventArgs);
            String operate = json.getString("operate");
            if("getInvoice".equals(operate)) {
                JSONArray array = json.getJSONArray("invoice");
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> param = getCustomParams();
                // The invoice array is serialized back to a JSON string so it can travel as the
                // cardData custom param. The check list form's close then reaches closedCallBack
                // through the callback keyed by type.
                param.put("cardData", array.toJSONString());
                showParameter.setCustomParams(param);
                showParameter.setFormId("rim_mobile_check_list");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
                showParameter.setCloseCallBack(closeCallBack);
                this.plugin.getView().showForm(showParameter);
            } else if("dataEmpty".equals(operate)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("发票数据为空",
                        "WXCardCustomOperateService_0",
                        "imc-rim-formplugin", new Object[0]), 3000);
            } else if("error".equals(operate)) {
                // The msg field replaces %1$s in the localized template. A missing msg is passed
                // to format as null.
                this.plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取发票数据出错%1$s",
                        "WXCardCustomOperateService_1",
                        "imc-rim-formplugin", new Object[0]), json.getString("msg")));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null or empty return data leaves the selection unchanged and skips the refresh.
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null && !data.isEmpty()) {
            Map<Long, BigDecimal> invoiceIds = (HashMap<Long, BigDecimal>) data.get("invoiceIds");
            List<Long> attachIds = (List<Long>) data.get("attachIds");
            String indexPageId = (String) getCustomParams().get("indexPageId");
            addSelected(indexPageId, invoiceIds, attachIds);
            refreshSelectedInfo("close");
        }
    }

}
