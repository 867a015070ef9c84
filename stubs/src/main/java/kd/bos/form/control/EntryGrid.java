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

    public void setCellStyle(List<CellStyle> styles) {
        state("cellStyle", new ArrayList<>(styles));
    }
}
