/* Stand-in for the host platform: receives the rows of a sheet that ExcelReader reads. */
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    /** One row of the sheet: its number from 0 and its cells' texts by column from 0. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }

    public abstract void handleRow(ParsedRow parsedRow);
}
