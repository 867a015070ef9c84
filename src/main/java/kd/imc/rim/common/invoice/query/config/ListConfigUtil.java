package kd.imc.rim.common.invoice.query.config;

/**
 * 发票列表配置工具（列表列与导出列的配置）
 */
public class ListConfigUtil {

    private ListConfigUtil() {
    }
}
