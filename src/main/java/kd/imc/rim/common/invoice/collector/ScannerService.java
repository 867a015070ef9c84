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
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }
}
