/*
 * Holds one error code string, equal to the code of ErrorType.PARAM_ERROR.
 */
package kd.imc.rim.common.constant;

/**
 * 错误码
 */
public class ErrorCodeConstant {

    /** 参数格式错误 */
    public static final String PARAM_FORMAT_ERROR = "1001";

    private ErrorCodeConstant() {
    }
}
