/*
 * Base class for report tests that drive a Host through script lines and read its screen and list
 * controls. A subclass calls start with a data file under examples first, because every other
 * helper goes through the host field that start sets. run executes commands and fails the test if
 * any screen line starts with "error:". xlsx writes import workbooks, and lastDownload reads back
 * the newest downloaded workbook.
 */
package kd.mmc.mrp.report;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.host.Host;
import kd.bos.report.ReportList;

/**
 * Drives the host as the runner does, on a data file of examples/, and reads what it shows.
 */
public abstract class ReportScriptTest {

    protected Host host;

    protected void start(String dataFile) {
        // Each start replaces the host, so state held by an earlier host is not reused.
        host = new Host(null, Paths.get("examples"));
        run("load " + dataFile);
    }

    /** Runs script lines; none may show an error. */
    protected void run(String... lines) {
        for (String line : lines) {
            host.exec(line);
        }
        // The check scans the whole screen after all lines have run, and the failure message is
        // the screen joined by newlines; tests that expect an error line call host.exec directly
        // instead.
        assertFalse(host.getScreen().stream().anyMatch(s -> s.startsWith("error:")), String.join("\n", host.getScreen()));
    }

    protected boolean shown(String line) {
        return host.getScreen().contains(line);
    }

    protected List<String> column(String list, String field) {
        ReportList reportList = host.current().getControl(list);
        return reportList.getRows().stream().map(r -> Host.text(r.get(field))).collect(Collectors.toList());
    }

    /** An .xlsx in the folder whose rows from the third on are the lines, cells split at |. */
    protected static String xlsx(java.nio.file.Path dir, String... lines) throws Exception {
        java.nio.file.Path file = dir.resolve("import" + System.nanoTime() + ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            book.createSheet();
            for (int i = 0; i < lines.length; i++) {
                Row row = book.getSheetAt(0).createRow(i + 2);
                // The -1 limit keeps trailing empty parts, so "a||c" splits into three and c stays
                // in the third column; empty parts get no cell at all.
                String[] cells = lines[i].split("\\|", -1);
                for (int j = 0; j < cells.length; j++) {
                    if (!cells[j].isEmpty()) {
                        row.createCell(j).setCellValue(cells[j]);
                    }
                }
            }
            book.write(out);
        }
        return file.toString();
    }

    /** The cells of the last downloaded workbook, row by row, as they read. */
    protected List<List<String>> lastDownload() throws Exception {
        // The last screen line starting with "download " wins, and get throws if nothing was
        // downloaded.
        String line = host.getScreen().stream().filter(s -> s.startsWith("download ")).reduce((a, b) -> b).get();
        // Index 9 skips the "download " prefix, and a trailing " (granted ...)" note is cut off
        // when present.
        String file = line.substring(9, line.contains(" (granted") ? line.indexOf(" (granted") : line.length());
        List<List<String>> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(new File(file))) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // Iterating a row yields only cells that exist, so a missing cell shifts the later
                // values left in the list.
                for (Cell cell : row) {
                    cells.add(new DataFormatter().formatCellValue(cell));
                }
                rows.add(cells);
            }
            // One extra list holding merged ranges such as "A1:P1" is appended after the sheet
            // rows, so callers find it at index rows.size() - 1.
            rows.add(sheet.getMergedRegions().stream().map(m -> m.formatAsString()).collect(Collectors.toList()));
        }
        return rows;
    }
}
