// Stand-in for the Kingdee Cosmic platform: a list page of the bill its layout names (@bill);
// the host selects its rows by pk, and list operations run on the selected bills.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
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

    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The host's row selection. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The host's click on a hyperlink cell of the row of that pk: the list's plug-ins hear it. */
    public void hyperLinkClick(String fieldName, Object pk) {
        focusRowPkId = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName, -1));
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
    }

    @Override
    public String getBillFormId() {
        return layout.getBillEntity();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public void refresh() {
        record("refresh");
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
