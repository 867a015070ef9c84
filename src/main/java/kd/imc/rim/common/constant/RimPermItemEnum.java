package kd.imc.rim.common.constant;

/**
 * 收票云的权限项
 */
public enum RimPermItemEnum {

    ITEM_IGNORE("2UQ+I4S4J1S3");

    private final String id;

    RimPermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
