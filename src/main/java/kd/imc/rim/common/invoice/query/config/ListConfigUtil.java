/*
 * Loads a user's column configuration from rim_list_config and turns its visible columns into list
 * columns. getListConfig is called first, and its result is passed to getListColumn, which accepts
 * null.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票列表配置工具（列表列与导出列的配置）：配置存于 rim_list_config（列表键、发票类型或其明细 <类型>_item、
 * 用户，0 为默认），config 为列的 JSON 数组
 */
public class ListConfigUtil {

    private ListConfigUtil() {
    }

    /**
     * 用户的列配置，用户未配置时取默认配置；都没有时为 null
     */
    public static ListConfig getListConfig(String listKey, String invoiceType, Long userId) {
        // Both the user's row and the default row with user 0 are fetched in one query; a null
        // userId fetches only the default.
        QFilter filter = new QFilter("list_key", "=", listKey).and("invoice_type", "=", invoiceType)
                .and("user", "in", new Object[]{userId == null ? 0L : userId, 0L});
        DynamicObject chosen = null;
        for (DynamicObject row : QueryServiceHelper.query("rim_list_config", "user,config", filter.toArray())) {
            // The first row is kept until a row with a non-zero user appears, so the user's own
            // row wins whatever order the rows come in. For example, rows for users 0 and 42 give
            // user 42's config.
            if (chosen == null || row.getLong("user") != 0L) {
                chosen = row;
            }
        }
        // config must hold a JSON array of column objects; parse failures propagate to the caller.
        return chosen == null ? null : new ListConfig(JSON.parseArray(chosen.getString("config"), ColumnConfig.class));
    }

    /**
     * 当前用户的列表列配置
     */
    public static ListConfig getListConfig(String listKey, String invoiceType) {
        // RequestContext.get() supplies the current user id, so this overload needs a request
        // context.
        return getListConfig(listKey, invoiceType, Long.valueOf(RequestContext.get().getUserId()));
    }

    /**
     * 配置中可见（visible 的十位为 1）的列
     */
    public static List<IListColumn> getListColumn(ListConfig listConfig) {
        List<IListColumn> columns = new ArrayList<>();
        if (listConfig == null) {
            return columns;
        }
        for (ColumnConfig config : listConfig.getListColumn()) {
            // Reads the tens digit: 11 and 10 give 1 and show the column, 1 gives 0 and hides it,
            // and 110 also gives 1.
            if (config.getVisible() / 10 % 10 == 1) {
                AbstractListColumn column = new AbstractListColumn();
                column.setKey(config.getFieldKey());
                column.setListFieldKey(config.getFieldKey());
                columns.add(column);
            }
        }
        return columns;
    }
}
