// Stand-in for the Kingdee Cosmic platform: a column of a report grid.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
