/*
 * Drives a progress dialog drawn by a custom page control by pushing JSON commands to it: show
 * sends the dialog id, the lines to display and the refresh interval, hide sends only the method.
 * Every payload carries the current time, so two identical show calls still produce distinct data.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;

/**
 * 页面自定义控件上的进度对话框
 */
public class DialogService {

    private final CustomControl control;

    public DialogService(CustomControl control) {
        this.control = control;
    }

    /**
     * 显示对话框 id，逐行显示 lines，每 ms 毫秒刷新
     */
    public void show(String id, String[] lines, int ms) {
        JSONObject data = new JSONObject();
        data.put("method", "show");
        data.put("id", id);
        data.put("lines", lines);
        data.put("interval", ms);
        data.put("time", System.currentTimeMillis());
        // With no control bound, show and hide do nothing.
        if (control != null) {
            control.setData(data);
        }
    }

    public void hide() {
        JSONObject data = new JSONObject();
        data.put("method", "hide");
        data.put("time", System.currentTimeMillis());
        if (control != null) {
            control.setData(data);
        }
    }
}
