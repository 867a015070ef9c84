// Stand-in for the Kingdee Cosmic platform: marks a property that is a form field.
package kd.bos.entity.property;

public interface IFieldHandle {

    /** The filter field of this property in an entity's filter grid. */
    default kd.bos.entity.filter.FilterField createFilterField(kd.bos.entity.MainEntityType entityType, String fieldName) {
        return new kd.bos.entity.filter.FilterField(fieldName, this instanceof DateTimeProp);
    }
}
