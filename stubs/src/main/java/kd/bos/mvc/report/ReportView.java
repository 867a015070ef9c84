// Stand-in for the Kingdee Cosmic platform: a report page. Its filter panel is its model (each
// field a filter item); the operation "query" (a toolbar item bound to it) runs the query:
// verifyQuery, beforeQuery, the grid's data plug-in (getColumns, query), setSortAndFilter on the
// columns, afterQuery; the grid (ReportList) records the columns shown and the rows.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Layout;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    protected OperationResult runOperation(String operateKey) {
        if (!"query".equals(operateKey)) {
            return super.runOperation(operateKey);
        }
        ReportQueryParam param = new ReportQueryParam();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                param.getFilter().getFilterItems().add(new FilterItemInfo(p.getName(), getModel().getValue(p.getName())));
            }
        }
        queryParam = param;
        OperationResult result = new OperationResult();
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) p);
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                result.setSuccess(false);
                return result;
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            p.beforeQuery(param);
        }
        String key = layout.getControl("reportlistap") != null ? "reportlistap" : null;
        String[] args = key == null ? new String[0] : layout.getControl(key);
        List<AbstractReportColumn> columns = ReportList.layoutColumns(args);
        DataSet rows = new DataSet(new ArrayList<>(), new ArrayList<>());
        try {
            if (args.length > 1 && !"-".equals(args[1])) {
                AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(args[1]).newInstance();
                data.bind(param, getPageId());
                columns = data.getColumns(columns);
                rows = data.query(param, null);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        ReportList list = key == null ? null : getControl(key);
        if (list != null) {
            list.bind(columns, rows);
            List<SortAndFilterEvent> events = new ArrayList<>();
            for (AbstractReportColumn c : list.getReportModel().getColumns()) {
                events.add(new SortAndFilterEvent(c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : null));
            }
            for (AbstractReportFormPlugin p : plugins) {
                p.setSortAndFilter(events);
            }
            list.showColumns();
        }
        for (AbstractReportFormPlugin p : plugins) {
            p.afterQuery(param);
        }
        return result;
    }
}
