/*
 * Maps five tax-disk invoice type codes to aws invoice type codes.
 */
package kd.imc.rim.common.constant;

/**
 * 税盘（航天）统计信息的发票类型与发票云类型的对照
 */
public enum HolytaxInvoiceTypeEnum {

    SPECIAL("01", "4"),
    MOTOR("03", "12"),
    TOLL("14", "15"),
    HGJKS("17", "21"),
    ELECTRIC_SPECIAL("81", "27");

    private final String holytaxType;
    private final String awsType;

    HolytaxInvoiceTypeEnum(String holytaxType, String awsType) {
        this.holytaxType = holytaxType;
        this.awsType = awsType;
    }

    public static String getAwsTypeByHolytaxType(String holytaxType) {
        for (HolytaxInvoiceTypeEnum type : values()) {
            // Unknown codes and null give null, since equals(null) is false; for example, "81"
            // gives "27" and "03" gives "12".
            if (type.holytaxType.equals(holytaxType)) {
                return type.awsType;
            }
        }
        return null;
    }
}
