/*
 * Stand-in for the host platform: the filter container of a report. Binding it asks the report's plug-ins for its
 * common and scheme fields; each common field then holds its default values until the user picks others. Its values
 * reach the report's queries as conditions on the list columns they name: "in" the values, or for a date field the
 * period of its code.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private List<FilterColumn> commonColumns = new ArrayList<>();
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    /** Forgets the values chosen; the next binding starts from the defaults. */
    public void setCachedFilterValues(FilterContainerFilterValues filterValues) {
        values.clear();
    }

    public void bindData(BindingContext context) {
        ReportView report = (ReportView) view;
        FilterContainerInitEvent event = new FilterContainerInitEvent(this);
        report.fireFilterContainerInit(event);
        commonColumns = event.getCommonFilterColumns();
        values.clear();
        report.show(key + ":");
        for (FilterColumn column : commonColumns) {
            values.put(column.getFieldName(), column.getDefaultValues());
            report.show("  " + column.getFieldName() + " = " + column.getDefaultValues().stream().map(String::valueOf)
                    .collect(Collectors.joining(",")) + " [" + column.getComboItems().stream()
                    .map(i -> i.getValue() + " " + i.getCaption()).collect(Collectors.joining(", ")) + "]");
        }
        report.show("  scheme: " + event.getSchemeFilterColumns().stream().map(FilterColumn::getFieldName)
                .collect(Collectors.joining(", ")));
    }

    /** The user picks the values of a common field (host use). */
    public void setValues(String fieldName, List<Object> fieldValues) {
        values.put(fieldName, fieldValues);
    }

    /** The conditions of the values chosen (host use). */
    public List<QFilter> getQFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn column : commonColumns) {
            List<Object> value = values.get(column.getFieldName());
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (column instanceof CommonDateFilterColumn) {
                java.util.Date[] period = CommonDateFilterColumn.getPeriod(String.valueOf(value.get(0)));
                if (period != null) {
                    filters.add(new QFilter(column.getFieldName(), ">=", period[0])
                            .and(new QFilter(column.getFieldName(), "<", period[1])));
                }
            } else {
                filters.add(new QFilter(column.getFieldName(), "in", value));
            }
        }
        return filters;
    }
}
