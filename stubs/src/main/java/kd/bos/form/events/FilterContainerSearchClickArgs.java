/* Stand-in for the host platform: a search from the filter container: the common field changed and its values. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    /** Under "FieldName" the field's names, under "Value" its values. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
