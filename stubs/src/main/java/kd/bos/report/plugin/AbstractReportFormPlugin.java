/* Stand-in for the host platform: the base of a report form plug-in, with the report's query and filter events. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The report's query parameter of its last search. */
    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    public void initialize() {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void resetColumns(List<AbstractReportColumn> columns) {
    }

    protected void filterContainerInit(FilterContainerInitEvent e, ReportQueryParam queryParam) {
    }

    /** The host sets up a filter container (host use). */
    public void fireFilterContainerInit(FilterContainerInitEvent e, ReportQueryParam queryParam) {
        filterContainerInit(e, queryParam);
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
