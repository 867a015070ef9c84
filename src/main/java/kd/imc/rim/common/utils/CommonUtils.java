package kd.imc.rim.common.utils;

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
}
