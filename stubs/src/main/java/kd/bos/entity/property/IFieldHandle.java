// Stand-in for the Kingdee Cosmic platform: marks a property that is a form field.
package kd.bos.entity.property;

public interface IFieldHandle {
}
