// Stand-in for the Kingdee Cosmic platform: a pie chart; its series hold named values.
package kd.bos.form.chart;

public class PieChart extends Chart {

    public PieSeries createPieSeries(String name) {
        return createSeries(name);
    }

    public PieSeries createSeries(String name) {
        return add(new PieSeries(name));
    }
}
