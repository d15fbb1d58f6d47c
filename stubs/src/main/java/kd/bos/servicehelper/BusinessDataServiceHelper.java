/* Stand-in for the host platform's business data service: new and loaded objects of an entity. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new, empty object of the entity, with an empty collection for each of its entries. */
    public static DynamicObject newDynamicObject(String entityName) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject obj = new DynamicObject(type);
        type.getEntries().forEach((key, entry) -> obj.set(key, new DynamicObjectCollection(entry)));
        return obj;
    }

    /** The objects of the entity that the filters match, each loaded as by its key. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // This stub ignores selectProperties and loads every property, while the platform's helper
        // loads only the properties named.
        return QueryServiceHelper.query(entityName, "id", filters).stream()
                .map(o -> OrmQuery.load(entityName, o.getPkValue(), 1)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /** The first top objects that the filters match in that order, each loaded as by its key. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return QueryServiceHelper.query(entityName, "id", filters, orderBy, top).stream()
                .map(o -> OrmQuery.load(entityName, o.getPkValue(), 1)).toArray(DynamicObject[]::new);
    }

    /** The object of the entity with that key, its base data loaded one level deep; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return OrmQuery.load(entityName, pk, 1);
    }

    /** The object of the entity with that key, its base data loaded two levels deep; null when there is none. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return OrmQuery.load(entityName, pk, 2);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmQuery.load(entityName, pk, 1);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return OrmQuery.load(entityName, pk, 2);
    }

    /** The first object of the entity that the filters match, loaded as by its key; null when none does. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject first = QueryServiceHelper.queryOne(entityName, "id", filters);
        return first == null ? null : OrmQuery.load(entityName, first.getPkValue(), 1);
    }
}
