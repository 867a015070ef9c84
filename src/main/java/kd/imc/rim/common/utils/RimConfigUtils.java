/*
 * Reads receipt cloud parameters through the shared config reader. The one-argument form reads
 * from the general rim_config group.
 */
package kd.imc.rim.common.utils;

/**
 * 收票云参数：不带分组的参数属于通用配置（rim_config）
 */
public class RimConfigUtils {

    private static final String RIM_CONFIG = "rim_config";

    private RimConfigUtils() {
    }

    public static String getConfig(String key) {
        return getConfig(RIM_CONFIG, key);
    }

    public static String getConfig(String configType, String key) {
        return ImcConfigUtil.getValue(configType, key);
    }
}
