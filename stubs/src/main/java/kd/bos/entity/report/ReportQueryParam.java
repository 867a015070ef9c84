// Stand-in for the Kingdee Cosmic platform: what a report query is asked with.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private final Map<String, Object> reportFilterFieldConfig = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public Map<String, Object> getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    @Override
    public String toString() {
        return filter.toString();
    }
}
