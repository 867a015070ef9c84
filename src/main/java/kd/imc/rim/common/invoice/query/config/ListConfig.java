/*
 * Wraps one parsed column list and derives from it the detail-table field map, the masked-field
 * set and the filter-panel columns; each call walks the whole list again.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;

/**
 * 一个列表（或导出）的列配置
 */
public class ListConfig {

    /**
     * The list is kept as it was passed in, and a null list makes each method throw
     * NullPointerException.
     */
    private final List<ColumnConfig> listColumn;

    public ListConfig(List<ColumnConfig> listColumn) {
        this.listColumn = listColumn;
    }

    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }

    /**
     * 取自类型明细表的列：列字段 -> 明细表字段
     */
    public Map<String, String> getRefMap() {
        // A LinkedHashMap keeps column order; if two columns share a fieldKey, the later refField
        // wins.
        Map<String, String> map = new LinkedHashMap<>();
        for (ColumnConfig column : listColumn) {
            if (column.getRefField() != null && !column.getRefField().isEmpty()) {
                map.put(column.getFieldKey(), column.getRefField());
            }
        }
        return map;
    }

    /**
     * 要脱敏显示的列
     */
    public Set<String> getEncryptFieldSet() {
        Set<String> set = new HashSet<>();
        for (ColumnConfig column : listColumn) {
            if (column.isEncrypt()) {
                set.add(column.getFieldKey());
            }
        }
        return set;
    }

    /**
     * 过滤面板的字段：列配置中可见位（visible 的个位）为 1 且为发票主表字段的列
     */
    public List<FilterColumn> getListFilterColumn() {
        List<FilterColumn> list = new ArrayList<>();
        for (ColumnConfig column : listColumn) {
            // For example, visible 11 or 1 with no refField qualifies and 10 does not. 21 also
            // qualifies, since only the ones digit is read.
            if (column.getVisible() % 10 == 1 && (column.getRefField() == null || column.getRefField().isEmpty())) {
                list.add(new FilterColumn(column.getFieldKey()));
            }
        }
        return list;
    }
}
