/* Stand-in for the host platform's business data service: new objects of an entity. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    /** A new, empty object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
