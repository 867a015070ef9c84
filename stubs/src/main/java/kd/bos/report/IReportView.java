// Stand-in for the Kingdee Cosmic platform: a report page: its current query.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();
}
