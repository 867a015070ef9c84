package kd.imc.rim.common.utils;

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
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }
}
