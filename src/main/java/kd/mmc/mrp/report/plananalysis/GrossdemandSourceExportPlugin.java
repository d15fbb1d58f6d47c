/*
 * Exports the gross demand source report to an xlsx file and sends it to the browser for download.
 * afterQuery saves the current report filter to the page cache as JSON, and the "export" operation
 * reads it back, so a query must run before an export or the user only gets a tip.
 * beforeDoOperation cancels an export while the report grid has no rows. exportExcel rebuilds the
 * query filters from the cache and writes the header from the saved grid layout, or a fixed
 * twelve-column header when none is saved. It then streams each row of mrp_gdd_source_base into
 * the sheet and hands the file to the temp file cache for download.
 */
package kd.mmc.mrp.report.plananalysis;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.mmc.mrp.common.util.FilePermissionUtil;
import kd.mmc.mrp.report.util.ReportUtil;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 毛需求来源-自定义导出
 *
 */
public class GrossdemandSourceExportPlugin extends AbstractReportFormPlugin {
    /**
     * Records the time taken by each export phase, at warn level.
     */
    private static final Log logger = LogFactory.getLog(GrossdemandSourceExportPlugin.class);

   Map<String, FlexValueFormatter> flexFormaterMap= new HashMap<>();
    /**
     * Checks the grid's row count before the export runs, so an empty report is never queried
     * again and written out as a header-only file.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        if("export".equals(operate.getOperateKey())){
            ReportList list = (ReportList) this.getControl("reportlistap");
            int rowCount = list.getReportModel().getRowCount();
            if (rowCount==0){
                // The cancel message and the tip notification carry the same localized text.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("无数据可导出。","GrossdemandSourceExportPlugin_0",
                        "mmc-mrp-report", new Object[0]));
                 this.getView().showTipNotification(ResManager.loadKDString("无数据可导出。","GrossdemandSourceExportPlugin_0",
                         "mmc-mrp-report", new Object[0]));
            }
        }

    }

    /**
     * The filter is stored again on every query, so an export always uses the most recent query,
     * not the one that was open when the page loaded.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // 缓存本次查询条件，导出时按同一条件重新取数
        this.getPageCache().put("queryCache", SerializationUtils.toJsonString(
                Collections.singletonList(GrossdemandSourceRptQuery.getQueryCache(queryParam.getFilter()))));
    }

    /**
     * Acts only on the "export" key; other operations pass through untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if("export".equals(e.getOperateKey())){
            //导出当前列表页面
            ReportList list = (ReportList) this.getControl("reportlistap");
            exportExcel(list);
        }
    }

    /**
     * Steps run in order: show loading, rebuild filters, write the header, stream the data rows,
     * write the workbook, save it and download it; each early return hides the loading mask first.
     */
    private void exportExcel(ReportList list) {

        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据导出中,请稍等。", "GrossdemandSourceExportPlugin_1",
                "mmc-mrp-report", new Object[0])));

        String queryCache = this.getPageCache().get("queryCache");
        // The key is null when no query has run on this page or the page cache was lost; the
        // export stops before any workbook is created.
        if(queryCache==null){
            this.getView().hideLoading();
            //缓存数据失效
            this.getView().showTipNotification(ResManager.loadKDString("数据导出缓存出现偶发问题，请刷新后再次查询导出。", "GrossdemandSourceExportPlugin_2",
                    "mmc-mrp-report", new Object[0]));
            return;
        }
        //过滤条件
        QFilter caculatelogQFilter = null;
        // Each filter stays null unless its key holds a non-null value in the cached map.
        QFilter materialcodesQFilter = null;
        QFilter materialparentcodesQFilter = null;
        QFilter productmodelsQFilter = null;
        QFilter requirementtypesQFilter = null;

        //准备缓存数据
        List<Map<String, Object>> cachedQueries = SerializationUtils.fromJsonStringToList(queryCache, Map.class);
        if(cachedQueries!=null){
            // Only element 0 is read, matching the single-element list written in afterQuery.
            Map<String, Object> filterValues = cachedQueries.get(0);
            //计划运算号
            Long caculatelog = null;
            if(filterValues.get("caculatelogs")!=null){
                caculatelog = (Long)filterValues.get("caculatelogs");
                if(caculatelog!=null){
                    caculatelogQFilter = new QFilter("caculatelog","=",caculatelog);
                }
            }

            //物料编码
            List<Long> materialcodes = null;
            if(filterValues.get("materialcodes")!=null){
                materialcodes =(List<Long>) filterValues.get("materialcodes");
                if(materialcodes!=null){
                    materialcodesQFilter = new QFilter("materialcode.id","in",materialcodes);
                }
            }
            //父项物料
            List<Long> materialparentcodes = null;
            if(filterValues.get("materialparentcodes")!=null){
                materialparentcodes =(List<Long>) filterValues.get("materialparentcodes");
                if(materialparentcodes!=null){
                    materialparentcodesQFilter =  new QFilter("materialparentcode.id","in",materialparentcodes);
                }
            }
            //产品型号
            List<Long> productmodels = null;
            if(filterValues.get("productmodels")!=null) {
                productmodels = (List<Long>) filterValues.get("productmodels");
                if (productmodels != null) {
                    productmodelsQFilter = new QFilter("productmodel.id", "in", productmodels);
                }
            }

            //需求类型
            String requirementtypes = null;
            if(filterValues.get("requirementtypes")!=null) {
                // requirementtypes is stored as one String and is still used with the "in"
                // operator.
                requirementtypes = (String)filterValues.get("requirementtypes");
                if(requirementtypes!=null){
                    requirementtypesQFilter = new QFilter("requirementtype","in",requirementtypes);
                }
            }
        }

        logger.warn("GrossdemandSourceExportPlugin-readline,数据导出中");
        // An SXSSF workbook streams rows to temporary storage instead of keeping the whole sheet
        // in memory, which suits large result sets.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        // The width computed next is the sheet's column-0 width times 1.2, clamped between 3840
        // and 65280 units; for example, 2048 scales to 2457 and is then raised to 3840.
        SXSSFSheet sheet = wb.createSheet();
        //1.设置列宽
        int width = Math.max(60 * 64, Math.min(255 * 256, sheet.getColumnWidth(0) * 12 / 10));
        //2.获取字段显示配置
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Saved grid layout for this form's "reportlistap" control; its order and hide flags
        // decide which columns are exported and in what order.
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap");


        // Stays true only if every configured column is hidden, which is handled by the error
        // branch below.
        boolean isAllHidden = true;

        // n is both the next header column and the index stored in columnFields, so data cells land under
        // their headers.
        int n = 0;
        //3.创建第一行
        SXSSFRow firstrow = sheet.createRow(n);
        // Maps each sheet column index to the dataset field read for it; every value must be one
        // of the fields selected in the query below.
        Map<Integer, String> columnFields = Maps.newHashMapWithExpectedSize(8);
        // The report's entity type is used to tell whether a column is a base-data reference or a
        // plain value.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // With no saved grid layout, the fixed twelve-column header is used. columnFields stays empty, so
        // each data row takes the fixed-column branch below.
        if(gridConfigs.size()==0){//如果没有配置字段显示，则生成默认的表头

            setDefaultHeader(list, firstrow, sheet, width);

        }else {//如果有配置字段显示，则按照配置的顺序生成表头
            for(int i=0;i<gridConfigs.size();i++){
                GridConfigurationRow gridConfigurationRow = gridConfigs.get(i);
                LocaleString fieldNameLocaleString = gridConfigurationRow.getFieldName();
                String localeValue = fieldNameLocaleString.getLocaleValue();
                String fieldKey = gridConfigurationRow.getFieldKey();
                boolean hide = gridConfigurationRow.isHide();
                if(!hide){
                    isAllHidden = false;
                    firstrow.createCell(n).setCellValue(localeValue);
                    sheet.setColumnWidth(n, width);
                    DynamicProperty property = dataEntityType.getProperty(fieldKey);
                    if(property!=null){
                        Class<?> propertyType = property.getPropertyType();
                        // Reference fields read a display subfield: productmodel and materialgroup
                        // use ".name", the two aux property keys stay bare so ReportUtil can
                        // resolve them, and others use ".number", so materialcode becomes
                        // materialcode.number.
                        if(propertyType.equals(DynamicObject.class)){
                            if("productmodel".equals(fieldKey) || "materialgroup".equals(fieldKey)){
                                columnFields.put(n, fieldKey + ".name");
                            }else if("auxproperty".equals(fieldKey) || "pauxproperty".equals(fieldKey)){
                                columnFields.put(n, fieldKey);
                            }else{
                                columnFields.put(n, fieldKey + ".number");
                            }

                        }else {
                            columnFields.put(n, fieldKey );
                        }
                      n++;
                    }
                }
            }
            // The workbook is closed before returning because nothing will be written or
            // downloaded.
            if(isAllHidden){
                try {
                    wb.close();
                } catch (IOException ex) {

                    throw new KDBizException(ex.getMessage());
                }
                this.getView().hideLoading();
                this.getView().showErrorNotification(ResManager.loadKDString("报表字段全部隐藏时，无法导出。", "GrossdemandSourceExportPlugin_3",
                        "mmc-mrp-report", new Object[0]));
                return;
            }
        }

        Long starttime = 0L;
        Long endtime = 0L;
        // Times the query and the row writing together; the warn log after the loop reports it.
        starttime = System.currentTimeMillis();
        //4.根据列表映射关系获取字段数据
        DataSet dataset = QueryServiceHelper.queryDataSet(GrossdemandSourceExportPlugin.class.getName(),
                "mrp_gdd_source_base",
                "caculatelog.number,materialcode,materialcode.number,materialparentcode,materialparentcode.number,requirementtype,qty,productmodel.name,pbom.number,materialgroup.name,configuredcode.number,pconfiguredcode.number,auxproperty,pauxproperty",
                new QFilter[]{caculatelogQFilter,materialcodesQFilter,materialparentcodesQFilter ,productmodelsQFilter, requirementtypesQFilter},
                null);

        // The finally block closes the dataset even when writing a row throws.
        try {
            // Data starts at row 1 because row 0 holds the header.
            int i = 1;
            DynamicObject sourceEntity;
            while (dataset.hasNext()) {
                // A fresh empty entity for each row is passed to ReportUtil when it resolves aux
                // property display text.
                sourceEntity = BusinessDataServiceHelper.newDynamicObject("mrp_gdd_source_base");
                Row sourceRow = dataset.next();
                SXSSFRow row = sheet.createRow(i);
                // columnFields is filled only from a saved grid layout, so an empty map means the
                // default header was written and the fixed layout below is used.
                if(columnFields!=null && columnFields.size()>0){
                    for (Map.Entry<Integer, String> columnField : columnFields.entrySet()) {
                        // Any field whose name contains "qty" is written as a numeric cell, not as
                        // text.
                        if(columnField.getValue().contains("qty")){
                            row.createCell(columnField.getKey()).setCellValue(sourceRow.getDouble(columnField.getValue()));
                        }else if(columnField.getValue().equals("auxproperty")){
                            // The child aux property is resolved against the materialcode id; the
                            // parent one below uses materialparentcode.
                            String value = ReportUtil.getDisplayValueForReport(sourceEntity,"materialcode",columnField.getValue(),sourceRow.getLong("materialcode"),sourceRow.getLong(columnField.getValue()));
                            row.createCell(columnField.getKey()).setCellValue(value);
                        }else if(columnField.getValue().contains("pauxproperty")){

                            String value = ReportUtil.getDisplayValueForReport(sourceEntity,"materialparentcode",columnField.getValue(),sourceRow.getLong("materialparentcode"),sourceRow.getLong(columnField.getValue()));
                            row.createCell(columnField.getKey()).setCellValue(value);
                        }else {
                            row.createCell(columnField.getKey()).setCellValue(sourceRow.getString(columnField.getValue()));

                        }
                    }
                }else {
                    //计划运算号
                    row.createCell(0).setCellValue(sourceRow.getString("caculatelog.number"));
                    // The fixed layout fills columns 0–11 in the same order as setDefaultHeader,
                    // so any change to one must be mirrored in the other.
                    row.createCell(1).setCellValue(sourceRow.getString("materialcode.number"));
                    String auxproperty = ReportUtil.getDisplayValueForReport(sourceEntity,"materialcode","auxproperty",sourceRow.getLong("materialcode"),sourceRow.getLong("auxproperty"));
                    row.createCell(2).setCellValue(auxproperty);
                    row.createCell(3).setCellValue(sourceRow.getString("configuredcode.number"));
                    row.createCell(4).setCellValue(sourceRow.getString("materialparentcode.number"));
                    String pauxproperty = ReportUtil.getDisplayValueForReport(sourceEntity,"materialparentcode","pauxproperty",sourceRow.getLong("materialparentcode"),sourceRow.getLong("pauxproperty"));
                    row.createCell(5).setCellValue(pauxproperty);
                    row.createCell(6).setCellValue(sourceRow.getString("pconfiguredcode.number"));
                    row.createCell(7).setCellValue(sourceRow.getString("requirementtype"));
                    // qty is read as a string and converted, so the cell holds a number.
                    row.createCell(8).setCellValue(new Double(sourceRow.getString("qty")));
                    row.createCell(9).setCellValue(sourceRow.getString("productmodel.name"));
                    row.createCell(10).setCellValue(sourceRow.getString("pbom.number"));
                    row.createCell(11).setCellValue(sourceRow.getString("materialgroup.name"));
                }
                // Advances to the next sheet row only after all cells of the current row are
                // written.
                i++;
            }

        }finally {
            if(dataset!=null){
                dataset.close();
            }
        }
        endtime = System.currentTimeMillis();
        logger.warn(String.format("GrossdemandSourceExportPlugin-time,读取数据的耗时: %s MS", endtime - starttime));
        // Writes the whole workbook into memory, then stores it in the temp file cache under a
        // localized file name to get a download URL.
        try {
            starttime = System.currentTimeMillis();
            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;

            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            String tempUrl = cache.saveAsUrl(ResManager.loadKDString("毛需求来源.xlsx", 
            		"GrossdemandSourceExportPlugin_4", "mmc-mrp-report", new Object[0]),
                    inStream, timeout);
            
            // Registers the temp URL for this app and entity with a fixed permission item id
            // before the view downloads it.
            FilePermissionUtil.addFilePermission(tempUrl,this.getView().getFormShowParameter().getServiceAppId(),
                    this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            endtime = System.currentTimeMillis();
            logger.warn(String.format("GrossdemandSourceExportPlugin-time,写下载文件的耗时: %s MS", endtime - starttime));
            
            starttime = System.currentTimeMillis();
            // Starts the browser download from the temp URL; the warn log below records how long
            // this call took.
            this.getView().download(tempUrl);
            endtime = System.currentTimeMillis();
            logger.warn(String.format("GrossdemandSourceExportPlugin-time,下载文件的耗时: %s MS", endtime - starttime));
            
            // 关闭内存流
            outStream.close();
            // The streams and the workbook are closed only on the success path.
            inStream.close();
            // 关闭工作簿
            wb.close();

        } catch (IOException ex) {

            // An IOException from writing or closing surfaces as a KDBizException carrying only
            // its message.
            throw new KDBizException(ex.getMessage());
        }
        // Reached only after a successful download, ending the loading mask shown at the start.
        this.getView().hideLoading();

    }

    /**
     * Writes the twelve default header cells, columns 0–11, each at the same width; the order
     * matches the fixed data layout in exportExcel.
     */
    private void setDefaultHeader(ReportList list, SXSSFRow firstrow, SXSSFSheet sheet, int width) {
        //计划运算号
        firstrow.createCell(0).setCellValue(ResManager.loadKDString("计划运算号",
                "GrossdemandSourceExportPlugin_5", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(0, width);
        //编码
        firstrow.createCell(1).setCellValue(ResManager.loadKDString("编码", 
        		"GrossdemandSourceExportPlugin_6", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(1, width);

        firstrow.createCell(2).setCellValue(ResManager.loadKDString("辅助属性", 
        		"GrossdemandSourceExportPlugin_14", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(2, width);

        firstrow.createCell(3).setCellValue(ResManager.loadKDString("配置号", 
        		"GrossdemandSourceExportPlugin_7", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(3, width);
        //父项编码
        firstrow.createCell(4).setCellValue(ResManager.loadKDString("父项编码", 
        		"GrossdemandSourceExportPlugin_8", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(4, width);

        firstrow.createCell(5).setCellValue(ResManager.loadKDString("父项辅助属性", 
        		"GrossdemandSourceExportPlugin_15", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(5, width);
        
        //父项配置号
        firstrow.createCell(6).setCellValue(ResManager.loadKDString("父项配置号", 
        		"GrossdemandSourceExportPlugin_9", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(6, width);
        //需求类型
        firstrow.createCell(7).setCellValue(ResManager.loadKDString("需求类型", 
        		"GrossdemandSourceExportPlugin_10", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(7, width);
        //数量
        firstrow.createCell(8).setCellValue(ResManager.loadKDString("数量", 
        		"GrossdemandSourceExportPlugin_11", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(8, width);
        //产品型号
        firstrow.createCell(9).setCellValue(ResManager.loadKDString("产品型号", 
        		"GrossdemandSourceExportPlugin_12", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(9, width);
        //PBOM
        firstrow.createCell(10).setCellValue("PBOM");
        sheet.setColumnWidth(10, width);
        //编码分类
        firstrow.createCell(11).setCellValue(ResManager.loadKDString("编码分类", 
        		"GrossdemandSourceExportPlugin_13", "mmc-mrp-report", new Object[0]));
        sheet.setColumnWidth(11, width);
    }

}
