/* Stand-in for the host platform's collection helpers. */
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
