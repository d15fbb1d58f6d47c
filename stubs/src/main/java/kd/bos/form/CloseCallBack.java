/* Stand-in for the host platform: which plug-in hears that a form it opened has closed, and for what action. */
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
}
