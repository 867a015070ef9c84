/*
 * Builds JSON commands for custom front-end controls (websocket, timer, scanner, upload),
 * interprets the scanner's replies and offers a synchronous recognition entry. Each command is a
 * JSONObject with method, its arguments and the current time, set on the control through setData.
 * A null control turns every command method into a no-op. scannerFail and uploadFinish parse the
 * reply strings, treating null or empty as an empty object.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;

/**
 * 识别、查验（异步）与定时器、websocket 控件
 */
public class ScannerService {

    private ScannerService() {
    }

    /**
     * 页面的自定义控件连接 websocket：发往 socketId 的消息作为控件的 pushData 事件回到页面
     */
    public static void startWebScoket(CustomControl control, String socketId) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("method", "websocket");
        data.put("socketId", socketId);
        // The timestamp differs on each call, so two otherwise identical commands still set
        // different data on the control.
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 页面的定时器控件：每隔一段时间发回 interval 事件
     */
    public static void startInterval(CustomControl control) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("method", "interval");
        data.put("interval", 3000);
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 扫描仪控件初始化：扫描结果作为 scanner_* 事件回到页面 pageId
     */
    public static void init(CustomControl control, String pageId) {
        send(control, "init", "pageId", pageId);
    }

    /**
     * 上传控件启用（multiple 可多选），上传的文件作为 uploadfile_upload 事件回到页面
     */
    public static void initUpload(CustomControl control, boolean multiple, String keId) {
        send(control, "initUpload", "multiple", multiple, "keId", keId);
    }

    /** 上传控件移除（无上传权限） */
    public static void removeUpload(CustomControl control) {
        send(control, "removeUpload");
    }

    /**
     * Arguments are read as key/value pairs; a trailing key without a value is ignored, so
     * initUpload yields {method: initUpload, multiple, keId, time}.
     */
    private static void send(CustomControl control, String method, Object... keyValues) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("method", method);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 下载扫描仪客户端
     */
    public static void downJsScanner(kd.bos.form.plugin.AbstractFormPlugin plugin) {
        // The download path is appended directly to the client context path.
        plugin.getView().openUrl(kd.bos.context.RequestContext.get().getClientFullContextPath() + "rim/scanner/JsScanner.zip");
    }

    /**
     * 扫描失败（报文 description）：提示原因；未装客户端（errcode 1001）时询问是否下载，返回 false；其余返回 true（扫描结束）
     */
    public static boolean scannerFail(kd.bos.form.plugin.AbstractFormPlugin plugin, String args) {
        JSONObject json = args == null || args.isEmpty() ? new JSONObject() : JSONObject.parseObject(args);
        // The confirm callback id downJsScanner is delivered back to the same plugin.
        if ("1001".equals(json.getString("errcode"))) {
            plugin.getView().showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("未检测到扫描仪客户端，是否下载？", "ScannerService_0", "imc-rim-common"),
                    kd.bos.form.MessageBoxOptions.YesNo, new kd.bos.form.ConfirmCallBackListener("downJsScanner", plugin));
            return false;
        }
        plugin.getView().showErrorNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("扫描失败：%1$s", "ScannerService_1", "imc-rim-common"),
                json.getString("description")));
        return true;
    }

    /**
     * 扫描结束的报文：本次未扫到文件（count 为 0）时为 true
     */
    public static boolean uploadFinish(String args) {
        JSONObject json = args == null || args.isEmpty() ? new JSONObject() : JSONObject.parseObject(args);
        // A missing count gives false; count 0 gives true and count 3 gives false.
        return json.containsKey("count") && json.getIntValue("count") == 0;
    }

    /**
     * 扫描仪控件开始扫描：扫描的文件（type 为 invoice 发票或 attach 附件）作为 scanner_success 事件回到页面 pageId
     */
    public static void scanner(CustomControl control, String pageId, String type) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("method", "scanner");
        data.put("pageId", pageId);
        data.put("type", type);
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 上传文件的序号（文件报文 uploadIndex，无时为当前时刻）
     */
    public static String getUploadIndex(JSONObject fileJson) {
        String index = fileJson == null ? null : fileJson.getString("uploadIndex");
        // A missing fileJson, or a null or empty uploadIndex, falls back to the current time in
        // milliseconds as text.
        return index == null || index.isEmpty() ? String.valueOf(System.currentTimeMillis()) : index;
    }

    /**
     * 识别文件中的发票并逐张查验、保存（见 RecognitionCheckTask）：处理状态记入页面 pageId 的文件缓存，
     * 发票记入页面的发票缓存（FpzsMainService.getInvoiceDataCache）
     */
    public static void recognitionInvoice(String type, String pageId, String url, String fileName, JSONObject businessParam,
            java.util.Map<String, Object> customParam) {
        // The file is marked waiting first; run() then executes in the calling thread, so this
        // returns only after the file is processed.
        kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask.saveCacheFile(pageId, url, "waiting");
        new kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask(type, pageId, url, fileName, businessParam, customParam).run();
    }
}
