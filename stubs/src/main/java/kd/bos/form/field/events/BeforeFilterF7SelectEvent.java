/* Stand-in for the host platform: F7 on a base data field of a filter container, before its list opens. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final ListShowParameter listShowParameter;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, ListShowParameter listShowParameter) {
        super(source);
        this.fieldName = fieldName;
        this.listShowParameter = listShowParameter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomParam(String key, Object value) {
        listShowParameter.setCustomParam(key, value);
    }

    public void addCustomQFilter(QFilter filter) {
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
