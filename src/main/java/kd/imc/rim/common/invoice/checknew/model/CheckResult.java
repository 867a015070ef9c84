/*
 * Immutable carrier for one check outcome: result code, description and, on success, the
 * registered invoice JSON.
 */
package kd.imc.rim.common.invoice.checknew.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 查验结果：errcode 为 0000 时 data 是税局登记的发票（标准发票报文）
 */
public class CheckResult {

    private final String errcode;
    private final String description;
    private final JSONObject data;

    public CheckResult(String errcode, String description, JSONObject data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getData() {
        // Returns the stored object itself, so changes made through it are shared with every
        // holder.
        return data;
    }
}
