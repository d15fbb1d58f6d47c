/* Stand-in for the host platform: the values of an opened form's fields, held in its data entity. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** Between beginInit and endInit, setValue fires no propertyChanged. */
    void beginInit();

    void endInit();
}
