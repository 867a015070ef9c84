package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票下载与抵扣的数量参数
 */
public class InvoiceDownloadConstant {

    private InvoiceDownloadConstant() {
    }

    /**
     * 税局抵扣参数（rim_deduction）中配置的数值（如分页、分组大小），未配置或非正整数时取默认值
     */
    public static int getPageSizeFromConfig(int defaultSize, String key) {
        String value = RimConfigUtils.getConfig("rim_deduction", key);
        if (StringUtils.isNotEmpty(value) && value.trim().matches("\\d+") && Integer.parseInt(value.trim()) > 0) {
            return Integer.parseInt(value.trim());
        }
        return defaultSize;
    }
}
