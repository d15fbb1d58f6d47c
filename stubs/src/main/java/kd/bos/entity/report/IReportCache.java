/* Stand-in for the host platform: per report page, the query progress and the result of each list. */
package kd.bos.entity.report;

public interface IReportCache {

    void setProgress(String pageId, int progress);

    int getProgress(String pageId);

    ReportTaskResult getReportTaskResult(String pageId, String listKey);

    void setReportTaskResult(String pageId, String listKey, ReportTaskResult result);

    /** What a list's query task runs with, kept until the report closes. */
    void setReportTaskParam(String pageId, String listKey, ReportTaskParam param);

    ReportTaskParam getReportTaskParam(String pageId, String listKey);

    /** The query parameter of the report's last search; a page that has not searched has an empty one. */
    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam param);

    /** Forgets a list's task and its result. */
    void clear(String pageId, String listKey);
}
