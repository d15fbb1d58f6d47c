/*
 * Stand-in for the host platform: a report list. It holds the rows of its last query and the columns shown, fires
 * hyperlink clicks, and exports its rows to an .xlsx file with Apache POI.
 */
package kd.bos.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Host;
import kd.bos.report.events.SortAndFilterEvent;

public class ReportList extends Control {

    private final JsonNode meta;
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final Set<String> sortable = new HashSet<>();
    private final Set<String> filterable = new HashSet<>();

    public ReportList(String key, IFormView view, JsonNode meta) {
        super(key, view);
        this.meta = meta;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** Writes the rows on show to an .xlsx temp file and returns its URL. */
    public String exportExcel() {
        List<String> keys = getColumnKeys();
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(key);
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
            for (int i = 0; i < keys.size(); i++) {
                header.createCell(i).setCellValue(keys.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                for (int i = 0; i < keys.size(); i++) {
                    Object value = rows.get(r).get(keys.get(i));
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else {
                        row.createCell(i).setCellValue(Host.text(value));
                    }
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    view.getFormShowParameter().getFormId() + "_" + key + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query plug-in class that fills this list (host use). */
    public String getQueryPlugin() {
        return meta.path("query").asText();
    }

    /** The list whose selected row this list details, or null (host use). */
    public String getLeftList() {
        return meta.path("left").asText(null);
    }

    /** The columns as the form designs them (host use). */
    public List<AbstractReportColumn> getDesignColumns() {
        List<AbstractReportColumn> design = new ArrayList<>();
        for (JsonNode column : meta.path("columns")) {
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldKey(column.asText());
            design.add(reportColumn);
        }
        return design;
    }

    /** Shows a query's rows with the columns that the query plug-in kept (host use). */
    public void setData(List<AbstractReportColumn> columns, DataSet data) {
        this.columns = columns;
        rows.clear();
        rows.addAll(new DynamicObjectCollection(key, data));
        if (columns.isEmpty()) {
            for (String name : data.getRowMeta().getFieldNames()) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(name);
                this.columns.add(column);
            }
        }
    }

    public List<String> getColumnKeys() {
        return columns.stream().filter(c -> c instanceof ReportColumn).map(c -> ((ReportColumn) c).getFieldKey())
                .collect(Collectors.toList());
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Row data, numbered from 1 (host use). */
    public DynamicObject getRowData(int row) {
        return rows.get(row - 1);
    }

    /** The user clicks the hyperlink of a cell (host use). */
    public void hyperLinkClick(String field, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, field, getRowData(row));
        hyperListeners.forEach(l -> l.hyperLinkClick(event));
    }

    /** Keeps which columns the plug-ins let the user sort and filter (host use). */
    public void setSortAndFilter(List<SortAndFilterEvent> events) {
        sortable.clear();
        filterable.clear();
        for (SortAndFilterEvent event : events) {
            if (event.isSort()) {
                sortable.add(event.getColumnName());
            }
            if (event.isFilter()) {
                filterable.add(event.getColumnName());
            }
        }
    }

    public boolean canSort(String column) {
        return sortable.contains(column);
    }

    public boolean canFilter(String column) {
        return filterable.contains(column);
    }
}
