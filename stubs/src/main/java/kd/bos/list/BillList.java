// Stand-in for the Kingdee Cosmic platform: the bill list control of a list page.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public void clearSelection() {
        ((IListView) getView()).clearSelection();
    }

    /** The row whose cell was last clicked or selected; null when no row is current. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = ((kd.bos.mvc.list.ListView) getView()).getFocusRowPkId();
        return pk == null ? null : new kd.bos.entity.datamodel.ListSelectedRow(pk);
    }

    public void addCreateListColumnsListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> listener) {
        ((kd.bos.mvc.list.ListView) getView()).addCreateListColumnsListener(listener);
    }

    /** The list page raises listRowDoubleClick on all its plug-ins. */
    public void addListRowDoubleClickListener(Object listener) {
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter parameter) {
        ((kd.bos.mvc.list.ListView) getView()).setFilterParameter(parameter);
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
