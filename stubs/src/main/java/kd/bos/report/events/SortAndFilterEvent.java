/* Stand-in for the host platform: whether a report column may be sorted and filtered from its header. */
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

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
