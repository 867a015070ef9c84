/*
 * Lists the H5 operate menu actions with their button codes.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * H5 通用操作菜单的操作：编码即菜单上按钮的标识
 */
public enum OperateType {
    DELETE("delete"),
    CANCEL("cancel");

    private final String code;

    OperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static List<String> getStringValues() {
        // Returns a fresh list in declaration order, giving [delete, cancel].
        List<String> values = new ArrayList<>(values().length);
        for (OperateType type : values()) {
            values.add(type.code);
        }
        return values;
    }
}
