/*
 * Central table of incoming invoice types. Each constant ties together a type id, an aws type
 * code, a localized name and the detail entity that stores the invoice. Lookups go from an id or
 * an aws code to the constant. Static group methods build id arrays through codes(), and
 * canDeduction, canTransportDeduction and needCheck test membership in those arrays. Several types
 * share one detail entity; for example, paper and electronic special invoices both use
 * rim_inv_special.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 进项发票类型：收票云的发票类型（基础资料id）与发票云（aws）发票类型编码、类型明细表的对应
 */
public enum InputInvoiceTypeEnum {

    /**
     * ALL_INVOICE uses id 0 and aws code "-1" as a whole-list entry. It appears in values(), so
     * loops over all types, such as getInvoiceTypeFormBaseData and the default branch of
     * InvoiceListConstant, include it.
     */
    ALL_INVOICE(0L, "-1", ResManager.loadKDString("全部发票", "InputInvoiceTypeEnum_0", "imc-rim-common"), "rim_invoice"),
    ORDINARY_ELECTRON(961634333825754112L, "1", ResManager.loadKDString("增值税电子普通发票", "InputInvoiceTypeEnum_1", "imc-rim-common"), "rim_inv_ordinary"),
    SPECIAL_ELECTRON(961640097369875456L, "2", ResManager.loadKDString("增值税电子专用发票", "InputInvoiceTypeEnum_2", "imc-rim-common"), "rim_inv_special"),
    ORDINARY_PAPER(961639799666521088L, "3", ResManager.loadKDString("增值税普通发票", "InputInvoiceTypeEnum_3", "imc-rim-common"), "rim_inv_ordinary"),
    SPECIAL_PAPER(961639304377984000L, "4", ResManager.loadKDString("增值税专用发票", "InputInvoiceTypeEnum_4", "imc-rim-common"), "rim_inv_special"),
    ORDINARY_ROLL(961640365939504128L, "5", ResManager.loadKDString("增值税普通发票(卷票)", "InputInvoiceTypeEnum_5", "imc-rim-common"), "rim_inv_ordinary"),
    GENERAL_PAPER(961643432399249408L, "7", ResManager.loadKDString("通用机打发票(纸质)", "InputInvoiceTypeEnum_6", "imc-rim-common"), "rim_inv_machine"),
    TAXI_INVOICE(961643595578644480L, "8", ResManager.loadKDString("的士票", "InputInvoiceTypeEnum_7", "imc-rim-common"), "rim_inv_taxi"),
    TRAIN_INVOICE(961641064953820160L, "9", ResManager.loadKDString("火车票", "InputInvoiceTypeEnum_8", "imc-rim-common"), "rim_inv_train"),
    AIR_INVOICE(961640926684439552L, "10", ResManager.loadKDString("航空运输电子客票行程单", "InputInvoiceTypeEnum_9", "imc-rim-common"), "rim_inv_air"),
    OTHER_INVOICE(961643781713469440L, "11", ResManager.loadKDString("其他发票", "InputInvoiceTypeEnum_10", "imc-rim-common"), "rim_inv_other"),
    MOTOR_INVOICE(961641829533496320L, "12", ResManager.loadKDString("机动车销售统一发票", "InputInvoiceTypeEnum_11", "imc-rim-common"), "rim_inv_motor"),
    USEDCAR_INVOICE(961641980209718272L, "13", ResManager.loadKDString("二手车销售统一发票", "InputInvoiceTypeEnum_12", "imc-rim-common"), "rim_inv_used_car"),
    QUOTA_INVOICE(961643945387794432L, "14", ResManager.loadKDString("定额发票", "InputInvoiceTypeEnum_13", "imc-rim-common"), "rim_inv_quota"),
    TOLL_ELECTRON(961642468384760832L, "15", ResManager.loadKDString("增值税电子普通发票(通行费)", "InputInvoiceTypeEnum_14", "imc-rim-common"), "rim_inv_toll"),
    TRANSPORT_INVOICE(961642651029877760L, "16", ResManager.loadKDString("客运汽车票", "InputInvoiceTypeEnum_15", "imc-rim-common"), "rim_inv_transport"),
    ROAD_BRIDGE(961644108978311168L, "17", ResManager.loadKDString("过路过桥费发票", "InputInvoiceTypeEnum_16", "imc-rim-common"), "rim_inv_road"),
    TAX_PROOF(961644263446138880L, "19", ResManager.loadKDString("完税证明", "InputInvoiceTypeEnum_17", "imc-rim-common"), "rim_inv_tax_proof"),
    BOAT_INVOICE(961642939052733440L, "20", ResManager.loadKDString("船票", "InputInvoiceTypeEnum_18", "imc-rim-common"), "rim_inv_transport"),
    HGJKS(961643098478273536L, "21", ResManager.loadKDString("海关缴款书", "InputInvoiceTypeEnum_19", "imc-rim-common"), "rim_inv_custom"),
    GENERAL_ELECTRON(961644420300527616L, "23", ResManager.loadKDString("通用机打发票(电子)", "InputInvoiceTypeEnum_20", "imc-rim-common"), "rim_inv_machine"),
    TRAIN_REFUND(961644583471538176L, "24", ResManager.loadKDString("火车票退票凭证", "InputInvoiceTypeEnum_21", "imc-rim-common"), "rim_inv_train"),
    FINANCIAL_INVOICE(961644741894594560L, "25", ResManager.loadKDString("财政电子票据", "InputInvoiceTypeEnum_22", "imc-rim-common"), "rim_inv_financial"),
    ELECTRIC_ORDINARY(1376129501813207040L, "26", ResManager.loadKDString("电子发票(普通发票)", "InputInvoiceTypeEnum_23", "imc-rim-common"), "rim_inv_electric"),
    ELECTRIC_SPECIAL(1376129725579325440L, "27", ResManager.loadKDString("电子发票(增值税专用发票)", "InputInvoiceTypeEnum_24", "imc-rim-common"), "rim_inv_electric"),
    OVERSEA_INVOICE(1376130012348080128L, "28", ResManager.loadKDString("境外发票", "InputInvoiceTypeEnum_25", "imc-rim-common"), "rim_inv_other"),
    TRAIN_ELE_INVOICE(1376130317261400064L, "29", ResManager.loadKDString("电子发票(铁路电子客票)", "InputInvoiceTypeEnum_26", "imc-rim-common"), "rim_inv_train"),
    AIR_ELE_INVOICE(1376130520001472512L, "30", ResManager.loadKDString("电子发票(航空运输电子客票行程单)", "InputInvoiceTypeEnum_27", "imc-rim-common"), "rim_inv_air");

