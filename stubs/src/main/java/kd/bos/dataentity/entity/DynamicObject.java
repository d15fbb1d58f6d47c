/*
 * Stand-in for the host platform's data object: the values of one row of an entity, a query result or a report
 * list, by property name. A dotted name ("material.number") reads through referenced objects.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final String entityName;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
        this.type = null;
    }

    public DynamicObject(DynamicObjectType type) {
        this.entityName = type.getName();
        this.type = type;
    }

    /** The entity this object belongs to (host use). */
    public String getEntityName() {
        return entityName;
    }

    public DynamicObjectType getDataEntityType() {
        return type != null ? type : EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            // the key of a base data field
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, name.indexOf('.')));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(name.indexOf('.') + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** A number; base data give their key. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equals(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Changes made between beginInit and endInit fire no events; a plain object fires none anyway. */
    public void beginInit() {
    }

    public void endInit() {
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
