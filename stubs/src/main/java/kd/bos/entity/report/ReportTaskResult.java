/* Stand-in for the host platform: the record of a finished report list query, kept in the report cache. */
package kd.bos.entity.report;

public class ReportTaskResult {
}
