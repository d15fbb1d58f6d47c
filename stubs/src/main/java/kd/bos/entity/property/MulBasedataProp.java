/* Stand-in for the host platform: a field of several base data, which may have to be filled in. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private boolean mustInput;

    public MulBasedataProp(String name) {
        super(name, Object.class);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
