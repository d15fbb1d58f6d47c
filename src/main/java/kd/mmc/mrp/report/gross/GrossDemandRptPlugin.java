/*
 * Drives a gross-demand report form over the peg info data of one plan run. On new data it
 * preselects the most recently started plan run that matches fixed filters, stores the id of that
 * run's peg info bill in the "id" field and fills the start and end week combos. Before each
 * query, verifyQuery checks the filters and refreshes "id". After the query, afterQuery submits a
 * task for the parent-demand list and rebuilds the summary entry entryentity_2. beforeDoOperation
 * checks each export button and afterDoOperation runs it, writing an SXSSF workbook that is
 * offered as a temp-file download; "id" is the shared state that the batch exports read.
 */
package kd.mmc.mrp.report.gross;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.entity.gross.MaterialGroupEntity;
import kd.mmc.mrp.common.entity.gross.MaterialInfo;
import kd.mmc.mrp.common.entity.gross.RequireTypeSummaryEntity;
import kd.mmc.mrp.common.util.FilePermissionUtil;
import kd.mmc.mrp.common.util.ShowTipsUtil;
import kd.mmc.mrp.report.util.ReportUtil;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Registered as the F7 listener of the plan run field in registerListener, so beforeF7Select can
 * narrow that field's selection list.
 */
