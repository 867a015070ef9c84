package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 通用工具
 */
public class CommonUtils {

    private static final String MASK = "******";

    private CommonUtils() {
    }

    /**
     * 敏感值脱敏显示：保留首尾各两位，中间以*代替；不超过4位的原样返回
     */
    public static String encrypt(String value) {
        if (value == null || value.length() <= 4) {
            return value;
        }
        return value.substring(0, 2) + MASK + value.substring(value.length() - 2);
    }

    /**
     * 报文中为 null 的字段置为空字符串
     */
    public static void jsonNullToEmptyString(JSONObject json, String[] keys) {
        if (json == null || keys == null) {
            return;
        }
        for (String key : keys) {
            if (json.get(key) == null) {
                json.put(key, "");
            }
        }
    }
}