    /**
     * Ids and aws codes are each distinct across the constants, so each lookup matches at most one
     * constant. code is a boxed Long compared with equals, so an argument must carry the exact id.
     */
    private final Long code;
    private final String awsType;
    private final String name;
    private final String entity;

    InputInvoiceTypeEnum(Long code, String awsType, String name, String entity) {
        this.code = code;
        this.awsType = awsType;
        this.name = name;
        this.entity = entity;
    }

    public Long getCode() {
        return code;
    }

    public String getAwsType() {
        return awsType;
    }

    public String getName() {
        return name;
    }

    /**
     * A null code gives null, since equals(null) is false for every constant; a primitive long
     * argument is boxed first.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 按收票云类型（基础资料id）或发票云类型取发票类型，都不是时为 null
     */
    public static InputInvoiceTypeEnum getInvoiceType(String codeOrAwsType) {
        // Every constant is tried by id before any is tried by aws code, so the input is read as
        // an id first. "4" matches no id and resolves to SPECIAL_PAPER by aws code, while
        // "961639304377984000" resolves by id. Null matches nothing.
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.toString().equals(codeOrAwsType)) {
                return type;
            }
        }
        for (InputInvoiceTypeEnum type : values()) {
            if (type.awsType.equals(codeOrAwsType)) {
                return type;
            }
        }
        return null;
    }

    /** 发票云类型（或已是收票云类型）对应的收票云类型 */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // getInvoiceType(String) also accepts ids, so passing an id returns that same id.
        InputInvoiceTypeEnum type = getInvoiceType(awsType);
        return type == null ? null : type.code;
    }

    /**
     * 可按底账生成影像的发票类型（增值税发票）
     */
    public static boolean canGeneratePdf(Long invoiceType) {
        // The VAT test lives in InvoiceConvertUtils, separate from the getVatTypes list in this
        // enum.
        return kd.imc.rim.common.utils.InvoiceConvertUtils.isVatInvoiceType(invoiceType);
    }

    public static String getAwsType(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type == null ? null : type.awsType;
    }

    public static String getAwsType(Object code) {
        // Accepts any object whose trimmed text is a whole number, e.g. a Long or the String "
        // 961639304377984000 ". Blank input gives null, and non-numeric text makes Long.valueOf
        // throw NumberFormatException.
        if (code == null || code.toString().trim().isEmpty()) {
            return null;
        }
        return getAwsType(Long.valueOf(code.toString().trim()));
    }

    /** 发票类型明细表（如专票明细 rim_inv_special） */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type == null ? null : type.entity;
    }

    /** 增值税发票 */
    public static Long[] getVatTypes() {
        // Ten VAT types. needCheck adds the electronic train and air tickets to this list.
        return codes(ORDINARY_ELECTRON, SPECIAL_PAPER, ORDINARY_PAPER, SPECIAL_ELECTRON, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE,
                USEDCAR_INVOICE, ELECTRIC_SPECIAL, ELECTRIC_ORDINARY);
    }

    /** 纸质发票：签收时要有纸质原件 */
    public static Long[] getPaperTypes() {
        // Thirteen types: the paper VAT invoices plus the machine-printed, quota, taxi, train,
        // air, bus, road and boat documents.
        return codes(ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, GENERAL_PAPER, MOTOR_INVOICE, USEDCAR_INVOICE, QUOTA_INVOICE,
                TAXI_INVOICE, TRAIN_INVOICE, AIR_INVOICE, TRANSPORT_INVOICE, ROAD_BRIDGE, BOAT_INVOICE);
    }

    /** 可勾选抵扣的发票 */
    public static Long[] getDeductionTypes() {
        // Six types. canDeduction, getVatDeductionTypes, InvoiceListConstant and
        // DeductionConstant.canBeDeductionForTaxInvoice all read this list, so changing it changes
        // each of them.
        return codes(SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL, TOLL_ELECTRON, MOTOR_INVOICE, HGJKS);
    }

    /** 增值税抵扣勾选查询的发票 */
    /**
     * 乐企平台的发票类型，不支持的为空
     */
    public static String getLqInvoiceType(long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        if (type == null) {
            return null;
        }
        // Only seven types map to a platform code; every other type and any unknown id give null.
        // For example, SPECIAL_PAPER gives "04" and TOLL_ELECTRON gives null.
        switch (type) {
            case ELECTRIC_SPECIAL: return "01";
            case ELECTRIC_ORDINARY: return "02";
            case SPECIAL_PAPER: return "04";
            case ORDINARY_PAPER: return "07";
            case SPECIAL_ELECTRON: return "28";
            case ORDINARY_ELECTRON: return "26";
            case MOTOR_INVOICE: return "03";
            default: return null;
        }
    }

    /**
     * Returns the same six types as getDeductionTypes.
     */
    public static Long[] getVatDeductionTypes() {
        return getDeductionTypes();
    }

    /** 出口退税勾选的发票：专票与海关缴款书 */
    public static Long[] getVatDrawbackTypes() {
        // The drawback set is the deduction set without TOLL_ELECTRON and MOTOR_INVOICE.
        return codes(SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL, HGJKS);
    }

    /** 可计算抵扣的旅客运输发票 */
    public static Long[] getTransportTypes() {
        // ORDINARY_ELECTRON belongs to this set alongside the ticket types.
        return codes(ORDINARY_ELECTRON, AIR_INVOICE, TRAIN_INVOICE, TRANSPORT_INVOICE, BOAT_INVOICE, TRAIN_ELE_INVOICE, AIR_ELE_INVOICE);
    }

    public static boolean canDeduction(Long code) {
        // Rebuilds the array on each call and scans it linearly; a null code gives false.
        return Arrays.asList(getDeductionTypes()).contains(code);
    }

    public static boolean canTransportDeduction(Long code) {
        return Arrays.asList(getTransportTypes()).contains(code);
    }

    /** 需要到税局查验的发票 */
    public static boolean needCheck(Long code) {
        // For example, ORDINARY_PAPER needs a check as a VAT type and TRAIN_ELE_INVOICE through
        // the extra test, while TRAIN_INVOICE does not.
        return Arrays.asList(getVatTypes()).contains(code) || TRAIN_ELE_INVOICE.code.equals(code) || AIR_ELE_INVOICE.code.equals(code);
    }

    private static Long[] codes(InputInvoiceTypeEnum... types) {
        // Keeps the argument order, which callers then see as the array order.
        List<Long> list = new ArrayList<>(types.length);
        for (InputInvoiceTypeEnum type : types) {
            list.add(type.code);
        }
        return list.toArray(new Long[0]);
    }

    /** 有商品明细的发票类型 */
    public static InputInvoiceTypeEnum[] getDetialType() {
        // Eight types; a new array is built on each call.
        return new InputInvoiceTypeEnum[]{ORDINARY_ELECTRON, SPECIAL_ELECTRON, ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL,
                TOLL_ELECTRON, ELECTRIC_ORDINARY, ELECTRIC_SPECIAL};
    }

    /** 发票类型（基础资料 bd_invoicetype）id 与名称，按枚举顺序 */
    public static Map<Long, String> getInvoiceTypeFormBaseData() {
        // LinkedHashMap keeps declaration order, so ALL_INVOICE with id 0 comes first.
        Map<Long, String> map = new java.util.LinkedHashMap<>();
        for (InputInvoiceTypeEnum type : values()) {
            map.put(type.code, type.name);
        }
        return map;
    }
}
