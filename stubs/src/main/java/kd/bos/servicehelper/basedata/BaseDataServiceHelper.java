/*
 * Stand-in for the host platform: base data control by org. Every org here uses all base data, so an org adds no
 * condition (null, which filters leave out).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return null;
    }

    public static QFilter getBaseDataProFilter(String entityName, Long orgId, String property) {
        return null;
    }
}
