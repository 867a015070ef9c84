/*
 * Handles camera upload on the mobile home page. A start event from the front-end control turns a
 * loading indicator on. An upload event passes the event's file array to a floating upload list
 * form and turns the indicator off. When that form closes, the invoice and attachment ids it
 * returns are added to the index page's selection. operate does nothing, so the flow depends on
 * customEvent registering a close callback with this service's type as its action id.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UploadOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(UploadOperateService.class);


    /**
     * type is reused as the action id of the close callback that customEvent registers when it
     * opens the upload list form.
     */
    public UploadOperateService(String type, final AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }



    /**
     * Left empty because the upload flow starts from the front-end control's custom events, not
     * from this call.
     */
    @Override
    public void operate() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null or empty return data, such as when the list form closes with no result, skips both
        // the selection update and the refresh.
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null && !data.isEmpty()) {
            // invoiceIds maps each invoice id to a BigDecimal amount. The selection is refreshed
            // only after addSelected has taken these ids.
            Map<Long, BigDecimal> invoiceIds = (LinkedHashMap<Long, BigDecimal>) data.get("invoiceIds");
            List<Long> attachIds = (List<Long>) data.get("attachIds");
            String indexPageId = (String) getCustomParams().get("indexPageId");
            addSelected(indexPageId, invoiceIds, attachIds);
            refreshSelectedInfo("close");
        }
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // Event names other than these two are ignored.
        if ("cameraUploadStart".equals(e.getEventName())) {
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("H5首页上传发票数据："+eventArgs);
            JSONObject uploadData = JSON.parseObject(eventArgs);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> customParams = getCustomParams();
            // fileArray is taken as-is from the event JSON, and showAttach is read from the
            // plugin's page cache for the list form to use.
            customParams.put("fileArray", uploadData.getJSONArray("fileArray"));
            customParams.put("showAttach", this.plugin.getPageCache().get("showAttach"));
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_h5_inv_upload_list");
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.plugin.getView().showForm(showParameter);
            // Loading is switched off as soon as showForm is requested, not when the list form
            // later closes.
            setLoading(false);
        }
    }

    /**
     * Builds one JSON command for the dialog custom control, where operator carries the visible
     * flag. Nothing is sent if the control is not on the form.
     */
    private void setLoading(boolean visible) {
        CustomControl customControlAp = (CustomControl)this.plugin.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "index_loading_flex");
        cameraUploadParam.put("operator", visible);
        cameraUploadParam.put("millisec", 1000);
        cameraUploadParam.put("times", 1000);
        cameraUploadParam.put("dialogId", "h5upload");
        if (customControlAp != null) {
            customControlAp.setData(cameraUploadParam);
        }
    }
}
