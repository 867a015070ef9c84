// Stand-in for the Kingdee Cosmic platform: one named value of a pie chart.
package kd.bos.form.chart;

public class ItemValue {

    private final String name;
    private final Number value;

    public ItemValue(String name, Number value) {
        this(name, value, null);
    }

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
