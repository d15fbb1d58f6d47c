/* Stand-in for the host platform: the rows of a report list, numbered from 1. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    int getRowCount();

    DynamicObject getRowData(int row);
}
