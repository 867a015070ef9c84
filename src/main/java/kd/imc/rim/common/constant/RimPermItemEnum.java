package kd.imc.rim.common.constant;

/**
 * 收票云的权限项
 */
public enum RimPermItemEnum {

    ITEM_IGNORE("2UQ+I4S4J1S3"),
    RIM_PC_UPLOAD("1PAF60J9M7WZ", "上传"),
    RIM_BATCH_CHECK("4715a0df000000ac", "批量查验"),
    ITEM_DELETE("4715e1f1000000ac", "删除"),
    BTN_DOWNLOAD("2GYQ8+A4WH0D", "下载");

    private final String id;
    private final String description;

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
