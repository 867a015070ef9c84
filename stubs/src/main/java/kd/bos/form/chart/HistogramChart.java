// Stand-in for the Kingdee Cosmic platform: a histogram chart control (see Chart).
package kd.bos.form.chart;

public class HistogramChart extends Chart {
}
