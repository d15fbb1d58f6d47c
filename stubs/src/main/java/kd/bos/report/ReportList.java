/*
 * Stand-in for the host platform: a report list. It holds the rows of its last query and the columns shown, fires
 * hyperlink clicks, and exports its rows to an .xlsx file with Apache POI. A column of the metadata is a key, typed
 * by the form's field of that key, or an object with its key, type (text, qty, combo, basedata, flex, group...),
 * entity, caption and children; base data and flex cells hold their objects and quantity cells 0 for none, as the
 * platform's report model does. A list marked manual is left out of a search: its report runs it by submitTask.
 */
package kd.bos.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.OrmQuery;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.flex.FlexColumnSplitService;
import kd.bos.report.proxy.ReportListProxy;

public class ReportList extends AbstractGrid {

    private final JsonNode meta;
    private final Map<String, ObjectNode> specs = new LinkedHashMap<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private int[] selectedRows = {};
    private int focusRow;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final Set<String> sortable = new HashSet<>();
    private final Set<String> filterable = new HashSet<>();
    private boolean hasSettingRow = true;

    public ReportList(String key, IFormView view, JsonNode meta) {
        super(key, view);
        this.meta = meta;
        EntityType form = EntityMetadataCache.getDataEntityType(view.getFormShowParameter().getFormId());
        addSpecs(meta.path("columns"), form);
        columns = getDesignColumns();
    }

