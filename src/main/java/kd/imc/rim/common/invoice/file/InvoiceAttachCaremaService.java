/*
 * Builds JSON set-up payloads for upload custom controls and pushes them with
 * CustomControl.setData. The two camera methods share initUpload and differ only in type "invoice"
 * or "attach". loadPlugin sends a "loadUpload" payload whose upload URL is the configured
 * "uploadurl" or, when blank, this server's attachment/upload.do under the client context path. A
 * null control makes every method return without sending anything.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 移动端相机/上传控件：拍照或选文件上传到文件服务，完成后以 cameraUpload 事件回传 {fileArray:[{status,url,name}]}
 */
public class InvoiceAttachCaremaService {

    /**
     * 附件相机控件
     *
     * @param multiple 可多选
     * @param flexKey  触发上传的面板
     */
    public void initH5AttachUpload(Boolean multiple, CustomControl control, String flexKey) {
        initUpload(multiple, control, flexKey, "attach");
    }

    /**
     * 发票相机控件
     */
    public void initH5InvoiceUpload(Boolean multiple, CustomControl control, String flexKey) {
        initUpload(multiple, control, flexKey, "invoice");
    }

    private static void initUpload(Boolean multiple, CustomControl control, String flexKey, String type) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("method", "camera");
        data.put("type", type);
        data.put("multiple", multiple);
        data.put("flex", flexKey);
        // The upload address is the client context path with "attachment/upload.do" appended
        // as-is.
        data.put("uploadUrl", RequestContext.get().getClientFullContextPath() + "attachment/upload.do");
        control.setData(data);
    }

    /**
     * 首页的上传控件：参数分组 rim_fpzs 的 uploadurl（未配时为本服务的上传地址）、可触发上传的面板
     */
    public static void loadPlugin(Map<String, String> config, CustomControl control, String flexKeys) {
        loadPlugin(config, null, control, flexKeys);
    }

    public static void loadPlugin(Map<String, String> config, Map<String, Object> params, CustomControl control, String flexKeys) {
        if (control == null) {
            return;
        }
        // A null config or a blank "uploadurl" both lead to the default address.
        String uploadUrl = config == null ? null : config.get("uploadurl");
        JSONObject data = new JSONObject();
        data.put("method", "loadUpload");
        data.put("flex", flexKeys);
        data.put("uploadUrl", StringUtils.isEmpty(uploadUrl) ? RequestContext.get().getClientFullContextPath() + "attachment/upload.do" : uploadUrl);
        // The three-argument overload passes null params, so appType is sent as null.
        data.put("appType", params == null ? null : params.get("appType"));
        control.setData(data);
    }
}
