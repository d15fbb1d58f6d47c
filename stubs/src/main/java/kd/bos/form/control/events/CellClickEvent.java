/* Stand-in for the host platform: a click on a cell of a list: the field and the row, numbered from 1. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldKey;
    private final int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}
