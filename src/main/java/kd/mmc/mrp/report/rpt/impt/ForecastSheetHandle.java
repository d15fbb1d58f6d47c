/*
 * Reads an imported forecast sheet row by row and collects what it finds for a caller to use.
 * handleRow checks row 2 against the report column captions and sends each later non-blank row to
 * parsedRowData, which does nothing here and is meant to be overridden. Converted rows, rows from
 * the database, duplicate pairs and per-row error text are kept in maps and lists that are created
 * on first access. countNewRow keeps a counter that an import service reads to size the ids it
 * pre-generates, so it must be called once per new row before saving.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

public class ForecastSheetHandle<T> extends SheetHandler {

    /**
     * 固定列截止位置，其后为动态字段列
     */
    private int fixCloumnsEndIndex;
    /**
     * 报表列
     */
    private List<AbstractReportColumn> cloumns;

    /**
     * Created empty on first getBaseDatas call.
     */
    private Map<String, Set<String>> baseDatas;

    /**
     * 与文件内数据重复
     */
    private Map<T, T> matchDatas;

    /**
     * 已转换缓存数据
     */
    private List<T> datas;

    //导入结果(key为行号,值为 0=与文件内数据重复的信息 1=其他错误信息 )
    private Map<Integer, StringJoiner[]> errorMsgs;
    /**
     * Keyed by the entity itself, so a parsed row can be matched to an equal stored row.
     */
    private Map<T, T> dbData;
    private Set<String> mustInputColumns;
    /**
     * Raised only by countNewRow, never reset, so one instance serves one import.
     */
    private int newRowCount;

    /**
     * Leaves the column list unset, so the header check needs the two-argument constructor.
     */
    public ForecastSheetHandle() {

    }

    public ForecastSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
        super();
        this.fixCloumnsEndIndex = fixCloumnsEndIndex;
        this.cloumns = cloumns;
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        // Rows before row 2 are ignored; row 2 is the header and every row after it is data.
        if (parsedRow.getRowNum() == 2) {
            checkTableTitle(parsedRow);
        }
        if (parsedRow.getRowNum() > 2) {
            checkData(parsedRow);
        }

    }

    /**
     * 跳过空白行，其余行交由 parsedRowData 解析。
     *
     * @param parsedRow
     */
    private void checkData(ParsedRow parsedRow) {
        //		检查是否需要跳过空白行
        if (isEmptyRow(parsedRow)) {
            return;
        }
        parsedRowData(parsedRow);
    }

    /**
     * Empty here, so rows are not kept unless this is overridden.
     */
    public void parsedRowData(ParsedRow parsedRow) {

    }

    public void addBaseData(T t) {
    }

    /**
     * 表头校验
     *
     * @param parsedRow
     */
    private void checkTableTitle(ParsedRow parsedRow) {
        Map<Integer, String> tableTitle = parsedRow.getData();
        // Compares caption i with cell i for every column; cells past the last column are not
        // checked, and a missing cell reads as null and fails the comparison.
        for (int i = 0; i < cloumns.size(); i++) {
            ReportColumn reportColumn = (ReportColumn) cloumns.get(i);
            String name = reportColumn.getCaption().getLocaleValue();
            String tableTitleName = tableTitle.get(i);
            if (!StringUtils.equals(name, tableTitleName)) {
                throw new KDBizException(ResManager.loadKDString("导入文件错误，请按导出模板导入。", "ForecastSheetHandle_0", "mmc-mrp-report", new Object[0]));
            }
        }

    }

    /**
     * 转换类型
     *
     * @param cellValue
     * @param fieldType text decimal qty
     * @return
     */
    protected Object convertValue(String fieldType, String cellValue) {
        // "decimal" and "qty" are handled the same way; an unknown type returns the text
        // unchanged.
        switch (fieldType) {
            case "text":
                return cellValue;
            case "decimal":
                // An empty cell becomes zero, not null, so later sums need no null check.
                if (StringUtils.isEmpty(cellValue)) {
                    return BigDecimal.ZERO;
                }
                return DataType.convertValue(DataType.BigDecimalType, cellValue);
            case "qty":
                if (StringUtils.isEmpty(cellValue)) {
                    return BigDecimal.ZERO;
                }
                return DataType.convertValue(DataType.BigDecimalType, cellValue);
            default:
                return cellValue;
        }
    }

    public Map<Integer, StringJoiner[]> getErrorMsgs() {
        if (errorMsgs == null)
            errorMsgs = new HashMap<>();
        return errorMsgs;
    }

    /**
     * 判断该行所有数据是否为空。
     *
     * @param parsedRow
     * @return
     */
    private boolean isEmptyRow(ParsedRow parsedRow) {

        Map<Integer, String> row = parsedRow.getData();

        if (row == null || row.isEmpty())
            return true;

        boolean isEmptyRow = true;
        Collection<String> values = row.values();
        // Any one non-blank cell makes the row data; whitespace-only cells count as blank.
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                isEmptyRow = false;
            }
        }
        return isEmptyRow;
    }

    public Map<T, T> getMatchDatas() {
        if (matchDatas == null)
            matchDatas = new HashMap<>();
        return matchDatas;
    }

    public List<T> getDatas() {
        if (datas == null)
            datas = new ArrayList<>();
        return datas;
    }

    public void setDatas(List<T> datas) {
        this.datas = datas;
    }

    public Map<String, Set<String>> getBaseDatas() {
        if (baseDatas == null)
            baseDatas = new HashMap<>();
        return baseDatas;
    }

    public List<AbstractReportColumn> getCloumns() {
        return cloumns;
    }

    public Map<T, T> getDbData() {
        return dbData;
    }

    public Set<String> getMustInputColumns() {
        return mustInputColumns;
    }

    public void setMustInputColumns(Set<String> mustInputColumns) {
        this.mustInputColumns = mustInputColumns;
    }

    /**
     * seq must be 0 or 1, since each row has only a two-element array.
     */
    public void fillErrorMsg(Integer index, int seq, CharSequence detailMsg) {
        StringJoiner[] errorMsgInfo = getErrorMsgs().computeIfAbsent(index, x -> new StringJoiner[2]);
        StringJoiner errorMsg = errorMsgInfo[seq];
        if (errorMsg == null) {
            if (seq == 0) {
                // The first duplicate message opens a bracket and the joiner's suffix closes it,
                // so later row numbers land inside it: duplicates 5 then 8 give "…[5,8]".
                errorMsg = new StringJoiner(",", "", "]");
                errorMsg.add(String.format(ResManager.loadKDString("与文件内数据重复行号为[%s", "ForecastSheetHandle_1", "mmc-mrp-report", new Object[0]), detailMsg));
                errorMsgInfo[seq] = errorMsg;
                // Returns early so the first row number is not added a second time.
                return;
            } else {
                errorMsg = new StringJoiner("\n");
                errorMsgInfo[seq] = errorMsg;
            }
        }
        errorMsg.add(detailMsg);
    }

    public int getFixCloumnsEndIndex() {
        return fixCloumnsEndIndex;
    }

    public void setDbData(Map<T, T> dbData) {
        this.dbData = dbData;
    }

    protected void countNewRow() {
        newRowCount++;
    }

    public int getNewRowCount() {
        return newRowCount;
    }

    protected boolean checkBigdecimalFormat(String value) {
        // Pattern.matches needs the whole string to match: an optional sign, 1–20 integer digits
        // and an optional fraction of 1–10 digits, so "+3.25" passes while "3." and ".5" fail.
        return Pattern.matches("[-+]?[0-9]{1,20}+(\\.[0-9]{1,10})|[-+]?[0-9]{1,20}", value);
    }
}
