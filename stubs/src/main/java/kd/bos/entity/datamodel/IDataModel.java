/* Stand-in for the host platform: the values of an opened form's fields and entries, held in its data entity. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    /** The value of an entry field in a row of its entry, rows numbered from 0. */
    Object getValue(String key, int row);

    void setValue(String key, Object value);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** Between beginInit and endInit, setValue fires no propertyChanged. */
    void beginInit();

    void endInit();
}
