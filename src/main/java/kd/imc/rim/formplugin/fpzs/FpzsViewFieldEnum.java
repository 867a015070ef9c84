/*
 * Defines the fields that an invoice, attachment or cover view can show. Each constant pairs a
 * field key with a localizable label and the Java type its value is expected to have.
 * getInvoiceViewFields picks a field list for an invoice type code, while getAttachViewFields and
 * getCoverViewFields return fixed lists. Callers then read getNumber, getName and getClazz on each
 * element. encryptField flags field keys as encrypted only when not editing. Every list method
 * builds a new array on each call, so a caller can change the result without affecting other
 * callers.
 */
package kd.imc.rim.formplugin.fpzs;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.file.model.MultiLangEnumBridge;

/**
 * 发票字段
 */
public enum FpzsViewFieldEnum {
    /**
     * Each constant passes three things: its field key, a bridge holding a default Chinese label
     * plus a resource key and project name, and the value type. The key is what getNumber returns
     * and what encryptField matches on.
     */
    INVOICE_CODE("invoiceCode", new MultiLangEnumBridge("发票代码", "FpzsViewFieldEnum_0", "imc-rim-formplugin"), String.class),
    INVOICE_NO("invoiceNo", new MultiLangEnumBridge("发票号码", "FpzsViewFieldEnum_1", "imc-rim-formplugin"), String.class),
    TOTAL_AMOUNT("totalAmount", new MultiLangEnumBridge("价税合计", "FpzsViewFieldEnum_2", "imc-rim-formplugin"), BigDecimal.class),
    INVOICE_AMOUNT("invoiceAmount", new MultiLangEnumBridge("票价", "FpzsViewFieldEnum_3", "imc-rim-formplugin"), BigDecimal.class),
    TOTAL_TAX_AMOUNT("totalTaxAmount", new MultiLangEnumBridge("合计税额", "FpzsViewFieldEnum_4", "imc-rim-formplugin"), BigDecimal.class),
    INVOICE_DATE("invoiceDate", new MultiLangEnumBridge("开票日期", "FpzsViewFieldEnum_5", "imc-rim-formplugin"), Date.class),
    SALER_NAME("salerName", new MultiLangEnumBridge("开票方名称", "FpzsViewFieldEnum_6", "imc-rim-formplugin"), String.class),
    SALER_TAX_NO("salerTaxNo", new MultiLangEnumBridge("开票方税号", "FpzsViewFieldEnum_7", "imc-rim-formplugin"), String.class),
    /**
     * The ride times are typed String, not Date. Only INVOICE_DATE and DUE_DATE carry Date, so
     * code that branches on getClazz must not treat every time-like field as a date.
     */
    TIME_GET_ON("timeGetOn", new MultiLangEnumBridge("上车时间", "FpzsViewFieldEnum_8", "imc-rim-formplugin"), String.class),
    TIME_GET_OFF("timeGetOff", new MultiLangEnumBridge("下车时间", "FpzsViewFieldEnum_9", "imc-rim-formplugin"), String.class),
    PLACE("place", new MultiLangEnumBridge("所在地", "FpzsViewFieldEnum_10", "imc-rim-formplugin"), String.class),
    MILEAGE("mileage", new MultiLangEnumBridge("打车里程", "FpzsViewFieldEnum_11", "imc-rim-formplugin"), BigDecimal.class),
    PASSENGER_NAME("passengerName", new MultiLangEnumBridge("姓名", "FpzsViewFieldEnum_12", "imc-rim-formplugin"), String.class),
    TRAIN_NUM("trainNum", new MultiLangEnumBridge("车次", "FpzsViewFieldEnum_13", "imc-rim-formplugin"), String.class),
    STATION_GET_ON("stationGetOn", new MultiLangEnumBridge("开始行程", "FpzsViewFieldEnum_14", "imc-rim-formplugin"), String.class),
    STATION_GET_OFF("stationGetOff", new MultiLangEnumBridge("结束行程", "FpzsViewFieldEnum_15", "imc-rim-formplugin"), String.class),
    /**
     * The key here is "seat" and for SEQUENCE_NO it is "printingSequenceNo", so a key does not
     * always follow the constant name; look up fields by getNumber, not by name().
     */
    SEAT_GRADE("seat", new MultiLangEnumBridge("座位等级", "FpzsViewFieldEnum_16", "imc-rim-formplugin"), String.class),
    SEQUENCE_NO("printingSequenceNo", new MultiLangEnumBridge("打印序号", "FpzsViewFieldEnum_17", "imc-rim-formplugin"), String.class),
    AIRPORT_CONSTRUCTION_FEE("airportConstructionFee", new MultiLangEnumBridge("机场建设费", "FpzsViewFieldEnum_18", "imc-rim-formplugin"), BigDecimal.class),
    FUEL_SURCHARGE("fuelSurcharge", new MultiLangEnumBridge("燃油附加费", "FpzsViewFieldEnum_19", "imc-rim-formplugin"), BigDecimal.class),
    INSURANCE_PREMIUM("insurancePremium", new MultiLangEnumBridge("保险费", "FpzsViewFieldEnum_20", "imc-rim-formplugin"), BigDecimal.class),
    OTHER_TOTAL_TAX_AMOUNT("otherTotalTaxAmount", new MultiLangEnumBridge("其他税费", "FpzsViewFieldEnum_21", "imc-rim-formplugin"), BigDecimal.class),
    /**
     * PLACE_OF_DEPARTURE and DESTINATION reuse the resource keys and labels of STATION_GET_ON and
     * STATION_GET_OFF. Two constants therefore show the same label but carry different keys.
     */
    PLACE_OF_DEPARTURE("placeOfDeparture", new MultiLangEnumBridge("开始行程", "FpzsViewFieldEnum_14", "imc-rim-formplugin"), String.class),
    DESTINATION("destination", new MultiLangEnumBridge("结束行程", "FpzsViewFieldEnum_15", "imc-rim-formplugin"), String.class),
    /**
     * This key, "customerIdentityNum", is the only one encryptField reports as encrypted.
     */
    CUSTOMER_ID_NO("customerIdentityNum", new MultiLangEnumBridge("身份证号", "FpzsViewFieldEnum_22", "imc-rim-formplugin"), String.class),
    TIME("time", new MultiLangEnumBridge("时间", "FpzsViewFieldEnum_23", "imc-rim-formplugin"), String.class),
    ENTRANCE("entrance", new MultiLangEnumBridge("入口", "FpzsViewFieldEnum_24", "imc-rim-formplugin"), String.class),
    EXIT("exit", new MultiLangEnumBridge("出口", "FpzsViewFieldEnum_25", "imc-rim-formplugin"), String.class),
    TAXPAIDPROOF_NO("taxPaidProofNo", new MultiLangEnumBridge("完税证明号", "FpzsViewFieldEnum_26", "imc-rim-formplugin"), String.class),
    BUYER_TAX_NO("buyerTaxNo", new MultiLangEnumBridge("纳税人识别号", "FpzsViewFieldEnum_27", "imc-rim-formplugin"), String.class),
    TAX_AUTHORITY_NAME("taxAuthorityName", new MultiLangEnumBridge("税务机关", "FpzsViewFieldEnum_28", "imc-rim-formplugin"), String.class),
    CUSTOM_DECLARATION_NO("customDeclarationNo", new MultiLangEnumBridge("缴款书号码", "FpzsViewFieldEnum_29", "imc-rim-formplugin"), String.class),
    DEPT_NAME("deptName", new MultiLangEnumBridge("缴款单位一名称", "FpzsViewFieldEnum_30", "imc-rim-formplugin"), String.class),
    SECOND_DEPT_NAME("secondDeptName", new MultiLangEnumBridge("缴款单位二名称", "FpzsViewFieldEnum_31", "imc-rim-formplugin"), String.class),
    /**
     * The key "number" of this constant is unrelated to the number field that every constant
     * stores.
     */
    NUMBER("number", new MultiLangEnumBridge("收据号码", "FpzsViewFieldEnum_32", "imc-rim-formplugin"), String.class),
    INVOICING_PARTY_CODE("invoicingPartyCode", new MultiLangEnumBridge("开票单位代码", "FpzsViewFieldEnum_33", "imc-rim-formplugin"), String.class),
    INVOICING_PARTY_NAME("invoicingPartyName", new MultiLangEnumBridge("开票单位名称", "FpzsViewFieldEnum_34", "imc-rim-formplugin"), String.class),
    PAYER_PARTY_CODE("payerPartyCode", new MultiLangEnumBridge("交款人代码", "FpzsViewFieldEnum_35", "imc-rim-formplugin"), String.class),
    PAYER_PARTY_NAME("payerPartyName", new MultiLangEnumBridge("交款人名称", "FpzsViewFieldEnum_36", "imc-rim-formplugin"), String.class),
    DUE_DATE("dueDate", new MultiLangEnumBridge("付款到期日期", "FpzsViewFieldEnum_37", "imc-rim-formplugin"), Date.class),
    CURRENCY_NAME("currencyName", new MultiLangEnumBridge("币别", "FpzsViewFieldEnum_38", "imc-rim-formplugin"), String.class),
    //附件
    ATTACH_NAME("attachName", new MultiLangEnumBridge("附件名称", "FpzsViewFieldEnum_39", "imc-rim-formplugin"), String.class),
    FILE_EXTENSION("fileExtension", new MultiLangEnumBridge("文件扩展名", "FpzsViewFieldEnum_40", "imc-rim-formplugin"), String.class),
    CREATE_TIME("createTime", new MultiLangEnumBridge("采集时间", "FpzsViewFieldEnum_41", "imc-rim-formplugin"), String.class),
    REMARK("remark", new MultiLangEnumBridge("备注", "FpzsViewFieldEnum_42", "imc-rim-formplugin"), String.class),
    //封面
    COVER_NO("coverNo", new MultiLangEnumBridge("封面编号", "FpzsViewFieldEnum_43", "imc-rim-formplugin"), String.class);

