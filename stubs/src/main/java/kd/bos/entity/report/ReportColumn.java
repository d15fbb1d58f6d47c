/* Stand-in for the host platform: a report list column that shows one field. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
