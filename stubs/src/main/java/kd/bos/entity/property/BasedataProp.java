// Stand-in for the Kingdee Cosmic platform: a reference to another entity's object (basic data).
// The column holds the referenced id; the object holds the referenced DynamicObject.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class BasedataProp extends DynamicProperty implements IFieldHandle {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = (Long) new LongProp(getName()).convert(value);
        return id == 0L ? null : Store.get().loadReference(baseEntityId, id);
    }

    @Override
    public String getDbType() {
        return "BIGINT";
    }

    @Override
    public Object toDbValue(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }
}
