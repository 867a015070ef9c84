// Stand-in for the Kingdee Cosmic platform: vertical alignment of a chart's legend.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
