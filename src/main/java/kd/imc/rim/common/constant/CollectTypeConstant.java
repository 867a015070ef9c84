/*
 * Resolves a collect-type code to its display name by scanning CollectTypeEnum; unmatched input,
 * including null, is returned as given.
 */
package kd.imc.rim.common.constant;

/**
 * 采集方式的显示名
 */
public class CollectTypeConstant {

    private CollectTypeConstant() {
    }

    /**
     * 采集方式编码的名称，未知编码原样返回
     */
    public static String getOldResouceName(String resource) {
        for (CollectTypeEnum type : CollectTypeEnum.values()) {
            if (type.getCode().equals(resource)) {
                return type.getName();
            }
        }
        return resource;
    }
}
