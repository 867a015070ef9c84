/*
 * Handles attachment upload from the mobile home page. Camera events toggle a loading overlay and
 * open the rim_h5_attach_upload form with the uploaded files. When that form closes, the
 * attachment ids it returns are added to the invoice box and the counts are refreshed. The form's
 * close callback uses this service's type as its action id, which is how the result comes back to
 * closedCallBack.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

import org.apache.commons.collections.CollectionUtils;

/**
 * 附件上传逻辑
 *
 */
public class AttachOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(AttachOperateService.class);

    public AttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // The return data is expected to be a list of attachment ids; null or empty leaves the box
        // unchanged.
        List<Long> data = (List<Long>)closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        String indexPageId = (String)getCustomParams().get("indexPageId");
        // Only attachments are added, since the null invoice map skips the invoice entry;
        // refreshSelectedInfo("close") then updates the label and badges at once, without waiting
        // for the flag.
        AbstractOperateService.addSelected(indexPageId, null, data);
        refreshSelectedInfo("close");
    }

    /**
     * Empty: this service acts only through customEvent and closedCallBack.
     */
    @Override
    public void operate() {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // "cameraUploadStart" shows the loading overlay, and "cameraUpload" hides it and passes
        // the parsed fileArray on with data type "attach_file"; other events are ignored.
        if ("cameraUploadStart".equals(e.getEventName())) {
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            setLoading(false);
            logger.info("H5首页上传附件数据：" + eventArgs);
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray dataArray = uploadData.getJSONArray("fileArray");
            String dataType = "attach_file";
            showAttachForm(dataArray, dataType);
        }

    }

    /**
     * The params come from getCustomParams, so the opened form also receives indexPageId and the
     * other shared values.
     */
    public void showAttachForm(JSONArray dataArray, String dataType) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_attach_upload");
        Map<String, Object> customParams = getCustomParams();
        customParams.put("dataType", dataType);
        customParams.put("fileArray", dataArray);
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        plugin.getView().showForm(showParameter);
    }

    /**
     * Sends the overlay div id and the visible flag to the custom control; if the control is
     * absent, nothing happens.
     */
    private void setLoading(boolean visible) {

        CustomControl customControlAp = (CustomControl)plugin.getControl("dialog_customcontrolap");

        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "index_loading_flex");
        cameraUploadParam.put("operator", visible);
        if (customControlAp != null) {
            customControlAp.setData(cameraUploadParam);
        }
    }
}
