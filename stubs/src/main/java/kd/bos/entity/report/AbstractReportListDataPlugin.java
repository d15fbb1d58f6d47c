/* Stand-in for the host platform: the query plug-in of a report list; the host runs query and then getColumns. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
