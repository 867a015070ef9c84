/*
 * Enumerates interface result codes with localized names. The 1xxx codes cover general and
 * parameter outcomes; the 2xxx codes cover tax-bureau login and processing states.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口结果码
 */
public enum ErrorType {

    SUCCESS("0000", ResManager.loadKDString("成功", "ErrorType_0", "imc-rim-common")),
    FAIL("1000", ResManager.loadKDString("失败", "ErrorType_1", "imc-rim-common")),
    PARAM_ERROR("1001", ResManager.loadKDString("参数错误", "ErrorType_2", "imc-rim-common")),
    PARAM_NULL("1002", ResManager.loadKDString("参数不能为空", "ErrorType_3", "imc-rim-common")),
    NEED_LOGIN("2001", ResManager.loadKDString("需要登录税局", "ErrorType_4", "imc-rim-common")),
    STATUS_HANDLING("2002", ResManager.loadKDString("处理中", "ErrorType_5", "imc-rim-common")),
    /**
     * Declared before STATUS_TIMEOUT although its code 2004 follows 2003, so the order of values()
     * differs from code order.
     */
    ALl_E_LOGIN_FAIL("2004", ResManager.loadKDString("电子税务局登录失败", "ErrorType_7", "imc-rim-common")),
    STATUS_TIMEOUT("2003", ResManager.loadKDString("处理超时", "ErrorType_6", "imc-rim-common"));

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
