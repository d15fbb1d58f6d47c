/* Stand-in for the host platform's ORM: entity queries run through the ORM stand-in (OrmQuery). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new key for a row of the entity. */
    public long genLongId(String entityName) {
        return kd.bos.id.ID.genLongIds(1)[0];
    }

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
