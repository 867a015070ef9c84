// Stand-in for the Kingdee Cosmic platform: several references, kept in a table of their own
// (fpkid, fid = owner id, fbasedataid = referenced id); each item holds "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, String table) {
        super(name, newItemType(name, baseEntityId, table));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType newItemType(String name, String baseEntityId, String table) {
        kd.bos.entity.EntryType type = new kd.bos.entity.EntryType(name);
        type.setAlias(table);
        type.setMulBasedata(true);
        type.addProperty(new LongProp("pkid"));
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(getItemType(), null);
    }

    /** Ids given as an array become the items referring to them. */
    @Override
    public Object convert(Object value) {
        if (!(value instanceof Object[])) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), null);
        for (Object id : (Object[]) value) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }
}
