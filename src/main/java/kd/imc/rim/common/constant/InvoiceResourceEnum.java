package kd.imc.rim.common.constant;

/**
 * 发票来源（发票报文 resource）
 */
public enum InvoiceResourceEnum {
    /** 发票助手扫码枪录入 */
    fpzs_scanner
}
