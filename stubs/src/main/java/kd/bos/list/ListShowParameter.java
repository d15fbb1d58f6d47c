/* Stand-in for the host platform: a list form that opens (such as an F7 list), with its filters and buttons. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showUsed = true;
    private boolean showApproved = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setCustomParam(String key, Object value) {
        getCustomParams().put(key, value);
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }
}
