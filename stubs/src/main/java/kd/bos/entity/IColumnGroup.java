/* Stand-in for the host platform: a column that groups other columns under one header. */
package kd.bos.entity;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public interface IColumnGroup {

    List<AbstractReportColumn> getChildren();
}
