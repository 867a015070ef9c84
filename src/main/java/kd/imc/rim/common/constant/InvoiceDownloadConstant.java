/*
 * Reads download and deduction tuning from the rim_deduction config: a positive integer with a
 * fallback default, and whether a tax number uses asynchronous download.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票下载与抵扣的数量参数
 */
public class InvoiceDownloadConstant {

    /** 下载日志（rim_down_log.gov_status）可下载的状态：0 已获下载许可，6 等待税局结果（重新下载） */
    public static final String[] ALLOW_DOWN_STATUS = new String[]{"0", "6"};

    private InvoiceDownloadConstant() {
    }

    /**
     * 税局抵扣参数（rim_deduction）中配置的数值（如分页、分组大小），未配置或非正整数时取默认值
     */
    public static int getPageSizeFromConfig(int defaultSize, String key) {
        String value = RimConfigUtils.getConfig("rim_deduction", key);
        // Only whole-number text above zero is accepted. For example, " 50 " gives 50, while "0",
        // "-5" or "5a" give the default.
        if (StringUtils.isNotEmpty(value) && value.trim().matches("\\d+") && Integer.parseInt(value.trim()) > 0) {
            return Integer.parseInt(value.trim());
        }
        return defaultSize;
    }

    /**
     * 税号是否走异步下载：税局抵扣参数 async_down 为 1（全部），或列出了该税号
     */
    public static boolean isAsyncDown(String taxNo) {
        String value = RimConfigUtils.getConfig("rim_deduction", "async_down");
        // The list match is a substring test. Value "1" turns it on for everyone, and any value
        // whose text contains the tax number turns it on for that number.
        return "1".equals(value) || StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(taxNo) && value.contains(taxNo);
    }
}
