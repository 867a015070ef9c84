// Stand-in for the Kingdee Cosmic platform: the card entry of a mobile form. The host raises its
// row and cell clicks and its pull refresh; its rows are bound (entryGridBindData) after each
// command of the host.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {

    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<PullRefreshListener> pullListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public void addPullRefreshlisteners(PullRefreshListener listener) {
        pullListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryRowCount(getEntryKey()), getModel().getEntryEntity(getEntryKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        state("row" + row + " visible " + Arrays.toString(keys), visible);
    }

    /** The host's click on a row (it becomes the selected row): entryRowClick, then cellClick. */
    public void rowClick(int row, String fieldKey) {
        selectRows(row);
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(new CellClickEvent(this, row, fieldKey));
        }
    }

    /** The host's pull refresh. */
    public void pullRefresh() {
        for (PullRefreshListener l : new ArrayList<>(pullListeners)) {
            l.pullRefesh(new PullRefreshEvent(this));
        }
    }

    /** Binds the rows to the client. */
    public void bindData() {
        if (bindListeners.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        List<RowDataEntity> data = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            data.add(new RowDataEntity(i, rows.get(i)));
        }
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this, data));
        }
    }
}
