/*
 * Writes a report list into a streaming POI sheet: a title row, an optional filter-condition row,
 * a multi-level header, one row per report row, and a closing total row. export drives the flow.
 * getExportColumn orders the columns by the user grid configuration and records hide flags. On the
 * first pass (loopTimes 0), createSearchCondition sets filterRows, then createHeadColumn builds
 * the header grid from field keys, and mergeTableHead and renameTableHeadCells turn it into merged
 * captions. createBodyColumn then fills rows through setRowData and setCellValueAndStyle,
 * totalling quantities for setSumData. The fields filterRows, headRows, colIndex, userHideFlags,
 * reportcolumns and keyCaptionMap carry state between these steps, so their call order matters.
 */
package kd.mmc.mrp.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IColumn;
import kd.bos.entity.IColumnGroup;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.flex.FlexColumnSplitService;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.report.proxy.ReportListProxy;
import kd.mmc.mrp.report.plananalysis.MRPMergeExcelCell;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 列表导出
 */
public class SummaryListExporter {
    /**
     * Passed to getAlignment, where "DEFAULT" matches no HorizontalAlignment constant, so every
     * text cell falls back to GENERAL alignment.
     */
    private static final String CELLSTYLE_ALIGN_DEFAULT = "default";
    /**
     * Condition text longer than this many characters is cut to this length and gets "..."
     * appended before it is written into the condition row.
     */
    private static final int MAX_SEARCH_CONDITION_LENGTH = 10000;
    // 过滤栏行数
    private int filterRows = 0;
    /**
     * One sheet row per header level; the level i row sits at sheet index i + filterRows, and the
     * list size is the header depth used when merging, renaming and placing the body.
     */
    private List<SXSSFRow> headRows = new ArrayList<>();
    /**
     * Next free leaf position while the header is built; once createHeadColumn finishes it equals
     * the number of header columns, which sets the width of the grid that is merged and renamed.
     */
    private int colIndex = 0;
    /**
     * Zero marks the first export into a sheet, which writes the title, condition and header and
     * starts the body under them; any other value only appends body rows after the sheet's last
     * row.
     */
    private int loopTimes;
    /**
     * Cache of text styles keyed "TEXT_" plus the alignment name, so each alignment creates one
     * workbook style instead of one per cell.
     */
    private Map<String,CellStyle> textStyles = new HashMap<>();
    /**
     * Filled from the user grid configuration in getExportColumn; a true value drops the column
     * from the header, the body rows and the total row.
     */
    private Map<String,Boolean> userHideFlags = new HashMap<>();
    //保存导出的列字段
    private Map<String,AbstractReportColumn> reportcolumns = new HashMap<String,AbstractReportColumn>(16);
    // key为字段ID，value为列名称
    private Map<String,String> keyCaptionMap = new HashMap<>();


    /**
     * 获取导出次数，用来判断是否为第一次导出
     */
    public int getLoopTimes() {
        return loopTimes;
    }

    /**
     * 设置导出次数
     */
    public void setLoopTimes(int loopTimes) {
        this.loopTimes = loopTimes;
    }

    /**
     * 判断列是否有效
     */
    private boolean isValidColumn(AbstractReportColumn col) {
        // A leaf ReportColumn is rejected when it is hidden, is a picture, or is flagged hidden by
        // the user; a group is rejected only by the user flag; any other column type is always
        // accepted.
        boolean validColumn = true;
        if(col instanceof ReportColumn) {
            ReportColumn rc = (ReportColumn)col;
            if(rc.isHide() || rc.isPicture() || Boolean.TRUE.equals(userHideFlags.get(rc.getFieldKey()))) {
                validColumn = false;
            }
        }
        else if(col instanceof ReportColumnGroup) {
            ReportColumnGroup group = (ReportColumnGroup)col;
            // A group or a leaf column is dropped when the user configuration marks its key as
            // hidden, as the rows skip it when they are written.
            if(userHideFlags.containsKey(group.getFieldKey()) && userHideFlags.get(group.getFieldKey())) {
                validColumn = false;
            }
        }
        return validColumn;
    }

    /**
     * 过滤掉隐藏和图片的列
     */
    private void addReportColumn(List<AbstractReportColumn> columns,List<AbstractReportColumn> cols) {
        // Flattens groups depth-first into leaf columns; a rejected group drops all of its
        // children. The result is only used to size the title and condition rows.
        for (AbstractReportColumn col : columns) {
            if (!isValidColumn(col)) {
                continue;
            }
            if (isColumnGroup(col)) {
                List<AbstractReportColumn> children = ((IColumnGroup)col).getChildren();
                addReportColumn(children,cols);
            } else {
                cols.add(col);
            }
        }
    }

