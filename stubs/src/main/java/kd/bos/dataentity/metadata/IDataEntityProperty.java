// Stand-in for the Kingdee Cosmic platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();
}
