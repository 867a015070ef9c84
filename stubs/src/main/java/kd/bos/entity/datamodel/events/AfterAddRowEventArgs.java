// Stand-in for the Kingdee Cosmic platform: a row was added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {

    private final EntryProp entryProp;
    private final int insertRow;

    public AfterAddRowEventArgs(EntryProp entryProp, int insertRow) {
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
