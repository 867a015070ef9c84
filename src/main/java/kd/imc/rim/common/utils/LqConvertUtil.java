/*
 * Maps the status, risk and deduction codes returned by the platform onto the receipt cloud's own
 * codes. It uses fixed string comparisons, and all of them accept null input.
 */
package kd.imc.rim.common.utils;

/**
 * 乐企平台返回值与收票云取值的转换
 */
public class LqConvertUtil {

    private LqConvertUtil() {
    }

    /**
     * 发票状态：乐企 fpzt 01 正常、02 作废、03 红冲、04 部分红冲；红字锁定（hzsdbs Y）的正常发票记为异常 4
     */
    public static String getInvoiceStatus(String fpzt, String hzsdbs) {
        // The fpzt states 02, 03 and 04 are checked first. For any other fpzt, null included, the
        // hzsdbs flag alone chooses between "4" and "0".
        if ("02".equals(fpzt)) {
            return "2";
        } else if ("03".equals(fpzt)) {
            return "3";
        } else if ("04".equals(fpzt)) {
            return "5";
        }
        return "Y".equalsIgnoreCase(hzsdbs) ? "4" : "0";
    }

    /**
     * 风险等级：异常凭证状态 ycpzzt 空或 01 为正常 0，其余为有风险 1
     */
    public static String getRiskLevel(String ycpzzt) {
        return StringUtils.isEmpty(ycpzzt) || "01".equals(ycpzzt) ? "0" : "1";
    }

    /**
     * 抵扣用途：乐企 fpyt 1 抵扣、2/3 退税、4 不抵扣，其余（未勾选）为空
     */
    public static String getDeductionPurpose(String fpyt) {
        // The output codes differ from the input codes: 4 maps to "2", and both 2 and 3 map to
        // "3".
        if ("1".equals(fpyt)) {
            return "1";
        } else if ("2".equals(fpyt) || "3".equals(fpyt)) {
            return "3";
        } else if ("4".equals(fpyt)) {
            return "2";
        }
        return "";
    }
}
