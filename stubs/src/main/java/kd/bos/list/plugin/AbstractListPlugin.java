// Stand-in for the Kingdee Cosmic platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list is about to query its rows. */
    public void setFilter(SetFilterEvent e) {
    }

    /** A hyperlink cell of the list was clicked (its row is the focused one). */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }
}
