/* Stand-in for the host platform: the base of a form's model, with the entry operations. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void deleteEntryData(String entryKey);

    /** Appends a row to the entry for every row of the setter. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
