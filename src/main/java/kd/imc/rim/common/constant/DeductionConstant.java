package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 税局抵扣
 */
public class DeductionConstant {

    /** 收票通道：新版电子税务局客户端 */
    public static final String DK_TYPE_NEW_ETAX = "4";

    private DeductionConstant() {
    }

    /**
     * 税号的收票通道：税局抵扣参数 dktype_税号，未配置时为新版电子税务局客户端
     */
    public static String getDkType(String taxNo) {
        String dkType = RimConfigUtils.getConfig("rim_deduction", "dktype_" + taxNo);
        return StringUtils.isEmpty(dkType) ? DK_TYPE_NEW_ETAX : dkType;
    }
}
