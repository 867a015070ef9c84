// Stand-in for the Kingdee Cosmic platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    /** The caption of the property: its name where the schema gives none. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
