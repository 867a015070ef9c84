// Stand-in for the Kingdee Cosmic platform: a simple field stored in a column of its own.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class FieldProp extends DynamicProperty implements IFieldHandle {

    protected FieldProp(String name, Class<?> type) {
        super(name, type);
    }
}