    private void addSpecs(JsonNode columns, EntityType form) {
        for (JsonNode column : columns) {
            ObjectNode spec = new ObjectMapper().createObjectNode();
            if (column.isTextual()) {
                spec.put("key", column.asText());
                EntityType.Prop field = form.getFields().get(column.asText());
                if (field != null && field.node.isObject()) {
                    spec.setAll((ObjectNode) field.node);
                } else if (field != null) {
                    spec.put("type", field.type);
                }
            } else {
                spec.setAll((ObjectNode) column);
            }
            specs.put(spec.get("key").asText(), spec);
            addSpecs(spec.path("children"), form);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The rows selected and the row in focus. */
    public GridState getEntryState() {
        return new GridState(selectedRows, focusRow);
    }

    public void clearEntryState() {
        selectedRows = new int[0];
        focusRow = 0;
    }

    /** Selects one row, which takes the focus. */
    public void selectRows(int row) {
        selectedRows = new int[] {row};
        focusRow = row;
    }

    /** Selects rows, numbered from 1; the focus goes to the given row. */
    public void selectRows(int[] rows, int focusRow) {
        selectedRows = rows.clone();
        this.focusRow = focusRow;
    }

    /** The user selects rows, numbered from 1; the last takes the focus (host use). */
    public void select(int[] rows) {
        selectedRows = rows.clone();
        focusRow = rows.length == 0 ? 0 : rows[rows.length - 1];
    }

    /** The user clicks a cell: its row takes the focus and joins the selection (host use). */
    public void cellClick(String field, int row) {
        focusRow = row;
        if (Arrays.stream(selectedRows).noneMatch(r -> r == row)) {
            selectedRows = Arrays.copyOf(selectedRows, selectedRows.length + 1);
            selectedRows[selectedRows.length - 1] = row;
        }
        CellClickEvent event = new CellClickEvent(this, field, row);
        cellListeners.forEach(l -> l.cellClick(event));
    }

    /** Shows no rows until the next query. */
    public void initEmptyGrid() {
        rows.clear();
        clearEntryState();
        ((ReportView) view).show(key + ": emptied");
    }

    /** Runs the list's last query again. */
    public void refresh() {
        ((ReportView) view).refresh(this);
    }

    public ReportListModel getReportModel() {
        return new ReportListModel(view.getPageId(), rows, columns);
    }

    public String getReportPluginClassName() {
        return getQueryPlugin();
    }

    /** The list reads no separate data source here. */
    public String getDataSource() {
        return null;
    }

    public String getDataSourceId() {
        return null;
    }

    /** Runs the list's query task now, with the report's query parameter, and shows its rows. */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        ((ReportView) view).runTask(this, queryParam, selectedObj);
    }

    /** Whether the list shows its column settings row; it changes nothing that a query returns. */
    public void setHasSettingRow(boolean hasSettingRow) {
        this.hasSettingRow = hasSettingRow;
    }

    /** Whether a search leaves the list out, as one that its report queries by submitTask (host use). */
    public boolean isManual() {
        return meta.path("manual").asBoolean();
    }

    /** Whether the list's design lets the user sort and filter every column from its header (host use). */
    public boolean isSortAndFilter() {
        return meta.path("sortandfilter").asBoolean();
    }

    public ReportListProxy getReportListProxy() {
        return new ReportListProxy(view.getFormShowParameter().getFormId(), key);
    }

    /** Columns merged under another key; none here. */
    public Map<String, Object> getMergeMap() {
        return new HashMap<>();
    }

    /** The flex columns of the list, read against the type of its rows. */
    public FlexColumnSplitService getFlexColumnSplitService() {
        return new FlexColumnSplitService(rowType());
    }

    /** The type of the list's rows: a property per column. */
    private MainEntityType rowType() {
        ObjectNode type = new ObjectMapper().createObjectNode();
        ObjectNode fields = type.putObject("fields");
        specs.forEach((k, spec) -> {
            if (!"group".equals(spec.path("type").asText())) {
                fields.set(k, spec);
            }
        });
        return new MainEntityType(key, type);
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

    /** The caption of a column (host use). */
    public String getCaption(String columnKey) {
        ObjectNode spec = specs.get(columnKey);
        return spec == null ? columnKey : spec.path("caption").asText(columnKey);
    }

    /** The columns as the form designs them (host use). */
    public List<AbstractReportColumn> getDesignColumns() {
        return designColumns(meta.path("columns"));
    }

    private List<AbstractReportColumn> designColumns(JsonNode columns) {
        List<AbstractReportColumn> design = new ArrayList<>();
        for (JsonNode column : columns) {
            ObjectNode spec = specs.get(column.isTextual() ? column.asText() : column.get("key").asText());
            String type = spec.path("type").asText("text");
            AbstractReportColumn reportColumn;
            if ("group".equals(type)) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(spec.get("key").asText());
                group.getChildren().addAll(designColumns(spec.path("children")));
                reportColumn = group;
            } else {
                ReportColumn leaf = "qty".equals(type) ? new DecimalReportColumn()
                        : "combo".equals(type) ? new ComboReportColumn() : new ReportColumn();
                if (leaf instanceof ComboReportColumn) {
                    spec.path("items").fields().forEachRemaining(i -> ((ComboReportColumn) leaf).getComboItems()
                            .add(new ValueMapItem(i.getKey(), new LocaleString(i.getValue().asText()))));
                } else if (!"qty".equals(type)) {
                    leaf.setFieldType(type);
                }
                leaf.setFieldKey(spec.get("key").asText());
                leaf.setFieldProperty(rowType().getProperty(spec.get("key").asText()));
                leaf.setDisplayProp(spec.path("display").asText("number"));
                leaf.setHide(spec.path("hide").asBoolean());
                reportColumn = leaf;
            }
            reportColumn.setCaption(new LocaleString(getCaption(spec.get("key").asText())));
            design.add(reportColumn);
        }
        return design;
    }

    /** Shows a query's rows with the columns that the query plug-in kept (host use). */
    public void setData(List<AbstractReportColumn> columns, DataSet data) {
        this.columns = columns;
        clearEntryState();
        rows.clear();
        rows.addAll(new DynamicObjectCollection(rowType(), data));
        if (columns.isEmpty()) {
            for (String name : data.getRowMeta().getFieldNames()) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(name);
                this.columns.add(column);
            }
        }
        List<ReportColumn> leaves = new ArrayList<>();
        leaves(columns, leaves);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            row.set("fseq", i + 1);
            for (ReportColumn column : leaves) {
                String entity = specs.containsKey(column.getFieldKey())
                        ? specs.get(column.getFieldKey()).path("entity").asText(null) : null;
                Object value = row.get(column.getFieldKey());
                if (entity != null && value != null && !(value instanceof DynamicObject)) {
                    row.set(column.getFieldKey(), OrmQuery.load(entity, value, 1));
                } else if ("qty".equals(column.getFieldType()) && value == null) {
                    row.set(column.getFieldKey(), BigDecimal.ZERO);
                }
            }
        }
    }

    private static void leaves(List<AbstractReportColumn> columns, List<ReportColumn> leaves) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) column).getChildren(), leaves);
            } else if (column instanceof ReportColumn) {
                leaves.add((ReportColumn) column);
            }
        }
    }

    /** The keys of the columns shown, those of grouped columns in their place. */
    public List<String> getColumnKeys() {
        List<ReportColumn> leaves = new ArrayList<>();
        leaves(columns, leaves);
        List<String> keys = new ArrayList<>();
        leaves.stream().filter(c -> !c.isHide()).forEach(c -> keys.add(c.getFieldKey()));
        return keys;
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
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, field, getRowData(row), row);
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
