/* Stand-in for the host platform: a report list column of a combo field, with its items. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboReportColumn() {
        setFieldType("combofield");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
