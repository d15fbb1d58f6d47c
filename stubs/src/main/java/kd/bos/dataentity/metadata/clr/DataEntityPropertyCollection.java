/* Stand-in for the host platform: the properties of a data object type, by name. */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityPropertyCollection {

    private final DynamicObjectType type;

    public DataEntityPropertyCollection(DynamicObjectType type) {
        this.type = type;
    }

    public IDataEntityProperty get(String name) {
        return type.getProperty(name);
    }

    public int size() {
        return type.getPropertyNames().size();
    }

    public IDataEntityProperty get(int index) {
        return type.getProperty(type.getPropertyNames().get(index));
    }
}
