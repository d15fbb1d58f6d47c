/*
 * Stand-in for the host platform: the values of a report's filter fields, the conditions of its filter container and
 * the filters set on its column headers.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final Map<String, Object> items = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems;

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    /** The filter items by key (host use). */
    public Map<String, Object> getFilterItems() {
        return items;
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public String getString(String key) {
        Object value = items.get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = items.get(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public java.util.Date getDate(String key) {
        return (java.util.Date) items.get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) items.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(items.get(key));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) items.get(key);
    }

    /** The conditions of the filter container's fields, by the list columns they name. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    /** A filter field as an item: its key and value. */
    public FilterItemInfo getFilterItem(String key) {
        return new FilterItemInfo(key, "=", items.get(key));
    }

    /** The filters of the column headers, one item per condition; the list stays the same for this filter. */
    public List<FilterItemInfo> getTableHeadFilterItems() {
        if (tableHeadFilterItems != null) {
            return tableHeadFilterItems;
        }
        List<FilterItemInfo> items = new ArrayList<>();
        tableHeadFilterItems = items;
        for (QFilter filter : headFilters) {
            items.add(new FilterItemInfo(filter.getProperty(), filter.getCP(), filter.getValue()));
            filter.getNests(false).forEach(n -> items.add(new FilterItemInfo(n.getFilter().getProperty(),
                    n.getFilter().getCP(), n.getFilter().getValue())));
        }
        return items;
    }
}
