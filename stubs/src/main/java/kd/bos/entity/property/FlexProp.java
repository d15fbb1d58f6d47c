/* Stand-in for the host platform: a flex field (an aux property); its value is a row of the flex value entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {

    private final String flexEntity;
    private final String basePropertyKey;

    public FlexProp(String name, String flexEntity, String basePropertyKey) {
        super(name, DynamicObject.class);
        this.flexEntity = flexEntity;
        this.basePropertyKey = basePropertyKey;
    }

    /** The entity whose rows hold the flex values (host use). */
    public String getFlexEntity() {
        return flexEntity;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
