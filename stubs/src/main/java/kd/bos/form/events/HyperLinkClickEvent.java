/* Stand-in for the host platform: a click on a list cell's hyperlink: the field and the row's data. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final DynamicObject rowData;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, DynamicObject rowData, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowData = rowData;
        this.rowIndex = rowIndex;
    }

    /** The row, numbered from 1. */
    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
