/* Stand-in for the host platform's save service: writes new bills with their entries into the database. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmQuery;

public class SaveServiceHelper {

    /** Saves each new object with its entries under new keys; returns the objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(o -> OrmQuery.saveWithEntries(o.getDataEntityType().getName(), o));
        return dataEntities;
    }
}
