/* Stand-in for the host platform: ordered field list of a DataSet with name lookup. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<String, Integer>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) index.putIfAbsent(fields[i].getName(), i);
    }

    public RowMeta(String[] names, DataType[] types) {
        this(java.util.stream.IntStream.range(0, names.length).mapToObj(i -> new Field(names[i], types[i], true))
                .toArray(Field[]::new));
    }

    public int getFieldCount() { return fields.length; }

    public Field[] getFields() { return fields.clone(); }

    /** The field's alias, which is its name here. */
    public String getFieldAlias(int index) { return fields[index].getName(); }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }

    /** The row's values by field name, in field order. */
    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Field f : fields) map.put(f.getName(), row.get(f.getName()));
        return map;
    }

    /** Puts the row's values into the map by field name. */
    public void toMap(Row row, Map<String, Object> map) {
        map.putAll(toMap(row));
    }

    /** The index of the field, -1 when there is none and that is no error. */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer i = index.get(name);
        return i != null || throwIfMissing ? getFieldIndex(name) : -1;
    }

    public int getFieldIndex(String name) {
        Integer i = index.get(name);
        if (i == null) throw new IllegalArgumentException("Unknown field: " + name);
        return i;
    }
}
