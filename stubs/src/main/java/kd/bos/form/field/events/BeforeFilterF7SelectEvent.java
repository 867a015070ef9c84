// Stand-in for the Kingdee Cosmic platform: a basic-data field of a filter panel opens its F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
