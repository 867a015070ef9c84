/*
 * Chooses the invoice types shown for a query type by mapping id groups from InputInvoiceTypeEnum
 * back to their constants.
 */
package kd.imc.rim.common.constant;

/**
 * 发票查询各查询类型的发票类型树
 */
public class InvoiceListConstant {

    private InvoiceListConstant() {
    }

    /**
     * 抵扣类查询为可抵扣类型，旅客运输抵扣为运输类型，其余为全部类型（首项为全部发票）
     */
    public static InputInvoiceTypeEnum[] getInvoiceType(Object queryType) {
        String type = String.valueOf(queryType);
        Long[] codes = null;
        // taxdeduction is tested first because it also ends with deduction. For example,
        // "undeduction" and "drawback" get the six deductible types, while a null queryType
        // becomes "null" and gets all values.
        if (type.endsWith("taxdeduction")) {
            codes = InputInvoiceTypeEnum.getTransportTypes();
        } else if (type.endsWith("deduction") || "drawback".equals(type) || "current_period".equals(type)) {
            codes = InputInvoiceTypeEnum.getDeductionTypes();
        }
        if (codes == null) {
            return InputInvoiceTypeEnum.values();
        }
        InputInvoiceTypeEnum[] types = new InputInvoiceTypeEnum[codes.length];
        for (int i = 0; i < codes.length; i++) {
            types[i] = InputInvoiceTypeEnum.getInvoiceType(codes[i]);
        }
        return types;
    }
}
