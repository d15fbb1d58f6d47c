/* Stand-in for the host platform: a grid of rows, and the state of its selection. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public abstract class AbstractGrid extends Control {

    /** The selected rows and the focused row, numbered from 1. */
    public static class GridState {
        private final int[] selectedRows;
        private final int focusRow;

        public GridState(int[] selectedRows, int focusRow) {
            this.selectedRows = selectedRows;
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    protected AbstractGrid(String key, IFormView view) {
        super(key, view);
    }
}
