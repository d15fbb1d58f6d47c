/* Stand-in for the host platform: the orgs a user may work in for an app and entity; every org here. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    public boolean hasAllOrgPerm() {
        return true;
    }

    /** The permitted orgs when not all are; none are listed, as all are permitted. */
    public List<Long> getHasPermOrgs() {
        return new ArrayList<>();
    }
}
