// Stand-in for the Kingdee Cosmic platform: whether a report column may be sorted and filtered.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
