/* Stand-in for the host platform: the values of entry rows to create at once, by field and row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rowIndex).put(field, value);
    }

    /** The rows set, each its values by field (host use). */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
