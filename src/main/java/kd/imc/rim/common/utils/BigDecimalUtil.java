/*
 * Converts loosely typed values and numeric text to BigDecimal and formats amounts for display.
 * transDecimal and transToPoint both rely on isNumber, so any text that BigDecimal's constructor
 * rejects is treated as not a number instead of raising an error.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;

/**
 * 金额工具
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * 转为 BigDecimal（千分位的逗号略去，如 format 的 1,234.50），空值或非数字返回 0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        // Commas are removed before the check, so "1,234.50" parses to 1234.50. Text such as "abc"
        // or "" gives zero.
        String text = value.toString().replace(",", "");
        return isNumber(text) ? new BigDecimal(text.trim()) : BigDecimal.ZERO;
    }

    public static boolean isNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 数字文本保留 scale 位小数（四舍五入），非数字原样返回
     */
    public static String transToPoint(String value, int scale) {
        // Example: "2.345" with scale 2 rounds half-up to "2.35". toPlainString keeps very large
        // or very small values out of exponent notation.
        return isNumber(value) ? new BigDecimal(value.trim()).setScale(scale, java.math.RoundingMode.HALF_UP).toPlainString() : value;
    }

    /**
     * 金额千分位、两位小数，如 1,234.50
     */
    /**
     * 按格式 pattern（如 ###,##0.00）显示金额，空为 0
     */
    public static String format(BigDecimal value, String pattern) {
        return new java.text.DecimalFormat(pattern).format(value == null ? BigDecimal.ZERO : value);
    }

    public static String format(BigDecimal value) {
        return decimalFormat(value);
    }

    public static String decimalFormat(BigDecimal value) {
        // The pattern #,##0.00 turns 1234.5 into "1,234.50" and null into "0.00".
        return new java.text.DecimalFormat("#,##0.00").format(value == null ? BigDecimal.ZERO : value);
    }
}
