// Stand-in for the Kingdee Cosmic platform: the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
