/* Stand-in for the host platform: the record of a finished report list query, kept in the report cache. */
package kd.bos.entity.report;

import java.util.List;

public class ReportTaskResult {

    private final String resultId;
    private final List<AbstractReportColumn> reportColumns;

    public ReportTaskResult(String resultId, List<AbstractReportColumn> reportColumns) {
        this.resultId = resultId;
        this.reportColumns = reportColumns;
    }

    /** The id of the cached DataSet that holds the rows. */
    public String getResultId() {
        return resultId;
    }

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }
}
