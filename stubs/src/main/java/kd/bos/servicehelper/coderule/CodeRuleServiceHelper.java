/* Stand-in for the host platform's code rules: a new number of the entity, its prefix and a running count. */
package kd.bos.servicehelper.coderule;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final AtomicLong NEXT = new AtomicLong();

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return entityName.toUpperCase() + "-" + NEXT.incrementAndGet();
    }
}
