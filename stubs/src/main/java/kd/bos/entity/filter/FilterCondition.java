// Stand-in for the Kingdee Cosmic platform: the condition of a filter grid, rows kept as they are serialised
// ({id, leftBracket, compareType, fieldName, rightBracket, logic, value [{id, value}], baseDataIds}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    private List<Map<String, Object>> filterRow = new ArrayList<>();
    private boolean forList;

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }

    public boolean isForList() {
        return forList;
    }

    public void setForList(boolean forList) {
        this.forList = forList;
    }
}
