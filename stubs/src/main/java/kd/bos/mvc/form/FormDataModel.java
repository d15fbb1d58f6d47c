/*
 * Stand-in for the host platform: the model of an opened form. Its fields and entries come from the form's metadata
 * and its values live in one data entity, an entry as a collection of rows; a base data field set by its key holds
 * the loaded object (a flex field too), a multi base data field a collection of rows holding theirs under
 * fbasedataid, as the platform does. A change fires propertyChanged, unless made between beginInit and endInit.
 */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.OrmQuery;

public class FormDataModel extends AbstractFormDataModel {

    private final MainEntityType formType;
    private final DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private int init;

    public FormDataModel(MainEntityType formType, Consumer<PropertyChangedArgs> listener) {
        this.formType = formType;
        this.listener = listener;
        this.dataEntity = new DynamicObject(formType.getName());
        for (EntityType.Prop p : formType.getFields().values()) {
            dataEntity.set(p.name, typed(p, p.node.has("default") ? p.parse(p.node.get("default").asText())
                    : "boolean".equals(p.type) ? Boolean.FALSE : null));
        }
        formType.getEntries().forEach((k, entry) -> dataEntity.set(k, new DynamicObjectCollection(entry)));
    }

    @Override
    public Object getValue(String key, int row) {
        for (EntityType entry : formType.getEntries().values()) {
            if (entry.getFields().containsKey(key)) {
                return getEntryRowEntity(entry.getName(), row).get(key);
            }
        }
        throw new IllegalArgumentException("no entry field " + key + " in " + formType.getName());
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        EntityType entry = formType.getEntries().get(entryKey);
        for (Map<String, Object> values : setter.getRows()) {
            DynamicObject row = new DynamicObject(entry);
            entry.getFields().values().forEach(p -> row.set(p.name, typed(p, values.get(p.name))));
            dataEntity.getDynamicObjectCollection(entryKey).add(row);
        }
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntityType.Prop prop = formType.getFields().get(key);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + key + " in " + formType.getName());
        }
        Object newValue = typed(prop, value);
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, newValue);
        if (init == 0 && !Objects.equals(oldValue, newValue)) {
            listener.accept(new PropertyChangedArgs(formType.getProperty(key),
                    new ChangeData[] {new ChangeData(dataEntity, oldValue, newValue)}));
        }
    }

    private static Object typed(EntityType.Prop prop, Object value) {
        if ("mulbasedata".equals(prop.type) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object pk : value == null ? Arrays.asList() : value instanceof Collection ? (Collection<?>) value
                    : Arrays.asList((Object[]) value)) {
                DynamicObject row = new DynamicObject(prop.entity);
                row.set("fbasedataid", pk instanceof DynamicObject ? pk : OrmQuery.load(prop.entity, pk, 1));
                rows.add(row);
            }
            return rows;
        } else if (("basedata".equals(prop.type) || "flex".equals(prop.type) && prop.entity != null)
                && !(value instanceof DynamicObject)) {
            return value == null || "".equals(value) ? null : OrmQuery.load(prop.entity, value, 1);
        }
        return value;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return formType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    /** Every field's value (host use). */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        formType.getFields().keySet().forEach(k -> values.put(k, dataEntity.get(k)));
        return values;
    }
}
