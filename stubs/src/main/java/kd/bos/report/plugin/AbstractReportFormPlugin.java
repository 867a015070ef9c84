// Stand-in for the Kingdee Cosmic platform: the base of report form plug-ins: the query's events.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SortAndFilterEvent;

/**
 * Gives report plug-ins empty query and filter hooks, with verifyQuery always allowing the query,
 * and reads the query parameter from the view cast to IReportView.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    protected ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    /** false stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforeCreateFilterInfo(CreateFilterInfoEvent event) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** A saved filter scheme was applied to the filter panel. */
    public void afterSetModelValue(DynamicObject scheme) {
    }
}
