// Stand-in for the Kingdee Cosmic platform: a property of a DynamicObjectType. The subclasses in
// kd.bos.entity.property give the kind (text, decimal, basedata ...); the stand-in's store maps
// each stored property to the column f<name> (or the column its schema names).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String column;

    private String name;
    private Class<?> propertyType = Object.class;
    private IDataEntityType parent;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Column of the property in its table, as the platform names it (f<name> unless the schema names it). */
    public String getColumn() {
        return column != null ? column : "f" + name;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        return null;
    }

    /** Turns a value given by code, JSON or the database into the property's own type. */
    public Object convert(Object value) {
        return value;
    }

    /** SQL type of the column; null when the property has no column of its own. */
    public String getDbType() {
        return "VARCHAR(4000)";
    }

    /** Turns the property's value into what its column holds. */
    public Object toDbValue(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
