// Stand-in for the Kingdee Cosmic platform: the search of a list's filter panel, with the values chosen per field.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.event = new SearchClickEvent(filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }

    public static class SearchClickEvent {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
