/* Stand-in for the host platform: one changed value: the data entity that holds it, the old and the new value. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
