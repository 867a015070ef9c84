// Stand-in for the Kingdee Cosmic platform: the grid of a report page. Its layout args are the
// data plug-in class, then the layout's columns (<fieldKey>[:<caption>]). The report page fills it
// on query and records its states "columns" (not hidden) and "rows"; a hyperlink click on a cell
// raises hyperLinkClick with the row's data.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private DataSet rows;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public IReportListModel getReportModel() {
        return () -> columns;
    }

    /** The columns the layout declares. */
    public static List<AbstractReportColumn> layoutColumns(String[] args) {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (int i = 2; args != null && i < args.length; i++) {
            String[] w = args[i].split(":", 2);
            ReportColumn c = new ReportColumn();
            c.setFieldKey(w[0]);
            c.setCaption(new LocaleString(w.length > 1 ? w[1] : w[0]));
            list.add(c);
        }
        return list;
    }

    /** The report page's query result. */
    public void bind(List<AbstractReportColumn> cols, DataSet data) {
        if (cols != columns) {
            columns.clear();
            columns.addAll(cols);
        }
        rows = data;
        showColumns();
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Row r : data) {
            shown.add(r.toMap());
        }
        state("rows", shown);
    }

    /** Records the columns that are not hidden. */
    public void showColumns() {
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (!(c instanceof ReportColumn) || !((ReportColumn) c).isHide()) {
                shown.add(c.toString());
            }
        }
        state("columns", shown);
    }

    /** A click on a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        DynamicObjectType type = new DynamicObjectType("report_row");
        for (String c : rows.getColumns()) {
            type.addProperty(new DynamicProperty(c, Object.class));
        }
        DynamicObject row = new DynamicObject(type);
        int i = 0;
        for (Row r : rows) {
            if (i++ == rowIndex) {
                for (String c : rows.getColumns()) {
                    row.set(c, r.get(c));
                }
            }
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex, row);
        for (HyperLinkClickListener l : new ArrayList<>(listeners)) {
            l.hyperLinkClick(e);
        }
    }
}
