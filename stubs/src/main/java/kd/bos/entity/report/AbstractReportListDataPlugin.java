// Stand-in for the Kingdee Cosmic platform: the data plug-in of a report grid: its rows (query)
// and columns (getColumns, given the layout's columns).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.mservice.report.ReportProgressRecorder;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;
    private ReportProgressRecorder progerssRecorder;

    /** The host binds the plug-in to a query of a report page. */
    public void bind(ReportQueryParam queryParam, String pageId) {
        this.queryParam = queryParam;
        this.progerssRecorder = new ReportProgressRecorder(pageId);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
