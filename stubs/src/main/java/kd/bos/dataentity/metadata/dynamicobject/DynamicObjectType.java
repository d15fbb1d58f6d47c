/* Stand-in for the host platform: the type of a data object: its name and its properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public abstract class DynamicObjectType {

    public abstract String getName();

    /** The property of that name, null when the type has none. */
    public abstract DynamicProperty getProperty(String name);

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this);
    }
}
