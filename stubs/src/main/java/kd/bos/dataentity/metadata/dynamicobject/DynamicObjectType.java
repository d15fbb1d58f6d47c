/* Stand-in for the host platform: the type of a data object: its name and its properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public abstract class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    public abstract String getName();

    /** The property of that name, null when the type has none. */
    public abstract DynamicProperty getProperty(String name);

    /** The names of the type's properties, in order. */
    public java.util.List<String> getPropertyNames() {
        return new java.util.ArrayList<>();
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this);
    }
}
