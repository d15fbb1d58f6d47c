/* Stand-in for the host platform: fires report events on the plug-ins of an opened report. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

public class ReportViewPluginProxy extends FormViewPluginProxy {

    public ReportViewPluginProxy(List<AbstractFormPlugin> plugins) {
        super(plugins);
    }

    /** Lets the report plug-ins change the columns of an export. */
    public void fireResetColumns(List<AbstractReportColumn> columns) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).resetColumns(columns);
            }
        }
    }
}
