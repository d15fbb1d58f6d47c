/* Stand-in for the host platform: a report list column that shows one field, with its type and display. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.IColumn;

public class ReportColumn extends AbstractReportColumn implements IColumn {

    private String fieldKey;
    private String fieldType = "text";
    private String displayProp;
    private String refBasedataProp;
    private LocaleString width;
    private boolean hide;
    private DynamicProperty fieldProperty;
    private int scale;
    private boolean zeroShow;
    private boolean freeze;
    private String measureUnitField;

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** text, qty, basedata, combo, flex, date, boolean... */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    /** The property of the list's rows that the column shows. */
    public DynamicProperty getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(DynamicProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    @Override
    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** The field of the row that holds the unit of measure of this quantity. */
    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    @Override
    public boolean isPicture() {
        return false;
    }
}
