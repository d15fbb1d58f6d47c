/* Stand-in for the host platform: names the answer of a message box for the plug-in that showed it. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
