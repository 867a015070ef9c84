// Stand-in for the Kingdee Cosmic platform: a report query's filter: the filter panel's fields,
// extra QFilters a plug-in adds, and the column-head filters of the grid.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    @Override
    public String toString() {
        return filterItems + " " + qFilters;
    }
}
