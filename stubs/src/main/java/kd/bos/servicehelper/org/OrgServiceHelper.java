/* Stand-in for the host platform's org service: the org view schemes of bos_org_viewschema. */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmQuery;

public class OrgServiceHelper {

    /** The number and name of the org view scheme with that id; empty when there is none. */
    public static Map<String, String> getViewSchemaInfoByBizId(Long viewId) {
        Map<String, String> info = new HashMap<>();
        DynamicObject view = OrmQuery.load("bos_org_viewschema", viewId, 0);
        if (view != null) {
            info.put("number", view.getString("number"));
            info.put("name", view.getString("name"));
        }
        return info;
    }
}
