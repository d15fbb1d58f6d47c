/* Stand-in for the host platform: the record of a finished report list query, kept in the report cache. */
package kd.bos.entity.report;

public class ReportTaskResult {

    private final int rowCount;

    public ReportTaskResult(int rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public String toString() {
        return rowCount + " rows";
    }
}
