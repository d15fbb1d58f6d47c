/* Stand-in for the host platform's query service: runs an entity query through the ORM stand-in. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return new OrmQuery(entityName).queryDataSet(selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return new DynamicObjectCollection(entityName,
                queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBys, top));
    }

    /** Whether any row of the entity matches the filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }

    /** The first row of the query, null when there is none. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
