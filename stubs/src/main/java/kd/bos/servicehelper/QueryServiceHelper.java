// Stand-in for the Kingdee Cosmic platform: plain queries: rows named by the select list
// ("org.name as orgname", "count(id) as n"), not whole objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Sends every query to Store.get() with the entity type from EntityMetadataCache. queryDataSet
 * copies the rows into an in-memory DataSet, ignores algoKey and selects only id when no fields
 * are given. queryOne and exists each ask for at most one row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.get().query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
    }

    /** The rows of a query as a data set worked in memory (columns named by the select list). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entityName, selectFields == null ? "id" : selectFields, filters, orderBy, -1);
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            columns.add(p.getName());
        }
        List<Object[]> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(columns.get(i));
            }
            values.add(v);
        }
        return new DataSet(columns, values);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return Store.get().queryPrimaryKeys(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }
}
