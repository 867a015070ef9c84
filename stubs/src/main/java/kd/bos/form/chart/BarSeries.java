// Stand-in for the Kingdee Cosmic platform: the bars of a chart.
package kd.bos.form.chart;

public class BarSeries extends Series {

    public BarSeries(String name) {
        super(name);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }
}
