/* Stand-in for the host platform: what a report list's query task runs with: its plug-in, data source and query. */
package kd.bos.entity.report;

public class ReportTaskParam {

    private String pluginClassName;
    private String dataSource;
    private String queryDataSource;
    private Object otherParam;

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setQueryDataSource(String queryDataSource) {
        this.queryDataSource = queryDataSource;
    }

    public void setOtherParam(Object otherParam) {
        this.otherParam = otherParam;
    }
}
