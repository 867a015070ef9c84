// Stand-in for the Kingdee Cosmic platform: a chart control (see Chart).
package kd.bos.form.chart;

public class BarChart extends Chart {
}
