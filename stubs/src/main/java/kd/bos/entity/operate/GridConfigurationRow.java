/* Stand-in for the host platform: one column of a list as the user set it up: key, caption, whether hidden, width. */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {

    private String fieldKey;
    private LocaleString fieldName;
    private boolean hide;
    private int colWidth;
    private boolean freeze;
    private String textAlign;

    public GridConfigurationRow() {
    }

    public GridConfigurationRow(String fieldKey, LocaleString fieldName, boolean hide) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.hide = hide;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public boolean isHide() {
        return hide;
    }
}
