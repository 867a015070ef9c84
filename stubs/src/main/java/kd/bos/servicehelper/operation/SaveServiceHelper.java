// Stand-in for the Kingdee Cosmic platform: writes whole data objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {

    /** Saves and returns the saved objects (with their pks), as the platform does. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return save(objs);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObjectType type, Object[] dataEntities) {
        save(type, dataEntities);
    }
}
