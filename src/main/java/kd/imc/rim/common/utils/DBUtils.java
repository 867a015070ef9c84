/*
 * Runs native SQL on the "taxc" route and shapes the rows into maps or JSON. It also deletes rows
 * by primary key, taking the table name from entity metadata. queryJSONArray is built on query, so
 * both return upper-cased column labels.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.EntityMetadataCache;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 收票云库（taxc）上的原生 SQL
 */
public class DBUtils {

    private static final DBRoute ROUTE = DBRoute.of("taxc");

    private DBUtils() {
    }

    /**
     * 查询结果逐行转为 Map，列名为大写
     */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(count * 2);
                for (int i = 1; i <= count; i++) {
                    // Labels are upper-cased, so a column selected as fid is read back as FID.
                    // LinkedHashMap keeps the select-list order.
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /**
     * 查询结果转为 JSON 数组，列名为大写
     */
    public static JSONArray queryJSONArray(String sql, Object[] params) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> row : query(sql, params)) {
            array.add(new JSONObject(row));
        }
        return array;
    }

    public static boolean execute(String sql, Object[] params) {
        return DB.execute(ROUTE, sql, params);
    }

    /**
     * 按主键删除实体的数据（表头表）
     */
    public static int deleteByIds(String entity, List<Object> ids) {
        // A null or empty id list returns 0 without touching the database, which also avoids an
        // empty "in ()" clause.
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            // One placeholder per id, so three ids give "?,?,?", with the ids bound as parameters.
            in.append(i == 0 ? "?" : ",?");
        }
        // The table name is the alias from the entity's metadata and is joined into the SQL text.
        String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
        return DB.update(ROUTE, "delete from " + table + " where fid in (" + in + ")", ids.toArray());
    }

    /**
     * 在数据路由上执行查询（库只有一个，路由不区分）
     */
    public static List<Map<String, Object>> query(String dbRoute, String sql) {
        return query(sql, new Object[0]);
    }
}
