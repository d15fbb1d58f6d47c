/* Stand-in for the host platform: what an export reads of a report list: its columns, formats and user setup. */
package kd.bos.report.proxy;

import java.util.List;

import kd.bos.entity.format.FormatObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.userconfig.GridConfigDAO;

public class ReportListProxy {

    private final String formId;
    private final String listKey;

    public ReportListProxy(String formId, String listKey) {
        this.formId = formId;
        this.listKey = listKey;
    }

    public FormatObject getFormat() {
        return new FormatObject();
    }

    public List<GridConfigurationRow> getUserGridConfigRows() {
        return new GridConfigDAO().getGridConfig(formId, listKey);
    }

    public List<AbstractReportColumn> getColumnList(ReportListModel model) {
        return model.getColumns();
    }
}
