// Stand-in for the Kingdee Cosmic platform: one field of a report's filter panel and its value.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
