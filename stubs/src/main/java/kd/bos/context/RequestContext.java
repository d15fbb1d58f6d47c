/* Stand-in for the host platform: who is signed in; the runner's user command sets it. */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmQuery;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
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
