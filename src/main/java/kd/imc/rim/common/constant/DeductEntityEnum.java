/*
 * Wraps a subset of InputInvoiceTypeEnum and derives two values from each wrapped type: its aws
 * type code, and an entry key made by prefixing that code. The two static lookups go back from an
 * entry key or an aws code to the code or the constant.
 */
package kd.imc.rim.common.constant;

/**
 * 勾选预选页面的发票分录：每种可抵扣的发票类型（发票云类型编码）一个分录 entryentity+类型编码，导出时一个工作表
 */
public enum DeductEntityEnum {

    ORDINARY_ELECTRON(InputInvoiceTypeEnum.ORDINARY_ELECTRON),
    SPECIAL_ELECTRON(InputInvoiceTypeEnum.SPECIAL_ELECTRON),
    SPECIAL_PAPER(InputInvoiceTypeEnum.SPECIAL_PAPER),
    TRAIN_INVOICE(InputInvoiceTypeEnum.TRAIN_INVOICE),
    AIR_INVOICE(InputInvoiceTypeEnum.AIR_INVOICE),
    MOTOR_INVOICE(InputInvoiceTypeEnum.MOTOR_INVOICE),
    TOLL_ELECTRON(InputInvoiceTypeEnum.TOLL_ELECTRON),
    TRANSPORT_INVOICE(InputInvoiceTypeEnum.TRANSPORT_INVOICE),
    BOAT_INVOICE(InputInvoiceTypeEnum.BOAT_INVOICE),
    HGJKS(InputInvoiceTypeEnum.HGJKS),
    ELECTRIC_SPECIAL(InputInvoiceTypeEnum.ELECTRIC_SPECIAL);

    private static final String ENTRY_PREFIX = "entryentity";

    private final InputInvoiceTypeEnum invoiceType;

    DeductEntityEnum(InputInvoiceTypeEnum invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * 分录标识
     */
    public String getName() {
        // For example, SPECIAL_PAPER with aws type "4" gives entryentity4, and ELECTRIC_SPECIAL
        // gives entryentity27.
        return ENTRY_PREFIX + invoiceType.getAwsType();
    }

    public String getCode() {
        return invoiceType.getAwsType();
    }

    public String getInvoiceTypeName() {
        return invoiceType.getName();
    }

    /**
     * 分录标识对应的发票云类型编码
     */
    public static String getCodeByName(String name) {
        // Each wrapped type has a different aws code, so each key maps to at most one code; an
        // unknown key or null gives null.
        for (DeductEntityEnum entityEnum : values()) {
            if (entityEnum.getName().equals(name)) {
                return entityEnum.getCode();
            }
        }
        return null;
    }

    public static DeductEntityEnum getDeductEntityEnum(String awsType) {
        for (DeductEntityEnum entityEnum : values()) {
            // An aws code outside this subset gives null; for example, "3" (ORDINARY_PAPER) is not
            // wrapped here.
            if (entityEnum.getCode().equals(awsType)) {
                return entityEnum;
            }
        }
        return null;
    }
}
