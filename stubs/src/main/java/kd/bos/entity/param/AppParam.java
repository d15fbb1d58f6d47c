/* Stand-in for the host platform: names the parameters of an app for an org. */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
