/*
 * Lists permission items as constants, each holding a permission id and an optional description;
 * getId and getPermId return the same id.
 */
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
    RIM_CANCEL_PRE_CHECK("rim_cancel_pre_check"),
    RIM_PC_UPLOAD("1PAF60J9M7WZ", "上传"),
    /**
     * RIM_BATCH_CHECK carries the same id as ITEM_NEW, so code that compares constants by id
     * cannot tell these two apart.
     */
    RIM_BATCH_CHECK("4715a0df000000ac", "批量查验"),
    BTN_DOWNLOAD("2GYQ8+A4WH0D", "下载");

    private final String id;
    private final String description;

    /**
     * Constants built from the id alone have a null description.
     */
    RimPermItemEnum(String id) {
        this(id, null);
    }

    RimPermItemEnum(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getPermId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
