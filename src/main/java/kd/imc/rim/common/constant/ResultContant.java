/*
 * Builds the JSON result messages used across the module, with errcode, description and, for some,
 * data keys. Every factory reduces to createJSONObject(String, String); the ApiResult and success
 * variants then add data. isSuccess reads a message back by comparing its errcode with the success
 * code of ErrorType.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;

/**
 * 结果报文 {errcode, description, data}
 */
public class ResultContant {

    public static final String ERRCODE = "errcode";
    public static final String DESCRIPTION = "description";
    public static final String DATA = "data";

    private ResultContant() {
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject json = new JSONObject();
        json.put(ERRCODE, errcode);
        json.put(DESCRIPTION, description);
        return json;
    }

    public static JSONObject createJSONObject(ErrorType type) {
        return createJSONObject(type.getCode(), type.getName());
    }

    /**
     * 接口结果 ApiResult 转为结果报文
     */
    public static JSONObject createJSONObject(ApiResult result) {
        // The ApiResult's error code and message fill errcode and description, and its data is put
        // under data whatever its type.
        JSONObject json = createJSONObject(result.getErrorCode(), result.getMessage());
        json.put(DATA, result.getData());
        return json;
    }

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(ErrorType.SUCCESS);
    }

    public static JSONObject createSuccessJSONObject(Object data) {
        JSONObject json = createSuccessJSONObject();
        json.put(DATA, data);
        return json;
    }

    public static boolean isSuccess(JSONObject result) {
        // A null message counts as failure, as does one whose errcode is missing or differs from
        // the success code.
        return result != null && ErrorType.SUCCESS.getCode().equals(result.getString(ERRCODE));
    }
}
