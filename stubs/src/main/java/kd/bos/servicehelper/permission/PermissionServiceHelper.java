/* Stand-in for the host platform's permission service: every org is permitted, as no check is added here. */
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult();
    }
}
