/* Stand-in for the host platform: how a column's cells are shown. */
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
