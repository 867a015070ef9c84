// Stand-in for the Kingdee Cosmic platform: a grid of an entry; it knows its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    /** The grid's row state as the client reports it. */
    public static class EntryState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    public String getEntryKey() {
        return key;
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows.clone();
        entryState.focusRow = focusRow;
        state("selectedRows", java.util.Arrays.toString(rows));
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** The selected rows that the entry still has (its rows deleted, the client drops them). */
    public int[] getSelectRows() {
        int count = getModel() == null ? Integer.MAX_VALUE : getModel().getEntryRowCount(key);
        return java.util.Arrays.stream(entryState.selectedRows).filter(r -> r < count).toArray();
    }

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The host's click on a hyperlink cell: raises hyperLinkClick on the listeners. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
