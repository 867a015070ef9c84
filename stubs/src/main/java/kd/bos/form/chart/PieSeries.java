// Stand-in for the Kingdee Cosmic platform: the slices of a pie chart, as name=value pairs.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries extends Series {

    private final Map<String, Number> slices = new LinkedHashMap<>();

    public PieSeries(String name) {
        super(name);
        data = slices;
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", inner + "," + outer);
    }

    public void setRadius(String radius) {
        setPropValue("radius", radius);
    }

    public void setCenter(String x, String y) {
        setPropValue("center", x + "," + y);
    }

    public void setData(ItemValue[] items) {
        data = java.util.Arrays.asList(items);
    }

    public void addData(String name, Number value) {
        slices.put(name, value);
    }
}
