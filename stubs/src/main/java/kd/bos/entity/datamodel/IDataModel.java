/* Stand-in for the host platform: the values of an opened form's fields. */
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);
}
