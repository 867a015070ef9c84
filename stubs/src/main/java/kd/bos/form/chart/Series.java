// Stand-in for the Kingdee Cosmic platform: a series of a chart; it shows its name and data.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Series {

    private final String name;
    protected Object data;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public void setData(Number[] data) {
        this.data = Arrays.asList(data);
    }

    public void setItemColor(String color) {
        props.put("color", color);
    }

    public void setAnimationDuration(int duration) {
        props.put("animationDuration", duration);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public void setType(ChartType type) {
        props.put("type", type);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setLabel(Label label) {
        props.put("label", label);
    }

    @Override
    public String toString() {
        return name + "=" + data;
    }
}