    /**
     * Field key set once by the constructor; encryptField compares against this same string form.
     */
    private String number;
    /**
     * The label is kept as a bridge and resolved only in getName, so the text depends on when
     * getName is called.
     */
    private MultiLangEnumBridge bridge;
    /**
     * Raw Class, so getClazz gives callers no generic type checking.
     */
    private Class clazz;

    FpzsViewFieldEnum(String number, MultiLangEnumBridge bridge, Class clazz) {
        this.number = number;
        this.bridge = bridge;
        this.clazz = clazz;
    }

    /**
     * 是否是加密字段
     *
     * @param field 字段编号
     * @return boolean  是/否
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {
        // The null check on field comes first, so encryptField(null, null) returns false without
        // unboxing editFlag. With a non-null field, editFlag must not be null, because !editFlag
        // unboxes it. In edit mode the result is always false.
        if (field != null && !editFlag) {
            // Example: ("customerIdentityNum", false) gives true; ("invoiceNo", false) gives
            // false; ("customerIdentityNum", true) never reaches this switch and gives false.
            switch (field) {
                case "customerIdentityNum":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Attachment fields come in this fixed order. CREATE_TIME and REMARK are shared labels rather
     * than invoice-specific ones.
     */
    public static FpzsViewFieldEnum[] getAttachViewFields() {
        return new FpzsViewFieldEnum[]{
                ATTACH_NAME, FILE_EXTENSION, CREATE_TIME, REMARK
        };
    }

