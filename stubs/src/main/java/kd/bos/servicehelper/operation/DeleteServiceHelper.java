// Stand-in for the Kingdee Cosmic platform: deletes objects (with their entries) from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Entry types delete their rows by pk, and other types delete by an id-in filter.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.get().delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        if (type instanceof EntryType) {
            return Store.get().deleteEntryRows((EntryType) type, pks);
        }
        return Store.get().delete(EntityMetadataCache.getDataEntityType(type.getName()), new QFilter("id", "in", pks).toArray());
    }
}
