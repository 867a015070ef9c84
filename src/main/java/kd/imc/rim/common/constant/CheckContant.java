/*
 * Defines the result codes of invoice verification and turns a code into a localized message.
 * getSuccessStatus lists the check_status values that count as passed.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 查验结果码（发票云查验接口）
 */
public class CheckContant {

    public static final String SUCCESS = "0000";

    /** 查验通过的发票状态（rim_invoice.check_status）：1 查验成功、4 无需查验 */
    public static String[] getSuccessStatus() {
        // A new array is built on each call, so a caller that changes it does not affect other
        // callers.
        return new String[]{"1", "4"};
    }

    public static final String PARAM_LACK = "0001";
    public static final String FAIL = "0005";
    public static final String NOT_MATCH = "0006";
    public static final String NOT_FOUND = "0009";

    private CheckContant() {
    }

    public static String getCheckResultDesc(String errcode) {
        // Null is mapped to the empty string, which matches no code. FAIL and any unlisted code,
        // e.g. "0002", share the default retry message.
        switch (errcode == null ? "" : errcode) {
            case SUCCESS: return ResManager.loadKDString("查验成功", "CheckContant_0", "imc-rim-common");
            case PARAM_LACK: return ResManager.loadKDString("查验要素不全", "CheckContant_1", "imc-rim-common");
            case NOT_MATCH: return ResManager.loadKDString("发票信息不一致", "CheckContant_2", "imc-rim-common");
            case NOT_FOUND: return ResManager.loadKDString("查无此票", "CheckContant_3", "imc-rim-common");
            default: return ResManager.loadKDString("查验失败，请稍后再试", "CheckContant_4", "imc-rim-common");
        }
    }
}