    /**
     * The cover list reuses CREATE_TIME from the attachment list.
     */
    public static FpzsViewFieldEnum[] getCoverViewFields() {
        return new FpzsViewFieldEnum[]{
                COVER_NO, CREATE_TIME
        };
    }

    /**
     * 获取展示的字段
     *
     * @param invoiceType 发票种类
     * @return FpzsViewFieldEnum[] 展示的字段
     */
    public static FpzsViewFieldEnum[] getInvoiceViewFields(Long invoiceType) {
        // Each branch compares the type code with equals against the boxed Long, so matching goes
        // by value and not by reference. A null invoiceType matches no branch and falls through to
        // the default list at the end. Branches are tested top to bottom, and the first match
        // wins.
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{
                    INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, TIME_GET_ON, TIME_GET_OFF, PLACE, MILEAGE
            };
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // Passenger name comes first in this list, and it carries no invoice code or number.
            return new FpzsViewFieldEnum[]{
                    PASSENGER_NAME, TRAIN_NUM, TOTAL_AMOUNT, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF, SEAT_GRADE, SEQUENCE_NO
            };
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // The air list is the only one containing CUSTOMER_ID_NO, so it is the only invoice
            // list with a field that encryptField can flag.
            return new FpzsViewFieldEnum[]{
                    PASSENGER_NAME, TOTAL_AMOUNT, INVOICE_AMOUNT, AIRPORT_CONSTRUCTION_FEE, FUEL_SURCHARGE, INSURANCE_PREMIUM, OTHER_TOTAL_TAX_AMOUNT, INVOICE_DATE, PLACE_OF_DEPARTURE, DESTINATION, CUSTOMER_ID_NO
            };
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            // Other invoices expose just the total amount.
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT
            };
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            // Only the overseas list includes DUE_DATE and CURRENCY_NAME.
            return new FpzsViewFieldEnum[]{
                    INVOICE_NO, INVOICE_DATE, DUE_DATE, CURRENCY_NAME, TOTAL_AMOUNT
            };
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, PLACE
            };
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            // Transport and boat invoices share this list: the two codes are or-ed in the
            // condition above.
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF
            };
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, TIME, PLACE, ENTRANCE, EXIT
            };
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT, INVOICE_DATE, TAXPAIDPROOF_NO, BUYER_TAX_NO, TAX_AUTHORITY_NAME
            };
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // HGJKS is the only list here without TOTAL_AMOUNT; it uses TOTAL_TAX_AMOUNT instead.
            // Code that assumes every invoice list contains TOTAL_AMOUNT will not hold for this
            // type.
            return new FpzsViewFieldEnum[]{
                    TOTAL_TAX_AMOUNT, CUSTOM_DECLARATION_NO, INVOICE_DATE, DEPT_NAME, SECOND_DEPT_NAME
            };
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            // Train refunds show the amount and the receipt number held in NUMBER.
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT, NUMBER
            };
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{
                    TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, INVOICING_PARTY_CODE, INVOICING_PARTY_NAME, PAYER_PARTY_CODE, PAYER_PARTY_NAME
            };
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            // Electronic ordinary and special invoices share this list. It matches the default
            // list except that INVOICE_CODE is dropped.
            return new FpzsViewFieldEnum[]{
                    INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO
            };
        }

        // Fallback for any code not matched above, including null: code, number, amount, date and
        // seller name and tax number.
        return new FpzsViewFieldEnum[]{
                INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO
        };
    }

    /**
     * Returns the field key, the same string form that encryptField expects.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Resolves the label through the bridge on every call rather than caching it.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Declared value type, used to distinguish the String, BigDecimal and Date fields.
     */
    public Class getClazz() {
        return clazz;
    }
}
