/* Stand-in for the host platform: who is signed in and in which org; the runner's user and org commands set them. */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmQuery;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The org the user works in. */
    public long getOrgId() {
        return orgId;
    }

    /** The user works in an org of bos_org (host use). */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** Signs in a user of bos_user (host use). */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The name of the signed-in user, its id when bos_user has no such row. */
    public String getUserName() {
        DynamicObject user = OrmQuery.load("bos_user", currUserId, 0);
        return user == null ? String.valueOf(currUserId) : user.getString("name");
    }
}
