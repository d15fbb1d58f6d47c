/* Stand-in for the host platform: a list form that opens (such as an F7 list), with its filters and buttons. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showUsed = true;
    private boolean showApproved = true;
    private long useOrgId;
    private boolean isolationOrg = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** The org whose data the list shows; 0 for every org. */
    public void setUseOrgId(long useOrgId) {
        // Stored only; unlike the platform, nothing here filters rows by it.
        this.useOrgId = useOrgId;
    }

    /** Whether the list shows only the data of the using org. */
    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }
}
