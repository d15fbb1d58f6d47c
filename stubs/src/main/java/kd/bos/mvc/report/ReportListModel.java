/* Stand-in for the host platform: the model of a report list: its rows, numbered from 1, and its columns. */
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;

public class ReportListModel implements IReportListModel {

    private final String pageId;
    private final List<DynamicObject> rows;
    private final List<AbstractReportColumn> columns;

    public ReportListModel(String pageId, List<DynamicObject> rows, List<AbstractReportColumn> columns) {
        this.pageId = pageId;
        this.rows = rows;
        this.columns = columns;
    }

    /** The page of the report that shows the list. */
    public String getPageId() {
        return pageId;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public DynamicObject getRowData(int row) {
        return rows.get(row - 1);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
