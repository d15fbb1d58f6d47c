/*
 * Reads an uploaded forecast Excel through a sheet handler, checks the rows, and either reports
 * errors or saves the data. The handler gets the report's database data first, then fills in the
 * parsed rows, the base-data numbers used per entity, and per-row error messages while the
 * inherited read runs. Base-data numbers are looked up in bulk and each row is passed to the check
 * hooks. If the handler holds any error, an exception ends the import, sometimes after an error
 * workbook has been saved to the temp file cache. Results reach the form through its page cache
 * keys "errorFileUrl", "complete" and "completeMsg".
 */
package kd.mmc.mrp.report.rpt.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.entity.BaseDataEntity;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The check, save and select methods are empty here and do nothing unless overridden; the
 * two-argument constructor must be used for handleExcel and the error export, because both use the
 * handler and the plugin fields.
 */
public class ForcastImportService<T> extends ExcelReader {

    private static final Log logger = LogFactory.getLog(ForcastImportService.class);
    /**
     * POI measures column width in 1/256 of a character, so 11663 is about 45 characters wide.
     */
    private static final int MAX_COLWIDTH = 11663;
    private AbstractFormPlugin formPlugin;
    private ForecastSheetHandle<T> sheetHandler;

    public ForcastImportService() {
    }

    public ForcastImportService(AbstractFormPlugin formPlugin, ForecastSheetHandle<T> sheetHandler) {
        this.formPlugin = formPlugin;
        this.sheetHandler = sheetHandler;
    }

    /**
     * 导入Excel
     *
     * @param inputStream 文件输入流
     * @throws Exception 导入异常
     */
    public void handleExcel(InputStream inputStream) throws Exception {

        // This is set before read so the handler can compare each parsed row with existing data
        // while parsing.
        sheetHandler.setDbData(selectReportData());

        read(inputStream, sheetHandler);

        List<T> datas = sheetHandler.getDatas();
        Map<String, Set<String>> baseDatas = sheetHandler.getBaseDatas();
        // The lookup is built once for all rows, so each row's base-data check is a map lookup and
        // not a query.
        Map<String, Map<String, BaseDataEntity>> baseDataDetails = getBaseDataDetails(baseDatas);
        for (T data : datas) {
            checkBaseData(data, baseDataDetails);
            checkBusinessData(data);
        }
        // Errors are gathered only after every row has been checked, so one failed import reports
        // all bad rows together.
        Map<Integer,StringJoiner[]> errorMsgs = getErrorMsgs();
        if (errorMsgs != null && !errorMsgs.isEmpty()) {
            exportErrorMsg(errorMsgs);
        }
        // This runs only when no errors were found, because exportErrorMsg always throws once it
        // has any message.
        saveOrUpdateData();
    }

    /**
     * 业务数据校验方法：可由子类进行实现
     *
     * @param data       导入数据
     */
    public void checkBusinessData(T data) {
    }

    /**
     * 保存或更新数据：由子类进行实现
     */

    public void saveOrUpdateData() {
    }

    /**
     * 导出错误信息
     *
     * @param errorMsgs 错误原因
     */
    private void exportErrorMsg( Map<Integer, StringJoiner[]> errorMsgs) {
        if (errorMsgs == null || errorMsgs.isEmpty()) {
            return;
        }
        int size = errorMsgs.size();
        // Row indexes are sorted so the error file lists rows in sheet order whatever the map's
        // order is.
        List<Integer> rowIndexes = errorMsgs.keySet()
            .stream()
            .sorted()
            .collect(Collectors.toList());
        // A single failing row is reported inline when at most one of its two messages is present;
        // otherwise it goes to the error file like several rows do.
        if (size == 1) {
            Integer index = rowIndexes.get(0);
            StringJoiner[] errMsgs = errorMsgs.get(index);
            // Each entry needs at least two joiners: slot 0 holds duplicate-row messages and slot
            // 1 holds other messages.
            StringJoiner duplicateMsg = errMsgs[0];
            StringJoiner otherMsg = errMsgs[1];
            if (duplicateMsg == null || otherMsg == null) {
                StringBuilder error = new StringBuilder(ResManager.loadKDString("第","ForcastImportService_0","mmc-mrp-report",new Object[0]));
                // Stored indexes start at zero, so index 4 is shown as row 5.
                error.append(index + 1)
                    .append(ResManager.loadKDString("行异常信息:","ForcastImportService_1","mmc-mrp-report",new Object[0]));
                if (duplicateMsg != null) {
                    error.append(duplicateMsg);
                }
                if (otherMsg != null) {
                    error.append(otherMsg);
                }
                throw new KDBizException(error.toString());
            } else {
                createErrorDetail(rowIndexes, errorMsgs);
            }
        } else {
            createErrorDetail(rowIndexes, errorMsgs);
        }
        // This is reached only after createErrorDetail has stored the file URL, so the form can
        // offer the detail download.
        throw new KDBizException(ResManager.loadKDString("导入失败，点击查看详情查询错误日志。","ForcastImportService_2","mmc-mrp-report",new Object[0]));
    }

