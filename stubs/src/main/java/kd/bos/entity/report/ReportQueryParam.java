/* Stand-in for the host platform: what a report query gets: the filter, the custom parameters and the user's sort. */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    /** A copy as a query task gets it: the task may change its filters and parameters (host use). */
    public ReportQueryParam copy() {
        ReportQueryParam copy = new ReportQueryParam();
        filter.getFilterItems().forEach(copy.filter::addFilterItem);
        copy.filter.getQFilters().addAll(filter.getQFilters());
        copy.filter.getHeadFilters().addAll(filter.getHeadFilters());
        copy.customParam.putAll(customParam);
        copy.sortInfo = sortInfo;
        return copy;
    }
}
