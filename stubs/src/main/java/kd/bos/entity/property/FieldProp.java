/* Stand-in for the host platform: a plain field (text, number, date...), which may have to be filled in. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private boolean mustInput;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
