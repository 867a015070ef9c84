// Stand-in for the Kingdee Cosmic platform: the model of a report grid: its columns.
package kd.bos.entity.report;

import java.util.List;

public interface IReportListModel {

    List<AbstractReportColumn> getColumns();
}
