/* Stand-in for the host platform's ORM: entity queries run through the ORM stand-in (OrmQuery). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new, empty object of an entity or of its entry ("entity.entry"). */
    public DynamicObject newDynamicObject(String entityName) {
        String[] path = entityName.split("\\.");
        kd.bos.entity.EntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(path[0]);
        for (int i = 1; i < path.length; i++) {
            type = type.getEntries().get(path[i]);
        }
        DynamicObject obj = new DynamicObject(type);
        type.getEntries().forEach((key, entry) -> obj.set(key, new kd.bos.dataentity.entity.DynamicObjectCollection(entry)));
        return obj;
    }

    /** Saves a new object with its entries. */
    public Object save(DynamicObject obj) {
        return OrmQuery.saveWithEntries(obj.getDataEntityType().getName(), obj);
    }

    /** Deletes an object with its entries. */
    public void delete(DynamicObject obj) {
        OrmQuery.delete(obj.getDataEntityType().getName(), obj.getPkValue());
    }

    /** A new key for a row of the entity. */
    public long genLongId(String entityName) {
        return kd.bos.id.ID.genLongIds(1)[0];
    }

    /**
     * algoKey is ignored here; on the platform it names the query's DataSet.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new OrmQuery(entityName).queryDataSet(selectFields, filters, orderBys, -1);
    }

    /** New keys for rows of the entity. */
    public long[] genLongIds(kd.bos.entity.EntityType type, int count) {
        return kd.bos.id.ID.genLongIds(count);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return new OrmQuery(entityName).queryDataSet(selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return new OrmQuery(entityName).queryDataSet(selectFields, filters, orderBys, top);
    }
}
