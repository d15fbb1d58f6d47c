/* Stand-in for the host platform: a base data field, with the property of the referenced data that it shows. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String displayProp;

    public BasedataProp(String name, String displayProp) {
        super(name, DynamicObject.class);
        this.displayProp = displayProp;
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDisplayProp() {
        return displayProp;
    }
}
