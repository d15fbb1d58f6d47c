/* Stand-in for the host platform: a report list column of quantities; with a summary the list shows its total. */
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    private String measureUnitField;
    private boolean zeroShow;
    private int summary;
    private ColumnStyle style;

    public DecimalReportColumn() {
        setFieldType("qty");
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
