/* Stand-in for the host platform: which plug-in hears that a form it opened has closed, and for what action. */
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plug-in that hears it (host use). */
    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
