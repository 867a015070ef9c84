// Stand-in for the Kingdee Cosmic platform: the object-relational mapper's entry: ids and objects.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public long genLongId(String entityName) {
        return Store.get().newId();
    }

    public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return Store.get().newId();
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
