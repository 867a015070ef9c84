/*
 * Provides string checks and joins that all accept null. Null counts as empty, and when both sides
 * of an equals are null they count as equal.
 */
package kd.imc.rim.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean isBlank(Object o) {
        // Any object is trimmed in its toString form, so "  " is blank here even though isEmpty
        // calls it non-empty.
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * 拼接，null 按空串处理
     */
    public static String append(String s, Object... values) {
        // A null base or null value adds nothing, and other values use their toString. For
        // example, append("A", null, 1) gives "A1".
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        for (Object v : values) {
            sb.append(v == null ? "" : v);
        }
        return sb.toString();
    }
}
