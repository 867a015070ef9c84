/*
 * Unchecked exception that carries a result code beside its message, so a service can throw it and
 * a caller can turn it into an errcode/description pair; both constructors that take no code fall
 * back to ErrorType.FAIL.
 */
package kd.imc.rim.common.message.exception;

/**
 * 接口业务异常：带结果码与提示
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(String errorMsg) {
        this(kd.imc.rim.common.constant.ErrorType.FAIL.getCode(), errorMsg);
    }

    /**
     * Keeps the underlying cause for logging while still reporting the generic failure code.
     */
    public MsgException(Throwable cause, String errorMsg) {
        super(errorMsg, cause);
        this.errorCode = kd.imc.rim.common.constant.ErrorType.FAIL.getCode();
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
