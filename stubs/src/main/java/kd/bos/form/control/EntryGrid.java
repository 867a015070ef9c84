// Stand-in for the Kingdee Cosmic platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class EntryGrid extends AbstractGrid {

    private final List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** The editors of the entry's fields. */
    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        List<kd.bos.form.field.FieldEdit> edits = new ArrayList<>();
        for (Object p : getModel().getEntryEntity(key).getDynamicObjectType().getProperties()) {
            Control c = view.getControl(((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName());
            if (c instanceof kd.bos.form.field.FieldEdit) {
                edits.add((kd.bos.form.field.FieldEdit) c);
            }
        }
        return edits;
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    /** The host's click on a row: it becomes the selected row and the listeners hear it. */
    public void rowClick(int row) {
        selectRows(new int[] {row}, row);
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        for (kd.bos.form.control.events.RowClickEventListener l : new java.util.ArrayList<>(rowListeners)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        state("cellStyle", new ArrayList<>(styles));
    }

    /** Puts the focus on a cell; recorded as the grid's state. */
    /** The grid's summary row (its state "summary"). */
    public void setFloatButtomData(java.util.Map<String, Object> data) {
        state("summary", data);
    }

    public void focusCell(int row, String fieldKey) {
        state("focus", row + " " + fieldKey);
    }
}
