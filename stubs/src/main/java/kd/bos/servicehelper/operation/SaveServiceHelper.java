/* Stand-in for the host platform's save service: writes new bills with their entries into the database. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmQuery;

public class SaveServiceHelper {

    /** Writes the header fields of loaded objects back under their keys. */
    public static Object[] update(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(o -> OrmQuery.save(o.getDataEntityType().getName(), o));
        return dataEntities;
    }

    /** Saves each new object with its entries under new keys; returns the objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(o -> OrmQuery.saveWithEntries(o.getDataEntityType().getName(), o));
        return dataEntities;
    }
}
