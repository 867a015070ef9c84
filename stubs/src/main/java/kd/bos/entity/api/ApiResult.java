// Stand-in for the Kingdee Cosmic platform: the reply of a web API.
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * success sets errorCode "0" and leaves message null; fail leaves data null, with errorCode null
 * in the one-argument form. toString serialises toMap with fastjson.
 */
public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message) {
        return fail(message, null);
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        r.setErrorCode(errorCode);
        return r;
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", result.getSuccess());
        map.put("errorCode", result.getErrorCode());
        map.put("message", result.getMessage());
        map.put("data", result.getData());
        return map;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap(this));
    }
}