    /**
     * 创建错误详情
     *
     * @param rowIndexes    索引
     * @param errorMsgs 错误信息
     */
    private void createErrorDetail(List<Integer> rowIndexes, Map<Integer, StringJoiner[]> errorMsgs) {
        // The workbook has one sheet: a red, centred "错误原因" header in row 0, then one line per
        // failing row.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();
        SXSSFSheet sheet = sxssfWorkbook.createSheet();
        SXSSFRow headRow = sheet.createRow(0);
        SXSSFCell cell = headRow.createCell(0, CellType.STRING);
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        Font font = sxssfWorkbook.createFont();
        font.setColor(Font.COLOR_RED);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(ResManager.loadKDString("错误原因","ForcastImportService_3","mmc-mrp-report",new Object[0]));
        int rowIndex = 0;
        for(Integer index : rowIndexes){
            StringJoiner[] errorMsgInfos = errorMsgs.get(index);
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("第","ForcastImportService_0","mmc-mrp-report",new Object[0])).append(index + 1)
                    .append(ResManager.loadKDString("行异常信息：","ForcastImportService_4","mmc-mrp-report",new Object[0]));
            // Null slots are skipped, so a row with only a duplicate message still gets one line.
            for (StringJoiner errorMsgInfo : errorMsgInfos) {
                if (errorMsgInfo != null) {
                    stringBuilder.append(errorMsgInfo);
                }
            }
            // Data starts below the header, so the first failing row goes to sheet row 1, the
            // second to row 2, and so on.
            SXSSFRow row = sheet.createRow(rowIndex + 1);
            rowIndex++;
            row.createCell(0,CellType.STRING).setCellValue(stringBuilder.toString());

        }
        sheet.setColumnWidth(0,MAX_COLWIDTH);
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            sxssfWorkbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The workbook is buffered in memory and handed to the temp file cache with a 7200
            // timeout; the returned URL is what the detail button downloads.
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 2 * 60 * 60;
            String tempUrl = cache.saveAsUrl(ResManager.loadKDString("错误日志详情.xlsx","ForcastImportService_5","mmc-mrp-report",new Object[0]), inStream, timeout);
            this.formPlugin.getPageCache().put("errorFileUrl", tempUrl);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException("export failed:" + e.getMessage());
        } finally {
            // Both streams and the workbook are closed even when writing fails; a failure while
            // closing is only logged, so it cannot hide the export exception.
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                sxssfWorkbook.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

    }

    /**
     * 校验基础资料
     *
     * @param data                      导入数据
     * @param baseDataDetails 基础资料
     */
    public void checkBaseData(T data, Map<String, Map<String, BaseDataEntity>> baseDataDetails) {

    }

    /**
     * 获取基础资料详情
     *
     * @param baseDatas 基础资料
     * @return Map<String, Map<String, BaseDataEntity>>
     */
    public Map<String, Map<String, BaseDataEntity>> getBaseDataDetails(Map<String, Set<String>> baseDatas) {
        // Returns null for a null or empty map, so checkBaseData overrides must allow a null
        // lookup.
        if (CollectionUtils.isEmpty(baseDatas)) {
            return null;
        }
        Map<String, Map<String, BaseDataEntity>> baseDataDetails = new HashMap<>(baseDatas.size());
        baseDatas.forEach((entityName, numbers) -> {
            QFilter qFilter = new QFilter("number", "in", numbers);
            // Only enabled records match, and only audited ones ("C") when the entity has a status
            // field; other matches are left out and look missing to the checks.
            qFilter.and(new QFilter("enable", "=", "1"));
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            if (entityType.getProperty("status")!= null) {
                qFilter.and(new QFilter("status","=","C"));
            }
            Map<String,BaseDataEntity> baseDataEntityMap = new HashMap<>(16);
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("ForcastImportService",
                entityName,
                "id,number,name",
                qFilter.toArray(),
                null)){
                // Column positions follow the select list: 0 is id, 1 is number and 2 is name. If
                // two records share a number, the last one read wins.
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    String number = row.getString(1);
                    baseDataEntityMap.put(number,new BaseDataEntity(row.get(0),row.getString(2)));
                }
            }
            baseDataDetails.put(entityName, baseDataEntityMap);
        });
        return baseDataDetails;
    }

    /**
     * The default is null, which is what the handler receives as its database data.
     */
    public Map<T,T> selectReportData() {
        return null;
    }

    public ForecastSheetHandle<T> getSheetHandler() {
        return sheetHandler;
    }

    /**
     * Returns null when no handler is set, and handleExcel then treats the import as error-free.
     */
    public Map<Integer, StringJoiner[]> getErrorMsgs(){
        return getSheetHandler()==null?null:getSheetHandler().getErrorMsgs();
    }

    /**
     * Zero counts are left out of the message: for example, 3 added and 0 updated gives
     * "导入成功：新增3条数据。".
     */
    public void setCompleted(int addSize, int updateSize){
        formPlugin.getPageCache().put("complete",String.valueOf(true));
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("导入成功：","ForcastImportService_6","mmc-mrp-report",new Object[0]));
        if(addSize>0){
            msg.append(String.format(ResManager.loadKDString("新增%s条数据。","ForcastImportService_7","mmc-mrp-report",new Object[0]), addSize));
        }
        if (updateSize > 0) {
            msg.append(String.format(ResManager.loadKDString("更新%s条数据。","ForcastImportService_8","mmc-mrp-report",new Object[0]), updateSize));
        }
        formPlugin.getPageCache().put("completeMsg",msg.toString());
    }

    /**
     * A null or empty parameter list skips the database call; otherwise each array is run as one
     * batch entry of the same SQL.
     */
    public void executeSql(String sql, List<Object[]> params,DBRoute dbRoute){
        if(params == null || params.isEmpty()){
            return;
        }
        DB.executeBatch(dbRoute, sql, params);
    }
}
