/*
 * Tells whether a string is null or holds only whitespace.
 */
package kd.imc.aws.ofd.util.pdf;

/**
 * 字符串工具
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
