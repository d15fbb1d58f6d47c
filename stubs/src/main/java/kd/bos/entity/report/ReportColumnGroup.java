/* Stand-in for the host platform: a report list column that groups other columns under one header. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.IColumnGroup;

public class ReportColumnGroup extends AbstractReportColumn implements IColumnGroup {

    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    /** A merged group shows as one column; groups here always show their children. */
    public boolean isMerge() {
        return false;
    }
}
