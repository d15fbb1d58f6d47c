/*
 * Stand-in for the host platform: the model of an opened form. Its fields come from the form's metadata; a base data
 * field set by its key holds the loaded object, as the platform does.
 */
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.OrmQuery;

public class FormDataModel implements IDataModel {

    private final EntityType formType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FormDataModel(EntityType formType) {
        this.formType = formType;
        formType.getFields().values().forEach(p -> values.put(p.name, p.node.path("default").asText(null)));
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntityType.Prop prop = formType.getFields().get(key);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + key + " in " + formType.getName());
        }
        if (value != null && prop.entity != null && !(value instanceof DynamicObject)) {
            value = OrmQuery.load(prop.entity, value, 1);
        }
        values.put(key, value);
    }

    /** Every field's value (host use). */
    public Map<String, Object> getValues() {
        return values;
    }
}
