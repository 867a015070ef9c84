// Stand-in for the Kingdee Cosmic platform: the code's own SQL, run on the stand-in's H2 store.
package kd.bos.db;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

/**
 * Every call ignores its DBRoute and uses the stub's single H2 store, and getDBType always gives
 * H2; on the platform, the route picks the database.
 */
public class DB {

    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.get().query(sql, params, rs -> {
            try {
                return handler.handle(rs);
            } catch (java.sql.SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        Store.get().execute(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.get().execute(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.get().execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.get().executeBatch(sql, params);
    }
}
