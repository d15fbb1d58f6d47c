/* Stand-in for the host platform: fires events on the plug-ins of an opened form. */
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }
}
