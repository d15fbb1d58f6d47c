/* Stand-in for the host platform's delete service: deletes the bills that the filters match, with their entries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    /** The number of bills deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", filters)) {
            OrmQuery.delete(entityName, row.getPkValue());
            count++;
        }
        return count;
    }
}
