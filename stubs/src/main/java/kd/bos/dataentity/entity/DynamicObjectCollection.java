/* Stand-in for the host platform: a list of data objects, such as the rows of a query. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
    }

    /** An empty collection of the rows of an entry. */
    public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** Adds a new row of the entry, with an empty collection for each of its own entries, and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        if (dynamicObjectType instanceof kd.bos.entity.EntityType) {
            ((kd.bos.entity.EntityType) dynamicObjectType).getEntries()
                    .forEach((key, entry) -> row.set(key, new DynamicObjectCollection(entry)));
        }
        add(row);
        return row;
    }

    /** The rows of a data set as objects of the entity, a property per field (host use). */
    public DynamicObjectCollection(String entityName, DataSet dataSet) {
        this(dataSet, () -> new DynamicObject(entityName));
    }

    /** The rows of a data set as objects of the type, a property per field (host use). */
    public DynamicObjectCollection(DynamicObjectType type, DataSet dataSet) {
        this(dataSet, () -> new DynamicObject(type));
        this.dynamicObjectType = type;
    }

    private DynamicObjectCollection(DataSet dataSet, java.util.function.Supplier<DynamicObject> newRow) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject obj = newRow.get();
            for (String name : names) {
                obj.set(name, row.get(name));
            }
            add(obj);
        }
    }
}
