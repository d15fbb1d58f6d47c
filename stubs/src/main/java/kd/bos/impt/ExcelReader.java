/* Stand-in for the host platform: reads the first sheet of an .xlsx with Apache POI and hands each row on. */
package kd.bos.impt;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    /** Each row that has cells, with the text of each cell as the sheet shows it. */
    public void read(InputStream in, SheetHandler handler) throws Exception {
        try (Workbook book = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            for (Row row : book.getSheetAt(0)) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    data.put(cell.getColumnIndex(), formatter.formatCellValue(cell));
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }
}
