/*
 * Result codes of the open interface with their localized names: "0000" for success and "1002" for
 * an empty parameter. Each name is loaded once, when the enum is initialised.
 */
package kd.imc.rim.common.message.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开放接口结果码
 */
public enum ErrorType {

    SUCCESS("0000", ResManager.loadKDString("成功", "MsgErrorType_0", "imc-rim-common")),
    EMPTY_PARAM("1002", ResManager.loadKDString("参数不能为空", "MsgErrorType_1", "imc-rim-common"));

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
