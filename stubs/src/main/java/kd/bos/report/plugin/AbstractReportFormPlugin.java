/* Stand-in for the host platform: the base of a report form plug-in, with the report's query events. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void resetColumns(List<AbstractReportColumn> columns) {
    }
}
