// Stand-in for the Kingdee Cosmic platform: the type of a chart series.
package kd.bos.form.chart;

public enum ChartType {
    bar, line, pie
}
