// Stand-in for the Kingdee Cosmic platform: a filter grid; its columns, entity and condition are recorded as state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<String> shown = new ArrayList<>(columns.size());
        for (Map<String, Object> column : columns) {
            shown.add(column.get("fieldName") + " " + column.get("compareTypes"));
        }
        state("columns", shown);
    }

    public void setEntityNumber(String entityNumber) {
        state("entity", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        state("value", JSON.toJSONString(condition));
    }

    public static class FilterGridState {

        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