    /**
     * 创建标题行样式
     */
    private static CellStyle createTitleCellStyle(SXSSFWorkbook wb) {
        // Bold, centered, wrapped text on white with thin borders; a new style is created on every
        // call.
        CellStyle cellStyle = wb.createCellStyle();
        setCommonStyle(cellStyle);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setWrapText(true);
        Font font = wb.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * 创建条件栏
     */
    private void createSearchCondition(SXSSFWorkbook wb, SXSSFSheet sheet, List<AbstractReportColumn> columns, IPageCache iPageCache, ReportList list) {
        // The flattened leaf count decides how many cells the title and condition rows span.
        List<AbstractReportColumn> cols = new ArrayList<>();
        addReportColumn(columns,cols);
        String caption = list.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
        // The title always occupies sheet row 0, so the header can only start at row 1 or row 2.
        SXSSFRow row = sheet.createRow(0);
        row.setHeightInPoints(30);
        SXSSFCell cell = null;
        // Every cell in the span gets the caption and style so the merged region keeps its borders
        // across all columns.
        for (int colNo = 0; colNo < cols.size(); colNo++) {
            cell = row.createCell(colNo);
            cell.setCellValue(caption);
            cell.setCellStyle(createTitleCellStyle(wb));
        }
        // With a single column there is no range to merge, so the merge is skipped.
        if (cols.size() > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, cols.size() - 1));
        }
        // 获取过滤条件，并显示出来
        String searchCondition = getSearchCondition(iPageCache);
        // A blank or missing condition leaves out row 1 entirely, and the header moves up one row.
        if(!StringUtils.isBlank(searchCondition)){
            SXSSFRow conditionRow = sheet.createRow(1);
            SXSSFCell conditionCell = null;
            for (int colNo = 0; colNo < cols.size(); colNo++) {
                conditionCell = conditionRow.createCell(colNo);
                // The text is looked up again for each cell; with 12000 characters every cell gets
                // the first 10000 characters plus "...".
                conditionCell.setCellValue(getSearchConditionByLength(iPageCache,searchCondition));
                conditionCell.setCellStyle(createConditionCellStyle(wb));
            }
            if (cols.size() > 1) {
                sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, cols.size() - 1));
            }
            // The header is placed after the title and condition rows; every later header, merge
            // and body position is offset by this value.
            filterRows = 2;
        }else {
            // Only the title row precedes the header.
            filterRows = 1;
        }
    }

    /**
     * 创建过滤条件栏样式
     */
    private static CellStyle createConditionCellStyle(SXSSFWorkbook wb) {
        // Wrapped blue text on white with thin borders, used for the filter condition row.
        CellStyle cellStyle = wb.createCellStyle();
        setCommonStyle(cellStyle);
        cellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setWrapText(true);
        Font font = wb.createFont();
        font.setColor(IndexedColors.BLUE.index);
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * 读取条件栏信息
     */
    public String getSearchCondition(IPageCache iPageCache) {
        // Reads the condition text that the report stored in the page cache under
        // "searchCondition".
        return iPageCache.get("searchCondition");
    }

    /**
     * 根据长度读取条件栏信息
     */
    private String getSearchConditionByLength(IPageCache iPageCache,String searchCondition){
        // The length test uses the argument, but the text is read again from the cache, so both
        // must be the same string; for example, 10001 characters give 10000 characters plus "...".
        if(searchCondition.length() > MAX_SEARCH_CONDITION_LENGTH){
            String condition = getSearchCondition(iPageCache).substring(0, MAX_SEARCH_CONDITION_LENGTH);
            return condition + "...";
        }else{
            return getSearchCondition(iPageCache);
        }
    }

    /**
     * 获取要导出的列
     */
    private void getExportColumn(List<AbstractReportColumn> exportColumns, List<AbstractReportColumn> columns, ReportList reportList, ReportListProxy reportListProxy) {
        // The user display format is pushed down to every leaf column, including those nested in
        // groups, before any cell is written.
        FormatObject format = reportListProxy.getFormat();
        // 当前报表包含的列
        List<AbstractReportColumn> originColumns = new ArrayList<>();
        // Keyed by field key so that user grid configuration rows can be matched to top-level
        // columns.
        Map<String,AbstractReportColumn> originColumnMap = new HashMap<>();
        for(AbstractReportColumn abstractReportColumn:columns){
            // 跳过操作列
            if(abstractReportColumn instanceof ReportOperationColumn){
                continue;
            }
            String fieldKey = null;
            // A group is registered by its own key; its leaves, at any depth, only receive the
            // format and cannot be reordered on their own.
            if(abstractReportColumn instanceof ReportColumnGroup){
                // 此为列分组或虚拟分组
                fieldKey = ((ReportColumnGroup)abstractReportColumn).getFieldKey();
                List<AbstractReportColumn> children = ((ReportColumnGroup)abstractReportColumn).getChildren();
                for(AbstractReportColumn child : children){
                    // 跳过操作列
                    if(child instanceof ReportOperationColumn){
                        continue;
                    }
                    if(child instanceof ReportColumnGroup){
                        // 列分组可能存在嵌套，递归设置格式
                        recurGroupColumnUserFormat((ReportColumnGroup)child,format);
                    }else{
                        child.setUserFormat(format);
                    }
                }
            }else{
                // Column types that are neither groups nor ReportColumn get the format but no key,
                // so they keep their report position after the configured columns.
                if(abstractReportColumn instanceof ReportColumn){
                    fieldKey = ((ReportColumn)abstractReportColumn).getFieldKey();
                }
                abstractReportColumn.setUserFormat(format);
            }
            // Columns with a blank key cannot be matched by configuration and stay in report
            // order.
            if(!StringUtils.isBlank(fieldKey)){
                originColumnMap.put(fieldKey,abstractReportColumn);
            }
            originColumns.add(abstractReportColumn);
        }
        List<GridConfigurationRow> configRows = reportListProxy.getUserGridConfigRows();
        // Columns named in the user grid configuration come first, in configuration order. All
        // other columns keep their report order after them. The hide flag per field key is
        // remembered in userHideFlags and is later used to skip columns.
        if(configRows != null && !configRows.isEmpty()){
            // Each configuration row records its hide flag even when no column matches it; the
            // matched column is moved into exportColumns in configuration order.
            for(GridConfigurationRow row :configRows){
                userHideFlags.put(row.getFieldKey(),row.isHide());
                AbstractReportColumn column = null;
                for(Map.Entry<String,AbstractReportColumn> columnEntry : originColumnMap.entrySet()){
                    // When the report's merge map has an entry for a column key, the mapped value
                    // is compared with the configuration key instead of the key itself; the first
                    // match in the map's iteration order wins.
                    Object fieldKey = reportList.getMergeMap().get(columnEntry.getKey())==null?columnEntry.getKey():reportList.getMergeMap().get(columnEntry.getKey());
                    if(Objects.equals(fieldKey,row.getFieldKey())){
                        column = columnEntry.getValue();
                        break;
                    }
                }
                if(column != null){
                    exportColumns.add(column);
                    // Removing the column here keeps it from being added a second time with the
                    // remaining columns.
                    originColumns.remove(column);
                }
            }
        }
        // 加上剩余的列即为导出的列
        exportColumns.addAll(originColumns);
        // 通知报表插件重置导出列
        FormViewPluginProxy pluginProxy = reportList.getView().getService(FormViewPluginProxy.class);
        // Report plugins receive the final list and can change it in place before the header and
        // body are built from it.
        if(pluginProxy instanceof ReportViewPluginProxy){
            ((ReportViewPluginProxy)pluginProxy).fireResetColumns(exportColumns);
        }
    }

    /**
     * 设置列分组字段格式
     */
    private void recurGroupColumnUserFormat(ReportColumnGroup column,FormatObject format){
        // Walks nested groups depth-first and applies the format to every leaf; an empty or null
        // child list ends that branch.
        List<AbstractReportColumn> children = column.getChildren();
        if(children != null && !children.isEmpty()){
            for(AbstractReportColumn col : children){
                if(col instanceof ReportColumnGroup){
                    recurGroupColumnUserFormat((ReportColumnGroup)col,format);
                }else{
                    col.setUserFormat(format);
                }
            }
        }
    }

    /**
     * 子类可通过重写此方法修改数据和样式
     */
    public String export(SXSSFWorkbook wb, SXSSFSheet sheet, ReportList list, ReportListProxy reportListProxy,IPageCache iPageCache) {
        //获取列
        List<AbstractReportColumn> columns = new ArrayList<AbstractReportColumn>(30);
        // The report model's full column list, including operation columns and columns that hidden
        // flags later skip.
        List<AbstractReportColumn> allColumns = reportListProxy.getColumnList(list.getReportModel());
        getExportColumn(columns, allColumns,list,reportListProxy);
        // With no exportable columns nothing is written to the sheet; the method returns null in
        // every case.
        if(columns.isEmpty()) {
            return null;
        }

        //flex列拆分服务
        FlexColumnSplitService flexColumnSplitService = list.getFlexColumnSplitService();
        //序号移动到第一列
        int seqIndex = -1;
        // Only top-level columns are searched, so a sequence column nested inside a group stays
        // where it is.
        for(int i = 0; i < columns.size(); i++){
            if(columns.get(i) instanceof ReportColumn){
                ReportColumn reportColumn = (ReportColumn)columns.get(i);
                if("fseq".equals(reportColumn.getFieldKey()) ){
                    seqIndex = i;
                    break;
                }
            }
        }
        // Moves the sequence column to the front so it becomes the first sheet column, and the
        // total row puts its label there.
        if(seqIndex != -1 && seqIndex != 0){
            ReportColumn reportColumn = (ReportColumn)columns.get(seqIndex);
            columns.remove(seqIndex);
            columns.add(0,reportColumn);
        }

        // 导出表头
        if (this.getLoopTimes() == 0) {
            // Clears the header state before building it, so header rows and leaf positions start
            // from row 0, column 0 of the header grid.
            colIndex = 0;
            headRows = new ArrayList<SXSSFRow>(16);
            reportcolumns = new HashMap<String,AbstractReportColumn>(16);
            // Must run before createHeadColumn because it sets filterRows, which decides where the
            // header rows are created.
            createSearchCondition(wb, sheet, columns,iPageCache,list);
            createHeadColumn(wb, sheet, columns, 0, reportcolumns);
        }
        //导出单元格
        List<IColumn> cols = new ArrayList<IColumn>();
        // Flattens groups into the leaf columns that become body cells, with the same validity
        // checks as the header.
        toReportColumns(columns, cols);
        // Width, merging and renaming touch only the header, which exists only after the first
        // pass.
        if (this.getLoopTimes() == 0) {
            //调整列宽
            adjustColumnWidth(sheet,cols);
            // 合并表头
            mergeTableHead(sheet);
            // 改名称为caption
            renameTableHeadCells(sheet);
        }
        //导出表体数据
        createBodyColumn(wb, sheet,cols,list, reportcolumns,flexColumnSplitService);
        // The result is always null; the caller reads the workbook itself.
        return null;
    }

    /**
     * 先调整列宽
     */
    private void adjustColumnWidth(SXSSFSheet sheet, List<IColumn> cols) {
        // Counts only visible columns so widths land on the same sheet positions as the body
        // cells, which skip the same columns.
        int index = 0;
        for (IColumn col : cols) {
            if(col.isHide() || col.isPicture()) {
                continue;
            }

            if (col.getWidth() != null) {
                // The default entry of the width is expected to be a string, such as "120px" or
                // "120".
                String width = (String) col.getWidth().getDefaultItem();
                if(!StringUtils.isEmpty(width)){
                    // "120px" becomes 120, giving 120 * 40 = 4800 width units; text before "px"
                    // that is not a number makes parseInt throw.
                    if(width.endsWith("px")){
                        width = width.substring(0, width.length() - 2);
                        if(!StringUtils.isEmpty(width)){
                            int w = Integer.parseInt(width.trim());
                            // 65280 is the largest column width POI accepts (255 characters of 256
                            // units); a wider value such as 2000px (80000) falls back to 6000.
                            if(w * 40 > 65280){
                                sheet.setColumnWidth(index, 6000);
                            }else{
                                sheet.setColumnWidth(index, w * 40);
                            }
                        }

                    }else if(isPositiveInteger(width)){
                        int w = Integer.parseInt(width.trim());
                        if(w * 40 > 65280){
                            sheet.setColumnWidth(index, 6000);
                        }else{
                            sheet.setColumnWidth(index, w * 40);
                        }
                    }
                }
            }else{
                // Without a width, the caption's byte length in the platform charset drives the
                // width, so multi-byte captions get wider columns; "Qty" gives 3 * 2 * 160 = 960.
                if(col.getCaption() != null && col.getCaption().getLocaleValue() != null) {
                    int w = col.getCaption().getLocaleValue().getBytes().length;
                    if(w * 2 * 160 > 65280){
                        sheet.setColumnWidth(index, 6000);
                    }else{
                        sheet.setColumnWidth(index, w * 2 * 160);
                    }
                }else{
                    // A column with no caption gets a fixed width of 1600 units.
                    sheet.setColumnWidth(index, 10 * 160);
                }
            }
            index ++;
        }
    }

    /**
     * 判断字符串是否匹配正则表达式
     */
    private boolean match(String regex, String str) {
        // The pattern is compiled on every call, and matches() requires the whole string to fit.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * 判断是否为正整数
     */
    private boolean isPositiveInteger(String str) {
        // Accepts an optional plus sign and no leading zero: "+12" and "80" match, while "0",
        // "012" and "-5" do not.
        String regex = "^\\+?[1-9][0-9]*$";
        return match(regex, str);
    }

    /**
     * 单元格合并
     */
    private void mergeTableHead(SXSSFSheet sheet) {
        // The grid holds field keys, so merging groups equal keys; captions replace them
        // afterwards.
        MRPMergeExcelCell[][] cells = getTableHeadCells(sheet);
        int rowCount = cells.length;
        // An empty header, for example when every column was rejected, stops the export with a
        // report error.
        if (rowCount == 0) {
            throw new KDException(BosErrorCode.reportHeadEmpty, new Object[0]);
        } else {
            int colCount = cells[0].length;
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    // The right and downward scans start one step past the anchor cell at (i, j).
                    int col = j + 1;
                    int row = i + 1;
                    MRPMergeExcelCell firstCell = cells[i][j];
                    // The anchor is marked even when nothing merges, so later scans in this row or
                    // the row below stop at it.
                    firstCell.setMerged(true);
                    boolean colMerge = false;
                    boolean rowMerge = false;

                    // Scans right while the neighbour has the same key and is not yet part of a
                    // merge.
                    for (; col < colCount; col++) {
                        MRPMergeExcelCell colCell = cells[i][col];
                        if (colCell.isMerged() || !firstCell.getValue().equals(colCell.getValue())) {
                            break;
                        }

                        // In the top row equal neighbours always join; in lower rows a neighbour
                        // joins only when the two cells above it hold equal keys and are both
                        // marked merged.
                        if (i == 0) {
                            colCell.setMerged(true);
                            colMerge = true;
                        } else if (i > 0 && cells[i - 1][j].getValue().equals(cells[i - 1][col].getValue())
                                && cells[i - 1][j].isMerged() && cells[i - 1][col].isMerged()) {
                            colCell.setMerged(true);
                            colMerge = true;
                        }
                    }

                    // Scans down the same column while the key repeats; leaf keys copied into
                    // deeper header rows form vertical spans here.
                    for (; row < rowCount; row++) {
                        MRPMergeExcelCell rowCell = cells[row][j];
                        if (rowCell.isMerged() || !firstCell.getValue().equals(rowCell.getValue())) {
                            break;
                        }

                        // Marked cells are skipped as anchors and stop later scans.
                        rowCell.setMerged(true);
                        rowMerge = true;
                    }

                    // Sheet rows are shifted by filterRows; for example, a leaf key filling three
                    // header levels under a two-row title gives a region over sheet rows 2 to 4 in
                    // that one column.
                    if (colMerge || rowMerge) {
                        CellRangeAddress range = new CellRangeAddress(i + filterRows, row + filterRows - 1, j, col - 1);
                         sheet.addMergedRegion(range);
                    }
                }
            }
        }
    }

    /**
     * 获取表头单元格
     */
    private MRPMergeExcelCell[][] getTableHeadCells(SXSSFSheet sheet) {
        // Builds a headRows.size() by colIndex grid from the sheet; every header cell must exist,
        // which the gap filling in setTempCell ensures.
        int headRowSize = this.headRows.size();
        MRPMergeExcelCell[][] cells = new MRPMergeExcelCell[headRowSize][this.colIndex];

        for(int i = 0; i < headRowSize; ++i) {
            SXSSFRow row = sheet.getRow(i + filterRows);

            for(int j = 0; j < this.colIndex; ++j) {
                cells[i][j] = new MRPMergeExcelCell(row.getCell(j).getStringCellValue());
            }
        }
        return cells;
    }

    /**
     * 重命名表头称为caption
     */
    private void renameTableHeadCells(SXSSFSheet sheet) {
        // Must run after mergeTableHead, which compares keys; a key without an entry in
        // keyCaptionMap writes a null value, which leaves the cell blank.
        int headRowSize = this.headRows.size();
        for(int i = 0; i < headRowSize; ++i) {
            SXSSFRow row = sheet.getRow(i + filterRows);
            for(int j = 0; j < this.colIndex; ++j) {
                row.getCell(j).setCellValue(keyCaptionMap.get(row.getCell(j).getStringCellValue()));
            }
        }
    }

    /**
     * Writes one sheet row per report model row, starting right after the filter rows and header
     * rows, and then appends a single total row. Model rows are read from 1 to getRowCount()
     * inclusive. The total row is still added when the model has no rows; in that case every
     * quantity total is empty. Returns the index of the first row after the total row. A later
     * export (loopTimes above zero) starts after the last row already written.
     */
    protected int createBodyColumn(SXSSFWorkbook wb,SXSSFSheet sheet, List<IColumn> cols,
                                   ReportList list,Map<String,AbstractReportColumn> reportcolumns,FlexColumnSplitService flexColumnSplitService) {
        SXSSFRow row = null;
        // filterRows为条件栏所占的行数
        int rowIndex = this.getLoopTimes() == 0 ? headRows.size() + filterRows : sheet.getLastRowNum() + 1;
        // Holds a BigDecimal running total per quantity field key, plus the label that the
        // sequence column stores for the total row.
        Map<String, Object> sum = new HashMap<String, Object>(16);
        DynamicObject rowData;
        DataFormat dataFormat = null;
        // Quantity cell styles keyed by format string, shared by body rows and the total row so
        // that each precision creates one workbook style.
        Map<String, CellStyle> dataFormatMap = new HashMap<String, CellStyle>();
        dataFormat = wb.createDataFormat();
        int rowCount = list.getReportModel().getRowCount();
        for (int i = 1; i <= rowCount; i++) {
            rowData = list.getReportModel().getRowData(i);
            row = sheet.createRow(rowIndex++);
            setRowData(wb, row, rowData, cols, reportcolumns, sum,flexColumnSplitService, dataFormatMap, dataFormat);
        }
        // 在最后一行添加合计列数据
        row = sheet.createRow(rowIndex++);
        setSumData(wb, row, cols, reportcolumns, sum,dataFormatMap, dataFormat);
        return rowIndex;
    }

    /**
     * 在最后一行添加合计列数据
     */
    private void setSumData(SXSSFWorkbook wb, SXSSFRow row, List<IColumn> cols,
                            Map<String,AbstractReportColumn> reportcolumns, Map<String,Object> sum,
                            Map<String, CellStyle> dataFormatMap, DataFormat dataFormat) {
        SXSSFCell cell = null;
        int cellIndex = 0;
        IColumn col = null;
        CellStyle cellStyle = null;
        // Skips the same hidden, picture and user-hidden columns as setRowData so each total lines
        // up under its column.
        for (int i = 0,size = cols.size(); i < size; i++) {
            col = cols.get(i);
            if(col.isHide() || col.isPicture()) {
                continue;
            }
            String fieldKey = col.getFieldKey();
            Boolean customHide = userHideFlags.get(fieldKey);
            if(customHide != null && customHide){
                continue;
            }
            AbstractReportColumn reportColumn = reportcolumns.get(fieldKey);
            cell = row.createCell(cellIndex);
            // 合计行数量字段精度
            int precision = 10;
            // 行数量合计
            Object total = sum.get(col.getFieldKey());
            // Stays null for every column except quantities, whose numeric format is chosen below.
            cellStyle = null;
            if (reportColumn instanceof ReportColumn) {
                ReportColumn rc = (ReportColumn) reportColumn;
                // Totals use a fixed precision of 10: String.format(".%010d", 0) gives
                // ".0000000000", so the format becomes "#,##0.0000000000".
                if ("qty".equals(rc.getFieldType())) {
                    String format = "#,##0.00";
                    if (precision > 0) {
                        format = format.replaceAll("\\.00",
                                (precision > 0 ? String.format(".%0" + precision + "d", 0) : ""));
                    }
                    // A body row with precision 10 would reuse this same cached style.
                    CellStyle qtyStyle = dataFormatMap.get(format);
                    if (qtyStyle == null) {

                        qtyStyle = wb.createCellStyle();
                        short formatIndex = dataFormat.getFormat(format);
                        qtyStyle.setDataFormat(formatIndex);
                        dataFormatMap.put(format, qtyStyle);
                    }
                    // 没有数据行时无合计值
                    if (total != null) {
                        // The exact BigDecimal total becomes a double so the cell is numeric and
                        // follows the number format.
                        BigDecimal bd = new BigDecimal(total.toString());
                        total = bd.doubleValue();
                    }
                    cellStyle = qtyStyle;
                }
            }
            // Non-quantity columns get the text style; the sequence column shows its stored label,
            // and other columns have no total and stay blank.
            if (cellStyle == null) {
                cellStyle = getTextStyle(wb,CELLSTYLE_ALIGN_DEFAULT);
            }
            // Only doubles are written as numbers; any other value is written as text.
            if (total instanceof Double) {
                cell.setCellValue(((Double) total).doubleValue());
            } else {
                // A null total clears the cell to blank.
                cell.setCellValue(total == null ? null : total.toString());
            }
            cell.setCellStyle(cellStyle);
            cellIndex++;
        }
    }

    /**
     * 设置行数据
     */
    protected void setRowData(SXSSFWorkbook wb, SXSSFRow row,DynamicObject  rowData,
                              List<IColumn> columns,Map<String,AbstractReportColumn> reportcolumns,
                              Map<String,Object> sum,
                              FlexColumnSplitService flexColumnSplitService,
                              Map<String, CellStyle> dataFormatMap, DataFormat dataFormat){
        // Each written cell takes the next position, so skipped columns leave no gaps in the row.
        SXSSFCell cell = null;
        int cellIndex = 0;
        IColumn col = null;
        for (int i = 0,size = columns.size(); i < size; i++) {
            col = columns.get(i);
            if(col.isHide() || col.isPicture()) {
                continue;
            }
            String fieldKey = col.getFieldKey();
            Boolean customHide = userHideFlags.get(fieldKey);
            if(customHide != null && customHide){
                continue;
            }
            // 根据计量单位获取数量和数额的精度
            DynamicObject unit = rowData.getDynamicObject("unit");
            // Rows without a unit use two decimals and half-up rounding.
            int precision = 2;
            int roundMode = BigDecimal.ROUND_HALF_UP;
            if (unit != null) {
                // The unit's precision sets how many decimals the quantity format shows in this
                // row.
                precision = unit.getInt("precision");
                int precisionaccount = unit.getInt("precisionaccount");
                // 根据计量单位的precisionaccount字段确定舍入方式
                if (precisionaccount == 2) {
                    // precisionaccount 2 means truncation and 3 means rounding up; any other value
                    // keeps half-up; the mode is passed on with the precision.
                    roundMode = BigDecimal.ROUND_DOWN;
                } else if (precisionaccount == 3) {
                    roundMode = BigDecimal.ROUND_UP;
                }
            }
            // The same unit settings are applied to every column of the row, whatever its type.
            cell = row.createCell(cellIndex);
            setCellValueAndStyle(wb,col, cell, rowData, reportcolumns,sum,flexColumnSplitService, precision, roundMode, dataFormatMap, dataFormat);
            cellIndex++;
        }
    }

    /**
     * 设置单元格的值和格式
     */
    protected void setCellValueAndStyle(SXSSFWorkbook wb,IColumn col, SXSSFCell cell, DynamicObject  rowData,
                                        Map<String,AbstractReportColumn> reportcolumns, Map<String,Object> sum,
                                        FlexColumnSplitService flexColumnSplitService,
                                        int precision, int roundMode,Map<String, CellStyle> dataFormatMap,
                                        DataFormat dataFormat) {
        Object value = null;
        CellStyle cellStyle = null;
        // Columns that were never registered while building the header, or that are not
        // ReportColumn, fall through to the raw field value.
        AbstractReportColumn areportColumn = reportcolumns.get(col.getFieldKey());
        if (areportColumn instanceof ReportColumn) {
            ReportColumn reportColumn = (ReportColumn) areportColumn;
            // The sequence cell shows the row's own value and also stores the localized total
            // label under fseq, so the total row shows it in this column.
            if( "fseq".equals(col.getFieldKey())) {
                value = rowData.get(col.getFieldKey());
                sum.put("fseq", ResManager.loadKDString("合计", "SummaryListRptPlugin_6", "mmc-mrp-report", new Object[0]));
            }else if ("auxpty".equals(col.getFieldKey())) {
                // The flex field key and its property come from the list's split service, and its
                // display text is read through the linked base-data property.
                FlexValueFormatter flexValueFormat = new FlexValueFormatter();
                String flexFieldKey = flexColumnSplitService.getFlexFieldKey(col.getFieldKey());
                FlexProp flexProp = (FlexProp)flexColumnSplitService.getEntityType().getProperty(flexFieldKey);
                // 弹性域的显示文本通过弹性域字段和其关联的基础资料字段获取
                Object srcValue = flexValueFormat.getDisplayValueForReport(rowData, flexProp,flexProp.getBasePropertyKey());
                // A list of display parts is joined with ";", for example ["Red", "L"] becomes
                // "Red;L".
                if(srcValue instanceof ArrayList){
                    value = String.join(";", (ArrayList)srcValue);                    
                }else{
                    value = srcValue.toString();                    
                }
            }else if("org".equals(col.getFieldKey()) || "material".equals(col.getFieldKey()) || "unit".equals(col.getFieldKey())
                    || "bomversion".equals(col.getFieldKey()) || "project".equals(col.getFieldKey()) || "planscope".equals(col.getFieldKey())
                    || "operator".equals(col.getFieldKey())){
                // These base-data fields show the property named by the column's display prop; a
                // missing reference leaves the cell blank.
                if(rowData.getDynamicObject(col.getFieldKey()) != null){
                    value = rowData.getDynamicObject(col.getFieldKey()).getString(reportColumn.getDisplayProp());
                }
            }else if (StringUtils.isBlank(reportColumn.getFieldType())) {
                // Columns without a field type show a property of the referenced base data; this
                // check comes before the later branches, so those apply only to typed columns.
                if (reportColumn.getRefBasedataProp() != null && rowData.getDynamicObject(reportColumn.getRefBasedataProp()) != null) {
                    value = rowData.getDynamicObject(reportColumn.getRefBasedataProp())
                            .getString(reportColumn.getDisplayProp());
                }
            } else if ("configuredcode".equals(col.getFieldKey()) || "tracknumber".equals(col.getFieldKey())) {
                // The number of the referenced record is shown, or an empty string when there is
                // no reference.
                DynamicObject basedata = rowData.getDynamicObject (col.getFieldKey());
                String number = "";
                if(basedata != null){
                    number = basedata.getString("number");
                }
                value = number;
            }else if ("qty".equals(reportColumn.getFieldType())) {
                //对数量字段进行处理
                String format = "#,##0.00";
                // Precision 3 gives ".%03d" and ".000", so the format becomes "#,##0.000"; a
                // precision of 0 or below keeps "#,##0.00".
                if (precision > 0) {
                    format = format.replaceAll("\\.00",
                            (precision > 0 ? String.format(".%0" + precision + "d", 0) : ""));
                }
                // Reuses one style per distinct format string across all rows of this export pass.
                CellStyle qtyStyle = dataFormatMap.get(format);
                if (qtyStyle == null) {
                    qtyStyle = wb.createCellStyle();
                    short formatIndex = dataFormat.getFormat(format);
                    qtyStyle.setDataFormat(formatIndex);
                    dataFormatMap.put(format, qtyStyle);
                }
                // The field's string form must parse as a decimal; the cell stores its double
                // value, and the format only controls how many decimals are shown.
                BigDecimal bd = new BigDecimal(rowData.getString(col.getFieldKey()));
                value = bd.doubleValue();
                cellStyle = qtyStyle;
                // Totals are summed exactly as BigDecimal, for example 1.5 + 2.25 gives 3.75, and
                // are converted to double only in the total row.
                BigDecimal qty = (BigDecimal) sum.getOrDefault(reportColumn.getFieldKey(), BigDecimal.ZERO);
                sum.put(reportColumn.getFieldKey(), qty.add(bd));
            } else if (reportColumn instanceof ComboReportColumn) { // 对单选处理
                // The stored value is replaced by the name of the first combo item whose value
                // equals it; no match leaves the cell blank.
                ComboReportColumn comboReportColumn = (ComboReportColumn) reportColumn;
                List<ValueMapItem> comboItems = comboReportColumn.getComboItems();
                for (ValueMapItem valueMapItem : comboItems) {
                    if (valueMapItem.getValue().equals(rowData.getString(reportColumn.getFieldKey()))) {
                        value = valueMapItem.getName();
                        break;
                    }
                }
            } else {
                value = rowData.get(col.getFieldKey());
            }
        } else {
            // Non-ReportColumn entries write whatever the row holds under the key.
            value =rowData.get(col.getFieldKey());
        }
        // Every cell without a quantity style gets the shared text style with default alignment.
        if (cellStyle == null) {
            cellStyle = getTextStyle(wb,CELLSTYLE_ALIGN_DEFAULT);
        }
        if (value instanceof Double) {
            cell.setCellValue(((Double) value).doubleValue());
        } else {
            // Null clears the cell; other values, numbers included, are written as their string
            // form.
            cell.setCellValue(value == null ? null : value.toString());
        }
        cell.setCellStyle(cellStyle);
    }

    /**
     * Text styles carry the "@" text format and thin borders, so cell contents are kept as typed;
     * one style is cached per alignment.
     */
    private CellStyle getTextStyle(SXSSFWorkbook wb, String align) {
        String styleKey = "TEXT_" + align;
        CellStyle cs = textStyles.get(styleKey);
        if (cs == null) {
            cs = wb.createCellStyle();
            setCommonStyle(cs);
            cs.setDataFormat(wb.createDataFormat().getFormat("@"));
            cs.setAlignment(getAlignment(align));
            textStyles.put(styleKey, cs);
        }
        return cs;
    }

    /**
     * The name is upper-cased and looked up, so "left" gives LEFT, and any unknown name gives
     * GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Depth-first flattening into the leaf columns that receive body cells; a rejected group
     * removes its whole subtree.
     */
    private void toReportColumns(List<AbstractReportColumn> acols, List<IColumn> cols) {
        // 导出单元格
        for (AbstractReportColumn acol : acols) {
            if (!isValidColumn(acol)) {
                continue;
            }
            if (acol instanceof IColumn) {
                cols.add((IColumn)acol);
            } else if (acol instanceof IColumnGroup) {
                List<AbstractReportColumn> children = ((IColumnGroup)acol).getChildren();
                toReportColumns(children, cols);
            }
        }
    }

    /**
     * Writes each column's field key at colIndex in the header row for its depth. A group that is
     * not flagged as merged sends its children one level down, and any other column takes one
     * sheet column. For example, group G with leaves a and b followed by leaf c gives the rows
     * G,G,c and a,b,c, which mergeTableHead turns into one horizontal and one vertical span.
     */
    private void createHeadColumn(SXSSFWorkbook wb,SXSSFSheet sheet, List<AbstractReportColumn> columns,
                                  int rowIndex,Map<String,AbstractReportColumn> reportcolumns) {
        // 报表为多级联表，需要递归拿取表头
        for (AbstractReportColumn col : columns) {
            if (!isValidColumn(col)) {
                continue;
            }
            SXSSFRow row;
            // A header row is created the first time this depth is reached, at sheet index depth +
            // filterRows.
            if (rowIndex >= headRows.size()) {
                row = sheet.createRow(rowIndex + filterRows);
                headRows.add(row);
            } else {
                row = headRows.get(rowIndex);
            }
            // Fills gaps to the left and above before writing, so the grid read by
            // getTableHeadCells has no missing cells.
            setTempCell(sheet,rowIndex);
            SXSSFCell cell = row.createCell(colIndex);

            LocaleString caption = col.getCaption();
            String fieldKey = "";
            if ((col instanceof ReportColumnGroup)) {// 虚拟合并
                fieldKey = ((ReportColumnGroup)col).getFieldKey();
            } else if (col instanceof ReportColumn) {
                fieldKey = ((ReportColumn)col).getFieldKey();
            }
            // The key-to-caption pair is stored now and applied after merging; a null caption maps
            // to "".
            keyCaptionMap.put(fieldKey,caption == null ? "" : caption.toString());
            cell.setCellValue(new XSSFRichTextString(fieldKey));
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(getHeadColumnStyle(wb));
            // A group flagged as merged is written as a single column, and its children get no
            // header cells.
            if (isColumnGroup(col) && !((ReportColumnGroup)col).isMerge()) {
                List<AbstractReportColumn> children = ((IColumnGroup)col).getChildren();
                createHeadColumn(wb,sheet, children, rowIndex + 1,reportcolumns);
            } else {
                int r = rowIndex;
                // Copies the key down into all deeper header rows that exist now, so the column
                // merges vertically.
                while (r < headRows.size() - 1) {
                    row = headRows.get(++r);
                    copyCell(sheet.getRow(r - 1 + filterRows).getCell(colIndex), row.createCell(colIndex));
                }
                colIndex++; // 移动到下一列
            }
            // Both groups and leaves are registered, so body cells can look up their column's type
            // by key.
            reportcolumns.put(fieldKey,col);
        }
    }

    /**
     * Fills this column in higher header rows from their left neighbour, so a parent key spans all
     * columns under it, and fills missing cells to the left in this row from the row above.
     */
    private void setTempCell(SXSSFSheet sheet,int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex + filterRows);
        // 检查左边是否已有对应格子，设置每一行表头分类单元格内容
        setTempCell(sheet,row, rowIndex, colIndex - 1);
        // 检查上面是否已有对应格子,设置每一级表头内容
        for (int i = 0; i < rowIndex; i++) {
            SXSSFRow upperRow = headRows.get(i);
            SXSSFCell cell = upperRow.getCell(colIndex);
            if (cell == null) {
                copyCell(upperRow.getCell(colIndex - 1), upperRow.createCell(colIndex));
            }
        }
    }

    private void setTempCell(SXSSFSheet sheet,SXSSFRow row, int rowIndex, int colIndex) {
        // The top row has no row above to copy from, and a position left of column 0 ends the
        // recursion.
        if (rowIndex == 0 || colIndex < 0) {
            return;
        }
        SXSSFCell cell = row.getCell(colIndex);
        if (cell == null) {
            if (colIndex >= 0) {
                copyCell(sheet.getRow(filterRows + rowIndex - 1).getCell(colIndex), row.createCell(colIndex));
                if (colIndex > 0) {
                    // Continues leftward until an existing cell is found, covering leaf columns
                    // written before this depth existed.
                    setTempCell(sheet,row, rowIndex, colIndex - 1);
                }
            }
        }
    }

    private boolean isColumnGroup(AbstractReportColumn col) {
        return col instanceof IColumnGroup;
    }

    /**
     * Copies the string value, cell type and style, so copied header cells look the same as their
     * source and compare equal when merging.
     */
    private void copyCell(SXSSFCell cell, SXSSFCell newCell) {
        newCell.setCellValue(cell.getStringCellValue());
        newCell.setCellType(cell.getCellType());
        newCell.setCellStyle(cell.getCellStyle());
    }

    /**
     * Grey fill, centered text and thin borders; a new style is created for every header cell.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // excel表头样式
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle = wb.createCellStyle();
        setCommonStyle(headColumnStyle);
        headColumnStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    /**
     * Thin borders on all four sides, shared by the title, condition, header and text styles.
     */
    private static void setCommonStyle(CellStyle cellStyle) {
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

}
