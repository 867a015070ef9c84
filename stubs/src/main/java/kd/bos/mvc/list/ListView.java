// Stand-in for the Kingdee Cosmic platform: a list page of the bill its layout names (@bill);
// the host selects its rows by pk, and list operations run on the selected bills.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.host.Layout;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final java.util.List<java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs>> columnListeners = new java.util.ArrayList<>();

    public void addCreateListColumnsListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> listener) {
        columnListeners.add(listener);
    }

    /** All rows the list shows (its bill's rows under the list's filters). */
    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject row : queryRows("id")) {
            all.add(new ListSelectedRow(row.get("id")));
        }
        return all;
    }

    private final java.util.List<kd.bos.orm.query.QFilter> listFilters = new java.util.ArrayList<>();

    private kd.bos.entity.filter.FilterParameter filterParameter;

    private kd.bos.dataentity.entity.DynamicObjectCollection queryRows(String fields) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(listFilters);
        if (filterParameter != null && filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        return kd.bos.servicehelper.QueryServiceHelper.query(getBillFormId(), fields, filters.toArray(new kd.bos.orm.query.QFilter[0]),
                filterParameter != null && filterParameter.getOrderBy() != null ? filterParameter.getOrderBy() : "id");
    }

    /** The bill list's filter set by a plug-in: it replaces the previous one, taken with the list's own filters. */
    public void setFilterParameter(kd.bos.entity.filter.FilterParameter parameter) {
        filterParameter = parameter;
        record("filter parameter " + parameter.getFilter());
    }

    /** The host's double click on the row of that pk. */
    public void rowDoubleClick(Object pk) {
        focusRowPkId = pk;
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, new ListSelectedRow(pk));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(e);
            }
        }
    }

    /** Columns (listeners of the bill list), the filter panel, the rows shown with their cells packaged by the plug-ins. */
    private void showRows() {
        kd.bos.form.events.BeforeCreateListColumnsArgs ca = new kd.bos.form.events.BeforeCreateListColumnsArgs(this);
        // columns the layout lists after BillList
        String[] declared = layout.getControl("billlistap");
        for (int i = 1; declared != null && i < declared.length; i++) {
            kd.bos.list.AbstractListColumn c = new kd.bos.list.AbstractListColumn();
            c.setKey(declared[i]);
            ca.getListColumns().add(c);
        }
        for (java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> l : columnListeners) {
            l.accept(ca);
        }
        kd.bos.form.events.FilterContainerInitArgs fa = new kd.bos.form.events.FilterContainerInitArgs();
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId());
        for (String f : new String[] {"org", "tax_org"}) {
            if (type.getProperty(f) != null) {
                fa.getCommonFilterColumns().add(new kd.bos.filter.CommonFilterColumn(f + ".id"));
            }
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(fa);
            }
        }
        if (!fa.getCommonFilterColumns().isEmpty()) {
            record("filter panel " + fa.getCommonFilterColumns());
        }
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (kd.bos.list.IListColumn c : ca.getListColumns()) {
            String k = c.toString();
            if (!keys.contains(k)) {
                keys.add(k);
            }
        }
        if (keys.isEmpty()) {
            return;
        }
        StringBuilder fields = new StringBuilder("id");
        for (String k : keys) {
            String f = k.split("\\.")[0];
            if (type.getProperty(f) != null && !"id".equals(k)) {
                fields.append(',').append(k).append(" as ").append(k.replace('.', '_'));
            }
        }
        for (String f : new String[] {"serial_no", "invoice_type"}) {
            if (type.getProperty(f) != null && !keys.contains(f)) {
                fields.append(',').append(f);
            }
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = queryRows(fields.toString());
        kd.bos.entity.datamodel.events.BeforePackageDataEvent be = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(new kd.bos.mvc.list.ListModel(rows));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(be);
            }
        }
        java.util.List<java.util.Map<String, Object>> shown = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            java.util.Map<String, Object> cells = new java.util.LinkedHashMap<>();
            for (String k : keys) {
                String prop = k.replace('.', '_');
                Object v = row.getDynamicObjectType().getProperty(prop) != null ? row.get(prop) : null;
                kd.bos.entity.datamodel.events.PackageDataEvent pe = new kd.bos.entity.datamodel.events.PackageDataEvent(new kd.bos.entity.list.column.AbstractColumnDesc(k), row, v);
                for (IFormPlugin p : plugins) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(pe);
                    }
                }
                cells.put(k, pe.getFormatValue());
            }
            shown.add(cells);
        }
        setState("billlistap", "rows", shown);
    }

    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The host's row selection; the last row selected is the current row. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
            focusRowPkId = pk;
        }
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The host's click on a hyperlink cell of the row of that pk: the list's plug-ins hear it. */
    public void hyperLinkClick(String fieldName, Object pk) {
        focusRowPkId = pk;
        Object source = getControl("billlistap") != null ? getControl("billlistap") : this;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new kd.bos.form.events.BillListHyperLinkClickEvent(source, fieldName,
                new kd.bos.entity.datamodel.ListSelectedRow(pk)));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    /** The filters the list's plug-ins set, recorded as the list's state; the toolbar's item clicks reach the plug-ins. */
    @Override
    public void raiseOpenEvents() {
        // the list's own toolbar (toolbarap) reports its item clicks to the list's plug-ins
        for (IFormPlugin p : plugins) {
            if (getControl("toolbarap") instanceof kd.bos.form.control.Toolbar && p instanceof kd.bos.form.control.events.ItemClickListener) {
                ((kd.bos.form.control.Toolbar) getControl("toolbarap")).addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
            }
        }
        super.raiseOpenEvents();
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        if (!e.getQFilters().isEmpty()) {
            record("filter " + e.getQFilters());
        }
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            listFilters.addAll(((kd.bos.list.ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        listFilters.addAll(e.getQFilters());
        if (getBillFormId() != null) {
            showRows();
        }
    }

    @Override
    public String getBillFormId() {
        if (parameter instanceof kd.bos.list.ListShowParameter && ((kd.bos.list.ListShowParameter) parameter).getBillFormId() != null) {
            return ((kd.bos.list.ListShowParameter) parameter).getBillFormId();
        }
        return layout.getBillEntity();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public void refresh() {
        record("refresh");
        if (filterParameter != null) {
            showRows();
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected OperationResult runOperation(String operateKey) {
        if (getBillFormId() == null) {
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operateKey, getBillFormId(), selected.getPrimaryKeyValues(), kd.bos.dataentity.OperateOption.create());
    }
}
