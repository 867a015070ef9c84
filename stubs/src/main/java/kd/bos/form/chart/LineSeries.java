// Stand-in for the Kingdee Cosmic platform: the line of a chart, on the y axis of its index.
package kd.bos.form.chart;

public class LineSeries extends Series {

    private int yAxisIndex;

    public LineSeries(String name) {
        super(name);
    }

    public void setYAxisIndex(int index) {
        this.yAxisIndex = index;
    }

    @Override
    public String toString() {
        return super.toString() + (yAxisIndex == 0 ? "" : " on y" + yAxisIndex);
    }
}
