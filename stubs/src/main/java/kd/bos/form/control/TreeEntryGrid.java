// Stand-in for the Kingdee Cosmic platform: a tree entry grid (an entry grid whose rows have parents);
// the operation items hidden per row are recorded as the grid's state.
package kd.bos.form.control;

import java.util.List;

public class TreeEntryGrid extends EntryGrid {

    public void hideOperateItems(String operationColumn, int row, List<String> items) {
        state("hidden " + operationColumn + " " + row, String.valueOf(items));
    }

    public void setCollapse(boolean collapse) {
        state("collapse", collapse);
    }
}
