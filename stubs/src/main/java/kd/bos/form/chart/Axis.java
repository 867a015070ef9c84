// Stand-in for the Kingdee Cosmic platform: an axis of a chart; it shows its name and its
// categories (setCategorys or the "data" property).
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final String name;
    private final AxisType type;
    private List<?> categorys;
    private Number interval;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = Arrays.asList(categorys);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
        if ("data".equals(prop)) {
            categorys = value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value;
        }
    }

    public void setInterval(Number interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return name + "(" + type + (interval == null ? "" : ", interval " + interval) + ")" + (categorys == null ? "" : categorys.toString());
    }
}
