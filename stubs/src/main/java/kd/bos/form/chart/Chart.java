// Stand-in for the Kingdee Cosmic platform: the base of chart controls. What a chart is told to show
// (its axes with their categories, its series with their data) is recorded as the view's state of
// the chart's key; titles, legends, tooltips and margins are presentation only.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Chart extends Control {

    private List<Axis> xAxes;
    private List<Axis> yAxes;
    private List<Object> series;

    public void clearData() {
        xAxes = new ArrayList<>();
        yAxes = new ArrayList<>();
        series = new ArrayList<>();
        state("xAxis", xAxes);
        state("yAxis", yAxes);
        state("series", series);
    }

    private void ensure() {
        if (series == null) {
            clearData();
        }
    }

    public Axis createXAxis(String name, AxisType type) {
        ensure();
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        ensure();
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    protected <T> T add(T s) {
        ensure();
        series.add(s);
        return s;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    /**
     * These presentation setters do nothing in this stub, whereas on the platform they change how
     * the chart is drawn.
     */
    public void setShowTitle(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setShowTooltip(boolean show) {
    }

    public void setMargin(Position position, String value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setLegendPropValue(String name, Object value) {
    }

    public void addTooltip(String name, Object value) {
    }

    /** Sends the chart to the client; the stand-in's state is already current. */
    public void refresh() {
    }
}