public class GrossDemandRptPlugin extends AbstractReportFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Number of week entries offered by both time combos, so the captions run from W1 to W300 and
     * the values from "1" to "300".
     */
    private static final int DEFAULT_TIME_COUNT = 300;

    private static final Log logger = LogFactory.getLog(GrossDemandRptPlugin.class);
    /**
     * 计划运算号-列表
     */
    private static final String FILTER_OPERATION = "caculatelogs";

    @Override
    public void afterCreateNewData(EventObject e){
        // The same run type, status and non-simulation filters that beforeF7Select adds, plus a
        // clearstatus condition, so the preselected run is one the user could also pick by hand.
        QFilter[] filters = {
                new QFilter("runtype", "=", "A"),
                new QFilter("calculatestatus", "=", "A"),
                new QFilter("clearstatus", "!=", 'B'),
                new QFilter("operatmodekey", "!=", "mrp_simulation")};

        String number = null;
        // Sorting by startdate descending with a limit of 1 yields only the latest run. Its id
        // fills the plan run field and its number is kept to find the peg info bill.
        try (DataSet rows = ORM.create().queryDataSet(getPluginName(), "mrp_caculate_log", "id,number",
                filters, "startdate desc", 1)) {
            if (rows.hasNext()) {
                Row row = rows.next();
                getModel().setValue(FILTER_OPERATION, row.getLong(0));
                number = row.getString(1);
            }
        }

        // The peg info bill is matched by billno against the run number. When no run was found,
        // number stays null and the query is made with that null; when no bill matches, "id" is
        // left untouched.
        DynamicObject[] pegInfos = BusinessDataServiceHelper
                .load("mrp_peginfodata", "id", new QFilter[] {new QFilter("billno", "=", number)});
        if (pegInfos.length != 0) {
            getModel().setValue("id", pegInfos[0].getLong("id"));
        }
        // Both combos get the same item list, so start and end offer identical week choices.
        ComboEdit starttime=getView().getControl("starttime");
        ComboEdit endtime=getView().getControl("endtime");
        List<ComboItem> propertyItems=new ArrayList<>(DEFAULT_TIME_COUNT);
        ComboItem comboItem =null;

        for (int i=0;i < DEFAULT_TIME_COUNT;i++) {
            String week="W"+(i+1);
            comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(week));
            comboItem.setValue((i+1) + "");
            propertyItems.add(comboItem);
        }
        starttime.setComboItems(propertyItems);
        endtime.setComboItems(propertyItems);
        // The default range is W1 to W90, which passes the end-not-before-start check in
        // verifyQuery.
        getModel().setValue("starttime","1");
        getModel().setValue("endtime","90");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl can return null when the form has no such field, so the listener is only
        // added when the control exists.
        BasedataEdit operationEdit = getControl(FILTER_OPERATION);
        if (operationEdit != null) {
            operationEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Checks that each export has something to work on. Cancelling here stops the operation,
        // so the matching branch in afterDoOperation does not build a file.
        FormOperate operate = (FormOperate) e.getSource();
        if ("export1".equals(operate.getOperateKey()) ) {
            // "id" holds the peg info bill id; both null and 0L count as "not resolved yet". That
            // happens when no bill matched the chosen plan run.
            if (getModel().getValue("id") == null || getModel().getValue("id").equals(0L)) {
                getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。", "GrossDemandRptPlugin_0",
                        "mmc-mrp-report", new Object[0]));
                e.setCancel(true);
            } else if (StringUtils.isBlank(getModel().getValue("starttime")) || StringUtils.isBlank(getModel().getValue("endtime"))) {
                // The export parses both week combos, so a cleared one is asked for as the query does.
                getView().showTipNotification(ShowTipsUtil.appendShowTips(new String[] {ResManager.loadKDString(
                        "开始时间、结束时间", "GrossDemandRptPlugin_22", "mmc-mrp-report", new Object[0])}));
                e.setCancel(true);
            }
        }else if ("export2".equals(operate.getOperateKey())){
            // export2 exports the requirement-type list, so it is refused when that list has no
            // loaded rows.
            ReportList list = this.getControl("reportllistap");
            int rowCount = list.getReportModel().getRowCount();
            if (rowCount == 0) {
                getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "GrossDemandRptPlugin_1",
                        "mmc-mrp-report", new Object[0]));
                e.setCancel(true);
            }
        }else if ("export3".equals(operate.getOperateKey())){
            // export3 exports the parent-demand list and is refused in the same way when that list
            // is empty.
            ReportList list = this.getControl("reportparentlistap");
            int rowCount = list.getReportModel().getRowCount();
            if (rowCount == 0) {
                getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "GrossDemandRptPlugin_1",
                        "mmc-mrp-report", new Object[0]));
                e.setCancel(true);
            }
        }else if ("export4".equals(operate.getOperateKey())){
            // Checks the entry grid entryentity_1 for rows.
            if (getModel().getEntryRowCount("entryentity_1") == 0) {
                getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "GrossDemandRptPlugin_1",
                        "mmc-mrp-report", new Object[0]));
                e.setCancel(true);
            }
        }else if ("export5".equals(operate.getOperateKey())){
            // export5 exports the summary entry that fillSummary2 fills, so it needs at least one
            // row there.
            if (getModel().getEntryRowCount("entryentity_2") == 0) {
                getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "GrossDemandRptPlugin_1",
                        "mmc-mrp-report", new Object[0]));
                e.setCancel(true);
            }
        }else if("export6".equals(operate.getOperateKey())){
            // export6 hands the whole bill to a progress form and needs only the resolved bill id,
            // not loaded rows.
            if (getModel().getValue("id") == null || getModel().getValue("id").equals(0L)) {
                getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。", "GrossDemandRptPlugin_0",
                        "mmc-mrp-report", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Dispatches by operation key to the export routines. An IOException from any of them is
        // only logged, so the user gets no tip for it.
        try {
            if ("export1".equals(args.getOperateKey())) {
                ReportList list = this.getControl("reportllistap");
                exportExcel1(list);
            } else if ("export2".equals(args.getOperateKey())) {
                ReportList list = this.getControl("reportllistap");
                exportExcel2(list);
            } else if ("export3".equals(args.getOperateKey())) {
                ReportList list = this.getControl("reportparentlistap");
                exportExcel3(list);
            }else if ("export5".equals(args.getOperateKey())) {
                exportExcel5();
            }else if ("export6".equals(args.getOperateKey())) {
                ReportList list = this.getControl("reportllistap");
                exportExcel6(list);
            }
        } catch (IOException e1) {
            logger.error("导出毛需求数据报错：", e1);
        }
    }

    /**
     * Opens the modal form mrp_showprogress and passes the bill id and the week/month choice as
     * custom parameters. The export work itself is done by the plugin class attached to that form,
     * and closing it fires the "export" close callback on this plugin.
     */
    private void exportExcel6(ReportList list) {
        Long id = (Long) getModel().getValue("id");
        String type = (String)getModel().getValue("radiogroupfield");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mrp_showprogress");
        showParameter.setCloseCallBack(new CloseCallBack(this, "export"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("id",id);
        showParameter.setCustomParam("radiogroupfield",type);
        showParameter.addCustPlugin("kd.mmc.mrp.report.gross.GrossDemandAllExport");
        this.getView().showForm(showParameter);
    }

    /**
     * Writes the summary entry entryentity_2 to a sheet with six columns: material number,
     * auxiliary property text, configured code number, summary item name, quantity and share.
     */
    private void exportExcel5() throws IOException {
        this.getView()
                .showLoading(new LocaleString(ResManager.loadKDString("数据导出中，请稍等。", "GrossDemandRptPlugin_2",
                        "mmc-mrp-report", new Object[0])));
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        SXSSFWorkbook workbook = null;
        try {
            workbook = new SXSSFWorkbook();
            SXSSFSheet sheet = workbook.createSheet();
            SXSSFRow firstrow = sheet.createRow(0);

            firstrow.createCell(0).setCellValue(ResManager.loadKDString("物料", "GrossDemandRptPlugin_3",
                    "mmc-mrp-report", new Object[0]));
            firstrow.createCell(1).setCellValue(ResManager.loadKDString("辅助属性","GrossDemandRptPlugin_19",
                    "mmc-mrp-report", new Object[0]));
            firstrow.createCell(2).setCellValue(ResManager.loadKDString("配置号", "GrossDemandRptPlugin_4",
                    "mmc-mrp-report", new Object[0]));
            firstrow.createCell(3).setCellValue(ResManager.loadKDString("汇总项", "GrossDemandRptPlugin_5",
                    "mmc-mrp-report", new Object[0]));
            firstrow.createCell(4).setCellValue(ResManager.loadKDString("合计", "GrossDemandRptPlugin_6",
                    "mmc-mrp-report", new Object[0]));
            firstrow.createCell(5).setCellValue(ResManager.loadKDString("占比", "GrossDemandRptPlugin_7",
                    "mmc-mrp-report", new Object[0]));

            // Entry row i goes to sheet row i + 1 because row 0 holds the header.
            int n = getModel().getEntryRowCount("entryentity_2");
            for (int i = 0; i < n; i++) {
                String summaryName = " ";

                SXSSFRow row = sheet.createRow(i + 1);
                // Reads the material number directly, so every summary row needs a material;
                // fillSummary2 sets one on each row it creates.
                row.createCell(0).setCellValue(
                        ((DynamicObject) this.getModel().getValue("pmaterial_4", i)).getString("number"));

                String value = "";
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity_2", i);
                // The auxiliary property is a flex field, so its display text is built by
                // FlexValueFormatter from the row entity and the field's base property.
                IDataEntityProperty dataEntityProperty =
                        entryRowEntity.getDataEntityType().getProperties().get("auxproperty_4");
                FlexValueFormatter flexValueFormat = new FlexValueFormatter();
                FlexProp fieldProperty = (FlexProp) dataEntityProperty;
                Object srcValue = flexValueFormat.getDisplayValueForReport(entryRowEntity, fieldProperty,
                        fieldProperty.getBasePropertyKey());
                // The formatter returns either an ArrayList of display parts, which are joined
                // with ";", or a single value, whose toString is used.
                if (srcValue instanceof ArrayList) {
                    value = String.join(";", (ArrayList) srcValue);
                } else {
                    value = srcValue.toString();
                }

                row.createCell(1).setCellValue(value);

                DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode_4", i);
                // A row without a configured code gets an empty cell rather than a failed lookup.
                String configuredcodeNumber = configuredcode == null ? "" : configuredcode.getString("number");
                row.createCell(2).setCellValue(configuredcodeNumber);

                // summaryName starts as a single space, so rows whose summary item is empty still
                // get a non-empty text cell.
                DynamicObject summary = (DynamicObject) this.getModel().getValue("summary_4", i);
                if (summary != null) {
                    summaryName = summary.getLocaleString("name").getLocaleValue();
                }
                row.createCell(3).setCellValue(summaryName);

                // fillSummary2 stores qty_4 as a plain decimal string. Parsing it into a Double
                // makes the cell numeric, for example "12.5" becomes 12.5.
                row.createCell(4).setCellValue(new Double(this.getModel().getValue("qty_4", i).toString()));

                // The share is already text such as "31.25%" and is written as text.
                row.createCell(5).setCellValue(this.getModel().getValue("pct_4", i).toString());
            }

            // The workbook is serialized into memory and stored in the temp file cache under a
            // localized file name with a timeout of 7200. The URL is then registered through
            // FilePermissionUtil for this app and form entity before the view downloads it.
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            String tempUrl = cache.saveAsUrl(
                    ResManager.loadKDString("毛需求查询-汇总.xlsx", "GrossDemandRptPlugin_8",
                            "mmc-mrp-report", new Object[0]),
                    inStream, timeout);
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                    this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            this.getView().download(tempUrl);

        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (workbook != null) {
                workbook.close();
            }
        }
        this.getView().hideLoading();
    }


    /**
     * Shows the loading mask while getAllDatas builds and downloads the batch export for the
     * resolved bill.
     */
    private void exportExcel1(ReportList list) {
        this.getView()
                .showLoading(new LocaleString(ResManager.loadKDString("数据导出中，请稍等。", "GrossDemandRptPlugin_2",
                        "mmc-mrp-report", new Object[0])));
        getAllDatas();
        this.getView().hideLoading();
    }

    /**
     * Builds the batch export for the bill in "id". It collects the distinct supply material ids
     * of the bill's entries, then sums supply quantities per material, configured code, auxiliary
     * property, requirement type and supply date, and passes the grouped rows to dealData.
     */
    private void getAllDatas() {
        Long id = (Long)getModel().getValue("id");
        String type = (String)getModel().getValue("radiogroupfield");
        Set<Long> materialSet = new HashSet<>();
        // Raw SQL against the entry table on the scm route, with fid bound to the bill id. The
        // resulting set drives the per-material loop and the number lookups in dealData.
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("scm"),
                "select distinct fsupplymaterialid from t_mrp_peginfodataentry where fid = ?", new Object[] {id})) {
            for (Row row : dataSet) {
                materialSet.add(row.getLong("fsupplymaterialid"));
            }
        }

        // The aliases equal the field keys of the reportllistap columns, so dealData can filter on
        // cmaterial_1 and match columns by key.
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.supplymaterial cmaterial_1,");
        sql.append("entryentity.supplyauxpty auxproperty_1,");
        sql.append("entryentity.configuredcodesup configuredcode_1,");
        sql.append("entryentity.requirebilltpye requiresource_1,");
        sql.append("entryentity.supplyqty supplyqty,");
        sql.append("entryentity.supplydate supplydate");
        QFilter billFilter = new QFilter("id", "=", id);
        // Entries without a supply date are left out, since dealData places each quantity into a
        // period by that date.
        QFilter datedFilter = new QFilter("entryentity.supplydate", "is not null", "");
        // groupBy and sum merge matching entries. For example, two entries with the same material,
        // code, property, requirement type and date and quantities 5 and 3 become one row with
        // supplyqty 8.
        try (DataSet groupedRows = QueryServiceHelper
                .queryDataSet(getClass().getName(), "mrp_peginfodata", sql.toString(), new QFilter[] {billFilter, datedFilter}, null)
                .groupBy(new String[] {"cmaterial_1", "configuredcode_1", "auxproperty_1", "requiresource_1",
                        "supplydate"})
                .sum("supplyqty").finish()) {
            // dealData is only reached when at least one dated, grouped row exists; otherwise the
            // user gets a no-data tip.
            if (groupedRows.hasNext()) {
                try {
                    dealData(materialSet, groupedRows, id,type);
                } catch (IOException e) {
                    logger.error("导出毛需求数据报错：", e);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "GrossDemandRptPlugin_9",
                        "mmc-mrp-report", new Object[0]));
            }
        }

    }


    /**
     * Turns the grouped rows into one sheet laid out like the reportllistap columns. For each
     * material it adds up quantities per configured code and auxiliary property into week or month
     * buckets plus a total, then writes one row per such combination. Requirement types are
     * merged, so the requirement-source column shows only the total label.
     */
    private void dealData(Set<Long> materialIdSet, DataSet dataSet, Long id, String type) throws IOException {
        // Radio value "1" selects week buckets; any other value selects month buckets.
        final boolean isWeek = ("1".equals(type));
        Calendar periodStart = Calendar.getInstance();

        // Maps material id to material number for the first column of each row.
        Map<Long, String> numberMap = new HashMap<>(materialIdSet.size());
        try (DataSet numberRows = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material", "id,number",
                new QFilter[] {new QFilter("id", "in", materialIdSet)}, null)) {
            for (Row row : numberRows) {
                numberMap.put(row.getLong("id"), row.getString("number"));
            }
        }

        ReportList list = this.getControl("reportllistap");
        List<AbstractReportColumn> columns = list.getReportModel().getColumns();

        // Only the earliest supply date of the bill is needed, hence the ascending sort with a
        // limit of 1. Undated entries are left out, since nulls may sort first.
        DynamicObjectCollection firstSupply = QueryServiceHelper.query("mrp_peginfodata", "id,createtime,entryentity.supplydate",
                new QFilter[] {new QFilter("id", "=", id), new QFilter("entryentity.supplydate", "is not null", "")},
                "entryentity.supplydate asc", 1);
        // get(0) relies on at least one dated entry. getAllDatas calls this method only when the
        // dated, grouped query returned rows, so the list is not empty on that path.
        Date createTime = firstSupply.get(0).getDate("createtime");
        Date supplydate = firstSupply.get(0).getDate("entryentity.supplydate");
        if(supplydate == null){
            return;
        }

        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        SXSSFWorkbook workbook = null;
        try {
            workbook = new SXSSFWorkbook();
            SXSSFSheet sheet = workbook.createSheet();
            SXSSFRow firstrow = sheet.createRow(0);

            // The header repeats the report captions in column order, and columnKeys keeps the
            // field keys for the month check below.
            List<String> columnKeys = new ArrayList<>(columns.size());
            for (int i = 0,n = columns.size(); i < n; i++) {
                ReportColumn column = (ReportColumn) columns.get(i);
                SXSSFCell cell = firstrow.createCell(i, CellType.STRING);
                cell.setCellValue(column.getCaption().toString());
                columnKeys.add(column.getFieldKey());
            }
            int rowNum=1;
            // Both combo values are parsed as week numbers; beforeDoOperation refuses export1 when
            // either is blank.
            Integer starttime = Integer.valueOf((String)this.getModel().getValue("starttime"));
            Integer endtime = Integer.valueOf((String) this.getModel().getValue("endtime"));

            // The base date is the earlier of the bill's create time and its first supply date.
            // For example, a bill created on the 10th of a month with its first supply on the 3rd
            // starts from the 3rd.
            if(createTime!=null && supplydate!=null && createTime.compareTo(supplydate)<0){
                periodStart.setTime(createTime);
            }else{
                periodStart.setTime(supplydate);
            }

            // Maps configured code id to number, covering every code of the supplied materials,
            // for the configured code column.
            Map<Long, String> configuredcodeMaps = new HashMap<>(materialIdSet.size());
            try (DataSet configuredcodedatas = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_configuredcode",
                    "id,number", new QFilter[] {new QFilter("material", "in", materialIdSet)}, null)) {
                for (Row row : configuredcodedatas) {
                    configuredcodeMaps.put(row.getLong("id"), row.getString("number"));
                }
            }

            // Moves the base date forward by starttime - 1 weeks. With starttime 3 the buckets
            // start two weeks after the base date; with starttime 1 the base date is kept.
            periodStart.add(Calendar.WEEK_OF_YEAR, (starttime - 1));//开始时间

            for (Long materialId : materialIdSet) {
                // Each material filters a copy, so the shared grouped set can be filtered again
                // for the next material.
                DataSet rowsOfMaterial = dataSet.copy().filter("cmaterial_1 = " + materialId.toString());

                // Rows of this material are merged by MaterialInfo, built from the material,
                // configured code and auxiliary property ids, so different requirement types and
                // dates with the same key feed one summary entity.
                Map<MaterialInfo, RequireTypeSummaryEntity> sumEntityMap = Maps.newHashMapWithExpectedSize(materialIdSet.size());
                for (Row row : rowsOfMaterial) {
                    Date date = row.getDate("supplydate");
                    Long configuredcode = row.getLong("configuredcode_1");
                    Long auxproperty = row.getLong("auxproperty_1");

                    MaterialInfo materialInfo = new MaterialInfo(materialId, configuredcode, auxproperty);
                    RequireTypeSummaryEntity sumEntity = sumEntityMap.get(materialInfo);
                    if (sumEntity == null) {
                        // The entity is built with the bucket count (the weeks from start to end,
                        // both included) and the shifted base date. Its qty map holds the valid
                        // period keys plus "total".
                        sumEntity = new RequireTypeSummaryEntity(isWeek,
                                (endtime - (starttime - 1)), periodStart.getTime(), materialId, configuredcode,
                                ResManager.loadKDString("合计","GrossDemandRptPlugin_6", "mmc-mrp-report", new Object[0]));
                    }

                    // In week mode the date is moved back to the Monday of its week. Sunday is
                    // treated as day 8 and the date is shifted by MONDAY minus day. For example, a
                    // Wednesday (4) moves back 2 days and a Sunday (8) moves back 6 days.
                    BigDecimal qty = row.getBigDecimal("supplyqty");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    if (isWeek) {
                        cal.setFirstDayOfWeek(Calendar.MONDAY);
                        int day = cal.get(Calendar.DAY_OF_WEEK);
                        if (day == Calendar.SUNDAY) {
                            day = 8;
                        }
                        cal.add(Calendar.DATE, cal.getFirstDayOfWeek() - day);
                        // The bucket key is year/month/day without zero padding. Quantities whose
                        // Monday key is not among the entity's period keys are skipped, so dates
                        // outside the chosen week range add nothing, not even to "total".
                        String dateString = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE);
                        if(sumEntity.getQtyMap().containsKey(dateString)){
                            sumEntity.getQtyMap().put(dateString, qty.add(sumEntity.getQtyMap().get(dateString)));
                            sumEntity.getQtyMap().put("total", qty.add(sumEntity.getQtyMap().get("total")));
                        }

                    } else {
                        // In month mode the key is year/month with a 1-based month. A quantity
                        // counts only if the entity has that period key and the report also shows
                        // a column with that key.
                        String monthOfYear = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1);
                        if (sumEntity.getQtyMap().containsKey(monthOfYear) && columnKeys.contains(monthOfYear)) {
                            sumEntity.getQtyMap().put(monthOfYear, qty.add(sumEntity.getQtyMap().get(monthOfYear)));
                            sumEntity.getQtyMap().put("total", qty.add(sumEntity.getQtyMap().get("total")));
                        }
                    }
                    // Stores the entity, which covers the first row of a key when the entity was
                    // created just above.
                    sumEntityMap.put(materialInfo, sumEntity);
                }
                // Closes the filtered copy for this material before its rows are written.
                rowsOfMaterial.close();

                // A new, never-saved peg info object is used only to supply an entry object of the
                // right type, which ReportUtil needs to render the auxiliary property text for
                // this material.
                DynamicObject peginfodata = BusinessDataServiceHelper.newDynamicObject("mrp_peginfodata");
                DynamicObjectCollection entryentitys = peginfodata.getDynamicObjectCollection("entryentity");
                for (Map.Entry<MaterialInfo, RequireTypeSummaryEntity> entry : sumEntityMap.entrySet()) {
                    DynamicObject entryentity = new DynamicObject(entryentitys.getDynamicObjectType());

                    RequireTypeSummaryEntity sumEntity = entry.getValue();
                    MaterialInfo materialInfo = entry.getKey();
                    Long configuredcode = materialInfo.getConfiguredcode();
                    Long auxproperty = materialInfo.getAuxproperty();

                    String auxpropertyStr = ReportUtil.getDisplayValueForReport(entryentity, "supplymaterial",
                            "supplyauxpty", materialId, auxproperty);


                    SXSSFRow row = sheet.createRow(rowNum);

                    BigDecimal qty;
                    // Columns are filled by key. Material, property and configured code come from
                    // the lookups above, the requirement-source column gets the total label, fseq
                    // gets the running sheet row number, and any other key reads the matching
                    // period or "total" value from qtyMap, with 0 when absent.
                    for (int k = 0,m = columns.size(); k < m; k++) {

                        ReportColumn column = (ReportColumn)columns.get(k);
                        if ("cmaterial_1".equals(column.getFieldKey())) {
                            row.createCell(k).setCellValue(numberMap.get(materialId));
                        } else if ("auxproperty_1".equals(column.getFieldKey())) {
                            row.createCell(k).setCellValue(auxpropertyStr);
                        } else if ("configuredcode_1".equals(column.getFieldKey())) {
                            row.createCell(k).setCellValue(configuredcodeMaps.get(configuredcode));
                        } else if ("requiresource_1".equals(column.getFieldKey())) {
                            row.createCell(k).setCellValue(ResManager.loadKDString("合计","GrossDemandRptPlugin_6", "mmc-mrp-report", new Object[0]));
                        } else if ("fseq".equals(column.getFieldKey())) {
                            row.createCell(k).setCellValue(rowNum);
                        }
                        else {
                            qty = sumEntity.getQtyMap().get(column.getFieldKey());
                            if(qty==null){
                                qty = BigDecimal.ZERO;
                            }
                            // The BigDecimal is converted through its string form into a Double so
                            // the cell is numeric.
                            row.createCell(k).setCellValue(new Double(qty.toString()));
                        }
                    }
                    rowNum++;
                }
            }
            // Same download path as exportExcel5, under the batch-export file name.
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);

            inStream = new ByteArrayInputStream(outStream.toByteArray());

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            String tempUrl = cache.saveAsUrl(
                    ResManager.loadKDString("毛需求查询-需求类型汇总-批量导出.xlsx", "GrossDemandRptPlugin_10",
                            "mmc-mrp-report", new Object[0]),
                    inStream, timeout);
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                    this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            this.getView().download(tempUrl);

            outStream.close();
            inStream.close();
            workbook.close();
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (workbook != null) {
                workbook.close();
            }
        }

    }


    /**
     * Writes the rows currently loaded in the requirement-type list, using the list's own column
     * captions as the header.
     */
    private void exportExcel2(ReportList list) throws IOException {

        this.getView()
                .showLoading(new LocaleString(ResManager.loadKDString("数据导出中，请稍等。", "GrossDemandRptPlugin_2",
                        "mmc-mrp-report", new Object[0])));

        List<AbstractReportColumn> columns = list.getReportModel().getColumns();

        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        SXSSFWorkbook workbook = null;
        try {
            workbook = new SXSSFWorkbook();
            SXSSFSheet sheet = workbook.createSheet();
            SXSSFRow firstrow = sheet.createRow(0);

            for (int i = 0,n = columns.size(); i < n; i++) {
                AbstractReportColumn abstractReportColumn = columns.get(i);
                firstrow.createCell(i).setCellValue(abstractReportColumn.getCaption().toString());
            }
            int rowNum=1;
            // Report model rows are read from 1 to getRowCount inclusive, matching sheet rows 1 to
            // n under the header.
            for(int i = 1,n = list.getReportModel().getRowCount(); i <= n; i++){
                DynamicObject rowData = list.getReportModel().getRowData(i);
                SXSSFRow row = sheet.createRow(rowNum);
                for (int k = 0,m = columns.size(); k < m; k++) {
                    ReportColumn column = (ReportColumn) columns.get(k);
                    if ("cmaterial_1".equals(column.getFieldKey())) {
                        // The material number is read without a null check, so every row needs a
                        // material.
                        row.createCell(k).setCellValue(rowData.getDynamicObject(column.getFieldKey()).getString("number"));
                    }
                    else if ("configuredcode_1".equals(column.getFieldKey())) {
                        DynamicObject configuredcode = rowData.getDynamicObject(column.getFieldKey());
                        String number = "";
                        if (configuredcode != null) {
                            number = configuredcode.getString("number");
                        }
                        row.createCell(k).setCellValue(number);
                    } else if ("auxproperty_1".equals(column.getFieldKey())) {
                        String value = "";
                        FlexValueFormatter flexValueFormat = new FlexValueFormatter();
                        FlexProp fieldProperty = (FlexProp) column.getFieldProperty();
                        Object srcValue = flexValueFormat.getDisplayValueForReport(rowData, fieldProperty,
                                fieldProperty.getBasePropertyKey());
                        if (srcValue instanceof ArrayList) {
                            value = String.join(";", (ArrayList) srcValue);
                        } else {
                            value = srcValue.toString();
                        }
                        row.createCell(k).setCellValue(value);
                    }
                    else if ("requiresource_1".equals(column.getFieldKey())) {
                        // The requirement source is written as its stored string.
                        row.createCell(k).setCellValue(rowData.getString(column.getFieldKey()));
                    }
                    else {
                        // Every other column is a quantity, parsed from its string form into a
                        // numeric cell.
                        row.createCell(k).setCellValue(new Double(rowData.getString(column.getFieldKey())));
                    }
                }
                rowNum++;
            }

            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            String tempUrl = cache.saveAsUrl(
                    ResManager.loadKDString("毛需求查询-需求类型汇总.xlsx", "GrossDemandRptPlugin_11",
                            "mmc-mrp-report", new Object[0]),
                    inStream, timeout);
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                    this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            this.getView().download(tempUrl);
            outStream.close();
            inStream.close();
            workbook.close();
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (workbook != null) {
                workbook.close();
            }
        }
        this.getView().hideLoading();
    }

    /**
     * Writes the rows loaded in the parent-demand list, one sheet row per report row with the
     * column order of the list.
     */
    private void exportExcel3(ReportList list) throws IOException {
        this.getView()
                .showLoading(new LocaleString(ResManager.loadKDString("数据导出中，请稍等。", "GrossDemandRptPlugin_2",
                        "mmc-mrp-report", new Object[0])));

        List<AbstractReportColumn> columns = list.getReportModel().getColumns();
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        SXSSFWorkbook workbook = null;
        try {
            workbook = new SXSSFWorkbook();
            SXSSFSheet sheet = workbook.createSheet();
            SXSSFRow firstrow = sheet.createRow(0);

           int headerCell = 0;
            for (int i = 0,n = columns.size(); i < n; i++) {
                AbstractReportColumn abstractReportColumn = columns.get(i);
                firstrow.createCell(headerCell).setCellValue(abstractReportColumn.getCaption().toString());
                headerCell++;
            }

            for(int i = 1,n = list.getReportModel().getRowCount(); i <= n; i++){
                DynamicObject rowData = list.getReportModel().getRowData(i);
                // Report rows start at 1, so report row i goes straight to sheet row i below the
                // header.
                SXSSFRow row = sheet.createRow(i);
                int cell = 0;
                for (AbstractReportColumn c :  columns) {
                    ReportColumn column = (ReportColumn) c;
                    // The cell content depends on the column key. Base data columns give their
                    // number (empty when unset), the parent name column reads pmaterial_2's name,
                    // flex columns give joined display text, user columns give the user name,
                    // pct_1 stays text, and the rest are numbers.
                    switch(column.getFieldKey()){
                        case "cmaterial_2":
                        case "configuredcode_2":
                        case "pmaterial_2":
                        case "pconfiguredcode_2":
                            DynamicObject data = rowData.getDynamicObject(column.getFieldKey());
                            String dataNumber = (data == null)?"":data.getString("number");
                            row.createCell(cell).setCellValue(dataNumber);
                            break;
                        case "pmaterialname_2":
                            // The name is read from pmaterial_2 whatever this column's own key is,
                            // and without a null check.
                            row.createCell(cell).setCellValue(rowData.getDynamicObject("pmaterial_2").getString("name"));
                            break;
                        case "auxproperty_2":
                        case "pauxproperty_2":
                            String value = "";
                            FlexValueFormatter flexValueFormat = new FlexValueFormatter();
                            FlexProp fieldProperty = (FlexProp) column.getFieldProperty();
                            Object srcValue = flexValueFormat.getDisplayValueForReport(rowData, fieldProperty,
                                    fieldProperty.getBasePropertyKey());
                            if (srcValue instanceof ArrayList) {
                                value = String.join(";", (ArrayList) srcValue);
                            } else {
                                value = srcValue.toString();
                            }
                            row.createCell(cell).setCellValue(value);
                            break;
                        case "demuser_2":
                            if(rowData.getDynamicObject(column.getFieldKey()) == null){
                                row.createCell(cell).setCellValue("");
                            }else {
                                row.createCell(cell).setCellValue(rowData.getDynamicObject("demuser_2").getString("name"));
                            }
                            break;
                        case "supuser_2":
                            if(rowData.getDynamicObject(column.getFieldKey()) == null){
                                row.createCell(cell).setCellValue("");
                            }else {
                                row.createCell(cell).setCellValue(rowData.getDynamicObject("supuser_2").getString("name"));
                            }
                            break;
                        case "pct_1":
                            row.createCell(cell).setCellValue(rowData.getString("pct_1"));
                            break;
                        default:
                            row.createCell(cell).setCellValue(new Double(rowData.getString(column.getFieldKey())));
                            break;
                    }
                    cell++;
                }
            }

            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            String tempUrl = cache.saveAsUrl(
                    ResManager.loadKDString("毛需求查询-父项需求清单.xlsx", "GrossDemandRptPlugin_12",
                            "mmc-mrp-report", new Object[0]),
                    inStream, timeout);

            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                    this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            this.getView().download(tempUrl);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (workbook != null) {
                workbook.close();
            }
        }
        this.getView().hideLoading();

    }


    /**
     * After the main query, the parent-demand list is given a task that reuses the same query
     * parameters and this list's plugin class and data sources. The summary entry is then rebuilt
     * from that list.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        IReportCache cache = ReportCacheManager.getInstance().getCache();

        ReportList srcRpt = getControl("reportparentlistap");
        ReportListModel model = (ReportListModel)srcRpt.getReportModel();
        String pageId = model.getPageId();
        String ctrlId = "reportparentlistap";
        ReportTaskParam tp = new ReportTaskParam();

        tp.setPluginClassName(srcRpt.getReportPluginClassName());
        tp.setDataSource(srcRpt.getDataSource());
        tp.setQueryDataSource(srcRpt.getDataSourceId());
        tp.setOtherParam(queryParam);
        // The task parameters are stored under the page id and control key, the same pair that
        // beforeClosed clears.
        cache.setReportTaskParam(pageId, ctrlId, tp);
        srcRpt.submitTask(queryParam, null);

        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据处理中，请稍等。", "GrossDemandRptPlugin_13",
                "mmc-mrp-report", new Object[0])));
        fillSummary2();
        this.getView().hideLoading();
    }


    /***
     * 设置只能选择计划运算号是完成状态的数据。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        // Narrows the plan run selection list: the approved-only and in-use-only filters are
        // turned off, no organization isolation is applied, and only runs with the given run type
        // and status that are not simulations are listed.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(key, FILTER_OPERATION)) {
            listShowParameter.setShowApproved(false);
            listShowParameter.setUseOrgId(0L);
            listShowParameter.setIsolationOrg(Boolean.FALSE);
            listShowParameter.setShowUsed(false);

            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            //运行类型
            QFilter runTypeFilter = new QFilter("runtype", "=", "A");
            QFilter statusFilter = new QFilter("calculatestatus", "=", "A");
            qFilters.add(runTypeFilter);
            qFilters.add(statusFilter);
            qFilters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        ReportList srcRpt = getControl("reportparentlistap");
        ReportListModel model = (ReportListModel)srcRpt.getReportModel();
         String pageId = model.getPageId();
         String ctrlId = "reportparentlistap";
         IReportCache cache = ReportCacheManager.getInstance().getCache();
         cache.clear(pageId, ctrlId);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the summary type rebuilds the summary entry. Changing the plan run looks up its
        // peg info bill and stores that bill's id in "id".
        String propertyName = e.getProperty().getName();
        if ("type2".equals(propertyName)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据处理中，请稍等。", "GrossDemandRptPlugin_13",
                    "mmc-mrp-report", new Object[0])));
            this.fillSummary2();
            this.getView().hideLoading();

        }else if ("caculatelogs".equals(propertyName)) {
            DynamicObject caculateLog = (DynamicObject) getModel().getValue("caculatelogs");
            // Clearing the plan run returns early, so "id" keeps the bill of the previous run.
            if(caculateLog == null){
                return;
            }
            String number =caculateLog.getString("number");

            DynamicObject[] pegInfos = BusinessDataServiceHelper
                    .load("mrp_peginfodata", "id", new QFilter[]{new QFilter("billno", "=", number)});
            if (pegInfos.length != 0) {
                getModel().setValue("id", pegInfos[0].getLong("id"));
            }
        }
    }

    /**
     * Groups the rows of the parent-demand list by material, configured code and auxiliary
     * property, adding total_1 into each group's total and into a per-user subtotal. It then
     * rewrites entryentity_2 with one read-only row per group and user, holding that subtotal and
     * its share of the group total.
     */
    private void fillSummary2() {

        ReportList list = this.getControl("reportparentlistap");
        int rowCount = list.getReportModel().getRowCount();

        // "A" groups by supply user and "B" by demand user. contains() is also true for an empty
        // value, in which case both branches add into the same map.
        String summaryType = this.getModel().getValue("type2").toString();

        Map<MaterialInfo, MaterialGroupEntity> materialInfoMap = new HashMap<>();

        for (int i = 1; i <= rowCount; i++) {
            DynamicObject rowData = list.getReportModel().getRowData(i);
            BigDecimal qty = rowData.getBigDecimal("total_1");

            DynamicObject material = rowData.getDynamicObject("cmaterial_2");
            DynamicObject auxproperty = rowData.getDynamicObject("auxproperty_2");
            DynamicObject configuredcode = rowData.getDynamicObject("configuredcode_2");
            // A missing auxiliary property or configured code becomes id 0, so such rows still
            // form a single group.
            Long auxpropertyId = getDataId(auxproperty);
            Long configuredcodeId = getDataId(configuredcode);

            // The material id is read without a null check, so every list row needs a material.
            MaterialInfo materialInfo = new MaterialInfo(material.getLong("id"), configuredcodeId, auxpropertyId);
            MaterialGroupEntity entity = materialInfoMap.computeIfAbsent(materialInfo, k -> new MaterialGroupEntity());
            entity.setSumQty(entity.getSumQty().add(qty));
            Map<String, BigDecimal> qtyMap = entity.getMap();

            //A 按供应人汇总，B 按需求人汇总
            if ("A".contains(summaryType)) {
                DynamicObject user = rowData.getDynamicObject("supuser_2");
                if (user == null) {
                    // Rows without a user are added up under the empty key "".
                    BigDecimal sumQty = qtyMap.computeIfAbsent("", k -> BigDecimal.ZERO);
                    qtyMap.put("", sumQty.add(qty));
                }else {
                    BigDecimal sumQty = qtyMap.computeIfAbsent(user.getPkValue().toString(), k -> BigDecimal.ZERO);
                    qtyMap.put(user.getPkValue().toString(), sumQty.add(qty));
                }
            }

            if ("B".contains(summaryType)) {
                DynamicObject user = rowData.getDynamicObject("demuser_2");
                if (user == null) {
                    BigDecimal sumQty = qtyMap.computeIfAbsent("", k -> BigDecimal.ZERO);
                    qtyMap.put("", sumQty.add(qty));
                }else {
                    BigDecimal sumQty = qtyMap.computeIfAbsent(user.getPkValue().toString(), k -> BigDecimal.ZERO);
                    qtyMap.put(user.getPkValue().toString(), sumQty.add(qty));
                }
            }
        }


        AbstractFormDataModel modelData = (AbstractFormDataModel) this.getModel();
        // The old entry rows are removed first, so each rebuild replaces the summary instead of
        // appending to it.
        modelData.deleteEntryData("entryentity_2");


        // The rows are loaded in one batch between beginInit and endInit.
        modelData.beginInit();
        // The setter starts with no field list; each set call names its field and row index, and
        // rowNumber runs across all groups.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        int rowNumber = 0;
        for (Map.Entry<MaterialInfo, MaterialGroupEntity> entry : materialInfoMap.entrySet()) {

            MaterialInfo materialInfo = entry.getKey();
            Long materialId = materialInfo.getMaterialId();
            Long configuredcodeId = materialInfo.getConfiguredcode();
            Long auxpropertyId = materialInfo.getAuxproperty();

            MaterialGroupEntity entity = entry.getValue();
            for (Map.Entry<String, BigDecimal> e : entity.getMap().entrySet()) {
                vs.set("pmaterial_4", materialId, rowNumber);
                vs.set("auxproperty_4", auxpropertyId, rowNumber);
                vs.set("configuredcode_4", configuredcodeId, rowNumber);
                // The summary item is set from the user key, which is a primary key string or ""
                // for rows without a user.
                vs.set("summary_4",e.getKey(), rowNumber);
                // The quantity is stored as plain text without trailing zeros, for example 12.500
                // becomes "12.5".
                vs.set("qty_4",e.getValue().stripTrailingZeros().toPlainString(), rowNumber);

                // The share is subtotal × 100 / group total, rounded half-up to 2 decimals with
                // trailing zeros removed. For example, 25 of 80 gives "31.25%" and 40 of 80 gives
                // "50%"; a zero group total gives "0%".
                if (entity.getSumQty().compareTo(BigDecimal.ZERO) == 0) {
                    vs.set("pct_4", "0%", rowNumber);
                } else {
                    vs.set("pct_4", e.getValue()
                            .multiply(new BigDecimal("100"))
                            .divide(entity.getSumQty(), 2, RoundingMode.HALF_UP)
                            .stripTrailingZeros().toPlainString() + "%", rowNumber);
                }

                rowNumber++;
            }
        }


        modelData.batchCreateNewEntryRow("entryentity_2", vs);
        modelData.endInit();
        // The entry is refreshed on screen and then disabled, so the computed rows cannot be
        // edited.
        this.getView().updateView("entryentity_2");
        this.getView().setEnable(Boolean.FALSE, new String[] {"entryentity_2"});
    }


    /**
     * Returns the object's id, or 0 when the object is null, so null references still give a
     * usable grouping key.
     */
    private Long getDataId(DynamicObject data) {
        Long dataId=0L;
        if(data != null){
            dataId = data.getLong("id");
        }
        return dataId;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();

        List<String> list = new ArrayList<String>(2);

        // starttime and endtime are parsed as integers here. They come from the week combos, whose
        // values are "1".."300"; a cleared combo is reported with the other missing filters.
        Integer starttime = StringUtils.isBlank(filter.getString("starttime")) ? null : Integer.valueOf(filter.getString("starttime"));
        Integer endtime = StringUtils.isBlank(filter.getString("endtime")) ? null : Integer.valueOf(filter.getString("endtime"));

        if (filter.getValue(FILTER_OPERATION) == null) {
            list.add(ResManager.loadKDString("计划运算号", "GrossDemandRptPlugin_14", "mmc-mrp-report", new Object[0]));
        }
        if (filter.getValue("material") == null) {
            list.add(ResManager.loadKDString("物料编码", "GrossDemandRptPlugin_15", "mmc-mrp-report", new Object[0]));
        }
        if (starttime == null) {
            list.add(ResManager.loadKDString("开始时间", "GrossDemandRptPlugin_20", "mmc-mrp-report", new Object[0]));
        }
        if (endtime == null) {
            list.add(ResManager.loadKDString("结束时间", "GrossDemandRptPlugin_21", "mmc-mrp-report", new Object[0]));
        }
        if (!list.isEmpty()) {
            this.getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
            return false;
        }
        // Not null here, because a missing plan run already returned false above.
        DynamicObject caculateLog = (DynamicObject) filter.getValue(FILTER_OPERATION);

        String number = caculateLog.getString("number");

        DynamicObject[] pegInfos = BusinessDataServiceHelper.load("mrp_peginfodata", "id", new QFilter[]{new QFilter("billno", "=", number)});
        if (pegInfos.length != 0) {
            getModel().setValue("id", pegInfos[0].getLong("id"));
        }

        // For example, 101 selected materials are rejected; 100 pass.
        if(filter.getDynamicObjectCollection("material").size()>100){
            getView().showTipNotification(ResManager.loadKDString("物料编码不能超过100个。", "GrossDemandRptPlugin_16",
                    "mmc-mrp-report", new Object[0]));
            return false;
        }

        // Both weeks are non-null here, since a blank one returned false above. For example, start
        // W10 with end W5 is refused.
        if (endtime < starttime) {
            getView().showTipNotification(ResManager.loadKDString("结束时间不能小于开始时间。", "GrossDemandRptPlugin_17",
                    "mmc-mrp-report", new Object[0]));
            return false;
        }
        //关闭报表的设置行
        ReportList reportparentlistap = this.getControl("reportparentlistap");
        ReportList reportllistap = this.getControl("reportllistap");

       // The setting rows of both lists are turned off only when the query is about to proceed.
       reportllistap.setHasSettingRow(Boolean.FALSE);
       reportparentlistap.setHasSettingRow(Boolean.FALSE);

        return true;
    }

}
