package kd.imc.rim.common.constant;

/**
 * 收票云的权限项
 */
public enum RimPermItemEnum {

    ITEM_IGNORE("2UQ+I4S4J1S3"),
    ITEM_NEW("4715a0df000000ac"),
    ITEM_DELETE("4715e1f1000000ac"),
    ITEM_ENABLE("47160c2b000000ac"),
    ITEM_DISABLE("47162f66000000ac"),
    ITEM_UPLOAD("4730fc5d000000ac"),
    ITEM_DERIVE("4730fc9e000000ac"),
    RIM_BATCH_DOWNLOAD("rim_batch_download"),
    RIM_SELECT_CONFIRM("rim_select_confirm"),
    RIM_LIST_SUBMIT("rim_list_submit"),
    RIM_SCANNER_SUBMIT("rim_scanner_submit"),
    RIM_EXCEL_TEMP_DOWN("rim_excel_temp_down"),
    RIM_EXCEL_SUBMIT("rim_excel_submit"),
    RIM_CANCEL_PRE_CHECK("rim_cancel_pre_check");

    private final String id;

    RimPermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
