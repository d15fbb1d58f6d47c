/* Stand-in for the host platform: what a report query gets: the filter, the custom parameters and the user's sort. */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
