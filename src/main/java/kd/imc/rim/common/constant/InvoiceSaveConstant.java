/*
 * Holds the message key under which a save request passes the operating user.
 */
package kd.imc.rim.common.constant;

/**
 * 发票保存报文的约定键
 */
public class InvoiceSaveConstant {

    /**
     * 操作人（星空用户id），发票保存时作为领用人
     */
    public static final String OPERATE_USER_ID = "operate_user_id";

    private InvoiceSaveConstant() {
    }
}
