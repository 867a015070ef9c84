// Stand-in for the Kingdee Cosmic platform: a (double) click on a list row.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final ListSelectedRow row;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.row = row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return row;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
