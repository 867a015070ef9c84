package kd.imc.rim.common.invoice.query.config;

import java.util.List;

/**
 * 一个列表（或导出）的列配置
 */
public class ListConfig {

    private final List<ColumnConfig> listColumn;

    public ListConfig(List<ColumnConfig> listColumn) {
        this.listColumn = listColumn;
    }

    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }
}
