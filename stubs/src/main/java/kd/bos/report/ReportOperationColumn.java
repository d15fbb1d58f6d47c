/* Stand-in for the host platform: a column of buttons in a report list; exports skip it. */
package kd.bos.report;

import kd.bos.entity.report.AbstractReportColumn;

public class ReportOperationColumn extends AbstractReportColumn {
}
