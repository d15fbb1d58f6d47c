/* Stand-in for the host platform: one column of a list as the user set it up: its key, caption and whether hidden. */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {

    private final String fieldKey;
    private final LocaleString fieldName;
    private final boolean hide;

    public GridConfigurationRow(String fieldKey, LocaleString fieldName, boolean hide) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.hide = hide;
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
