/* Stand-in for the host platform: per report page, the query progress and the result of each list. */
package kd.bos.entity.report;

public interface IReportCache {

    void setProgress(String pageId, int progress);

    int getProgress(String pageId);

    ReportTaskResult getReportTaskResult(String pageId, String listKey);

    void setReportTaskResult(String pageId, String listKey, ReportTaskResult result);
}
