/*
 * Decides from its configured value whether a compliance check item is switched on.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.StringUtils;

/**
 * 合规性校验配置
 */
public class VerifyConstant {

    /** 校验项的值：不校验 */
    private static final String NOT_VERIFY = "0";

    private VerifyConstant() {
    }

    /**
     * 校验项是否开启（已选且不为“不校验”）
     */
    public static boolean needVerify(String value) {
        // Null or empty means nothing was selected and "0" means no check, so both give false; any
        // other value, such as "1", gives true.
        return StringUtils.isNotEmpty(value) && !NOT_VERIFY.equals(value);
    }
}
