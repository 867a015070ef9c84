/*
 * Derives invoice facts from the invoice code and number by their length, prefixes and single
 * characters, without any lookup. It gives a type code from the digit pattern, answers two
 * regional blockchain checks, tests membership in the VAT types of the input type enum, checks a
 * road-and-bridge JSON invoice for a missing code and exit, and joins code and number into one
 * string.
 */
package kd.imc.rim.common.utils;

/**
 * 发票要素转换
 */
public class InvoiceConvertUtils {

    private InvoiceConvertUtils() {
    }

    /**
     * 按发票代码、号码的编码规则判断发票云发票类型，判断不出时为空串
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        // A 20-digit number decides alone, so any code passed with it is ignored.
        if (invoiceNo != null && invoiceNo.length() == 20) {
            return "26";
        }
        if (invoiceCode == null) {
            return "";
        }
        // For a 12-digit code that does not start with 0, only the eighth character decides. A
        // code starting with 0 is keyed by its last two characters, so codes ending in "04" and
        // "05" both give "3".
        if (invoiceCode.length() == 12) {
            if (invoiceCode.charAt(0) != '0') {
                return invoiceCode.charAt(7) == '2' ? "12" : "";
            }
            switch (invoiceCode.substring(10)) {
                case "11": return "1";
                case "12": return "15";
                case "13": return "2";
                case "04":
                case "05": return "3";
                case "06":
                case "07": return "5";
                case "17": return "13";
                default: return "";
            }
        }
        // For a 10-digit code the eighth character decides: 1 or 5 gives "4", and 3 or 6 gives
        // "3". Any other code length gives an empty string.
        if (invoiceCode.length() == 10) {
            char c = invoiceCode.charAt(7);
            return c == '1' || c == '5' ? "4" : c == '3' || c == '6' ? "3" : "";
        }
        return "";
    }

    /**
     * 区块链发票：深圳（代码 144031 开头、第 7 位起 "9"）的 12 位代码
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        // The length test runs before charAt(6), so a short code returns false instead of
        // throwing. The invoice number is not used.
        return invoiceCode != null && invoiceCode.length() == 12 && invoiceCode.startsWith("144031") && invoiceCode.charAt(6) == '9';
    }

    /**
     * 云南区块链发票：代码 153 开头、第 8 位 "2"
     */
    public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {
        return invoiceCode != null && invoiceCode.length() == 12 && invoiceCode.startsWith("153") && invoiceCode.charAt(7) == '2';
    }

    /** 增值税发票（收票云类型） */
    /**
     * 可附销货清单的发票类型（增值税发票）
     */
    public static boolean isSaleListInvoiceType(Long invoiceType) {
        return isVatInvoiceType(invoiceType);
    }

    public static boolean isVatInvoiceType(Long invoiceType) {
        // Membership is tested with Long.equals against the enum's VAT type array, which is
        // wrapped as a list on every call.
        return java.util.Arrays.asList(kd.imc.rim.common.constant.InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType);
    }

    /**
     * 过路过桥费发票的发票代码与出口都为空时为 true（需补录其一）
     */
    public static boolean checkRoadBridgeMustInput(com.alibaba.fastjson.JSONObject invoice) {
        // The invoice must not be null. An empty string and a missing key both count as empty for
        // the code and for exit.
        return kd.imc.rim.common.constant.InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoice.getLong("invoiceType"))
                && StringUtils.isEmpty(invoice.getString("invoiceCode")) && StringUtils.isEmpty(invoice.getString("exit"));
    }

    /**
     * 发票代码与号码以分隔符连接，无代码时只有号码
     */
    public static String getInvoiceCodeAndNo(String invoiceCode, String invoiceNo, String separator) {
        // A null or empty code gives the bare number. For example, code "" with number "123" gives
        // "123".
        return invoiceCode == null || invoiceCode.isEmpty() ? invoiceNo : invoiceCode + separator + invoiceNo;
    }
}
