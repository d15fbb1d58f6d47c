/*
 * Backs the stock-forecast result report form: the head field head_plan picks a plan calculation
 * record, and its F7 lookup is narrowed to completed, uncleared, non-simulation runs. The "cal"
 * operation is checked in beforeDoOperation (a plan is chosen and no stored results exist for its
 * number), then run in afterDoOperation through calcStockForecast, which loads the report scheme,
 * builds and joins in-memory DataSets via CalcStockForecastUtils, writes the results and triggers
 * a report search. "release" and "unrelease" rewrite status columns of the selected rows directly
 * in t_mrp_stock_datafix. "import" opens a modal import form only when the last queried plan is
 * the newest run of its program, and closedCallBack refreshes the report when that form returns
 * data.
 */
package kd.mmc.mrp.report.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.enmus.RptTypeEnum;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.rpt.util.CalcProductionForecastUtils;
import kd.mmc.mrp.rpt.util.CalcStockForecastUtils;
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * 备料预测结果表
 *
 */
public class StockForecastRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used by calcStockForecast to log any failure before it is rethrown as a business exception.
     */
    public static final Log logger = LogFactory.getLog(StockForecastRptPlugin.class);
    /**
     * Parallel to fixTypes: the field at index i has the type at the same index, e.g. "material"
     * is LongType and "weekqty" is BigDecimalType, so both arrays must change together.
     */
    protected static final String[] fixFields = {"material", "isserviceuse",
            "supplyorg", "demandmodel", "operator", "weekqty", "invqty", "monthqty", "threeqty", "dullqty"};
    protected static final DataType[] fixTypes = {DataType.LongType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};
    /**
     * Serves both as the operation key and as the close-callback action id, which lets
     * closedCallBack recognise returns from the import form.
     */
    private static final String IMPORT = "import";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select narrow the list shown for head_plan.
        BasedataEdit planEdit = this.getControl("head_plan");
        planEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //默认填充关联的最新一次运算记录的备料预测结果表方案
        long planId = RptUtils.getLatestPlanId(this.getClass().getName(), RptTypeEnum.STOCK_FORECAST.getValue());
        // Pre-fills the plan with the id returned for this class and the stock-forecast report
        // type.
        this.getModel().setValue("head_plan", planId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Cancelling args in the branches below stops the operation, so afterDoOperation never
        // runs "cal" for a missing or already-generated plan.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        if (StringUtils.equals("cal", operateKey)) {

            DynamicObject plan = (DynamicObject) this.getModel().getValue("head_plan");
            if (plan == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写计划运算号。", "StockForecastRptPlugin_0", "mmc-mrp-report", new Object[0]));
                args.setCancel(true);
                return;
            }
            String planNo = plan.getString("number");
            //计划运算号已存在对应数据
            boolean isExists = QueryServiceHelper.exists("mrp_rpt_stock_datas", new QFilter[]{new QFilter("billno", "=", planNo)});
            if (isExists) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该计划运算号对应的备料预测结果表已存在，请通过查询查看。", "StockForecastRptPlugin_1", "mmc-mrp-report", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(IMPORT, operateKey)) {
            // Import checks run before the operation; openImportForm cancels args when a check
            // fails.
            openImportForm(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if (StringUtils.equals("cal", operateKey)) {
            DynamicObject plan = (DynamicObject) this.getModel().getValue("head_plan");

            // plan is non-null here because beforeDoOperation cancels "cal" when head_plan is
            // empty; the plan's "plangram" is passed as the scheme id and its number as the run
            // number.
            String planNo = plan.getString("number");
            long planId = plan.getLong("plangram");
            // On failure this throws KDBizException, so the search below runs only after a
            // successful calculation.
            calcStockForecast(this.getClass().getName(), planId, planNo);
            //计算后查询
            ReportFilter filter = this.getView().getControl("reportfilterap");
            filter.search();
        } else if (StringUtils.equals("release", operateKey)) {
            //发布
            changeReleaseStatus("B", RequestContext.get().getCurrUserId(), new Date());
        } else if (StringUtils.equals("unrelease", operateKey)) {
            //取消发布
            changeReleaseStatus("A", 0, null);
        } else if (StringUtils.equals("selectall", operateKey)) {
            selectAll();
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // A query without a plan is rejected, so report data is always read for one plan number.
        if (StringUtils.isBlank(filter.getValue("head_plan"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写计划运算号。", "StockForecastRptPlugin_0", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();

        if (StringUtils.equals("head_plan", key)) {
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            // Offers only records with runtype A and calculatestatus A, clearstatus other than B,
            // and an operation mode other than mrp_simulation.
            filters.add(new QFilter("runtype", "=", "A"));
            filters.add(new QFilter("calculatestatus", "=", "A"));
            filters.add(new QFilter("clearstatus", "!=", Character.valueOf('B')));
            filters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
            filterParameter.setQFilters(filters);

            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);
        }
    }

    /**
     * Updates only the selected rows whose releasestatus differs from the target, one statement
     * per row on the scm route; e.g. releasing three selected rows where one is already "B" issues
     * two updates.
     */
    public void changeReleaseStatus(String releaseStatus, long releaseUser, Date releaseTime) {
        ReportList reportList = this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        AbstractGrid.GridState entryState = reportList.getEntryState();
        int[] selectedRows = entryState.getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        List<Object> entryList = new ArrayList<>(8);

        for (int selectedRow : selectedRows) {
            DynamicObject rowData = reportModel.getRowData(selectedRow);
            String status = (String) rowData.get("releasestatus");
            if (!StringUtils.equals(releaseStatus, status)) {
                // entryid is the key matched against fentryid in the updates below.
                long entryid = (long) rowData.get("entryid");
                entryList.add(entryid);
            }
        }

        entryList.forEach(entryId -> {
            DB.execute(DBRoute.of("scm"), "UPDATE t_mrp_stock_datafix SET freleasestatus = ?,freleaser = ?,freleasetime = ? WHERE fentryid = ?",
                    new Object[]{releaseStatus, releaseUser, releaseTime, entryId});
        });

        // The first-release columns are written only while ffirstreleaser is 0, so after unrelease
        // and a later release the first releaser and time are kept.
        if ("B".equals(releaseStatus)) {
            entryList.forEach(entryId -> {
                DB.execute(DBRoute.of("scm"), "UPDATE t_mrp_stock_datafix SET ffirstreleaser = ?,ffirstreleasetime = ? WHERE fentryid = ? and ffirstreleaser = 0 ",
                        new Object[]{releaseUser, releaseTime, entryId});
            });
        }
        // Reloads the list so the changed statuses are shown.
        reportList.refresh();
    }


    /**
     * Compares two plans: the one in the cached parameters of the last executed query and the one
     * currently in head_plan; the first is what gets imported, and it must be the newest
     * successful run of its program.
     */
    private void openImportForm(BeforeDoOperationEventArgs args) {
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        ReportQueryParam reportQueryParam = reportCache.getReportQueryParam(this.getView().getPageId());
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject queriedPlan = filterInfo.getDynamicObject("head_plan");
        final String planNo = (null == queriedPlan) ? null : queriedPlan.getString("number");
        // The queried plan's id is used below as the mrp_caculate_log id to find its program
        // number.
        final long planId = (null == queriedPlan) ? 0 : queriedPlan.getLong("id");
        DynamicObject selectedPlan = (DynamicObject) this.getModel().getValue("head_plan");
        String selectedPlanNo = (null == selectedPlan) ? null : selectedPlan.getString("number");
        if (selectedPlanNo == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写计划运算号。", "StockForecastRptPlugin_0", "mmc-mrp-report", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Without a cached query plan there is nothing to import into, so the user must query
        // first.
        if (planNo == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先查询报表后再导入。", "StockForecastRptPlugin_2", "mmc-mrp-report", new Object[0]));
            args.setCancel(true);
            return;
        }
        final DynamicObject plan = QueryServiceHelper.queryOne("mrp_caculate_log", "programnumber", new QFilter[]{new QFilter("id", "=", Long.valueOf(planId))});
        String programnumber = (null == plan) ? null : plan.getString("programnumber");

        String caculateLogNo = getLatestCaculateLog(programnumber);
        // Rejects an older run: if a program has runs R1 and R2 and R2 started later, importing
        // while R1 is queried is refused.
        if (!StringUtils.equals(caculateLogNo, planNo)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s:不是最新的计划运算号，不允许导入。",
                            "StockForecastRptPlugin_3", "mmc-mrp-report", new Object[0]), planNo));
            args.setCancel(true);
            return;
        }

        Map<String, Object> para = new HashMap<>();
        // Opens the mrp_stock_forecast_import form; the queried plan's number and id travel to it
        // as calcNo and calcId.
        para.put("formId", "mrp_stock_forecast_import");
        para.put("importType", "importType");
        para.put("BillFormId", "mrp_stock_forecast_import");

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The IMPORT action id ties the modal's close event back to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
        showParameter.setCustomParam("calcNo", planNo);
        showParameter.setCustomParam("calcId", planId);
        // 弹出模态表单
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returndata = e.getReturnData();
        // Refreshes only when the import form returned data, so closing it without a result leaves
        // the report unchanged.
        if (returndata != null && StringUtils.equals(actionId, IMPORT)) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Loads at most one mrp_caculate_log with calculatestatus A and runtype A for the program,
     * newest startdate first, and returns its number, or null when none matches.
     */
    private String getLatestCaculateLog(String programnumber) {
        QFilter statusFilter = new QFilter("calculatestatus", "=", "A");
        QFilter typeFilter = new QFilter("runtype", "=", "A");
        QFilter filter = new QFilter("programnumber", "=", programnumber);
        DynamicObject[] logs = BusinessDataServiceHelper.load("mrp_caculate_log", "id,number", new QFilter[]{statusFilter, typeFilter, filter}, "startdate desc", 1);
        if (logs != null && logs.length != 0) {
            return logs[0].getString("number");
        }
        return null;
    }

    /**
     * 计算并生成备料预测结果
     *
     * @param algoKey 算法标识
     * @param planId  计划方案id
     * @param planNo  计划运算号
     */
    protected void calcStockForecast(String algoKey, long planId, String planNo) {
        //1 加载报表方案
        RptSchemeInfo rptSchemeInfo = RptUtils.getRptSchemeInfo(planId, RptTypeEnum.STOCK_FORECAST.getValue());
        // Fails before any DataSet is created when no scheme is found for the plan.
        if (rptSchemeInfo == null) {
            throw new KDBizException(ResManager.loadKDString("不存在审核且可用的报表方案。",
                    "StockForecastRptPlugin_4", "mmc-mrp-report", new Object[0]));
        }
        try {
            //2 查询毛需求明细表
            DataSet detailDataSet = CalcStockForecastUtils.queryMrpCalcDetail(algoKey, planNo, rptSchemeInfo);

            //3 取出相关物料id和主供应组织id
            final Set<Long> materialIds = new HashSet<>(8);
            final Set<Long> supplyorgIds = new HashSet<>(8);
            //明细数据中的资源
            DataSet calDetailDataSet = CalcStockForecastUtils.dealDatasWithResource(detailDataSet);
            Date historyEarlyDate = null;//最早时间
            Date latestDate = null;//最晚时间
            // Iterating a copy leaves calDetailDataSet available for the join in step 9.
            for (Row row : calDetailDataSet.copy()) {
                long material = row.getLong("entryentity.material");

                long supplyorg = row.getLong("entryentity.supplyorg");
                Date date = row.getDate("entryentity.demanddate");
                // The first row's date seeds both bounds; later non-null dates widen them, e.g.
                // dates 5th, 2nd, 9th give earliest 2nd and latest 9th.
                if (historyEarlyDate == null) {
                    historyEarlyDate = date;
                }
                if (latestDate == null) {
                    latestDate = date;
                }
                if (date != null && date.compareTo(historyEarlyDate) <= 0) {
                    historyEarlyDate = date;
                }
                if (date != null && date.compareTo(latestDate) > 0) {
                    latestDate = date;
                }

                // Sets drop repeats, so each material and supply organisation is queried once in
                // the later steps.
                materialIds.add(material);
                supplyorgIds.add(supplyorg);
            }

            //4 查询相关物料现有量信息
            Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(null, planId);//获取计划方案的库存组织、仓库、库位
            DataSet materialInvDataSet = CalcStockForecastUtils.queryMaterialInventory(algoKey, materialIds,
                    planInfo.get("storageorg"), planInfo.get("warehouse"), planInfo.get("location"),
                    rptSchemeInfo);

            //获取库存设置内存表
            DataSet invQtyDataSet = CalcStockForecastUtils.getInvQtyDataSet(detailDataSet);

            //获取呆滞数量内存表
            DataSet dullQtyDataSet = CalcStockForecastUtils.getDullQtyDataSet(detailDataSet);

            //5 查询相关物料的基础信息
            DataSet materialBaseDataSet = CalcStockForecastUtils.queryMaterialBaseInfo(algoKey, materialIds);

            //6 查询相关物料的计划信息
            DataSet materialPlanDataSet = CalcStockForecastUtils.queryMaterialPlanInfo(algoKey, materialIds, supplyorgIds);

            //7 获取周维覆盖数量
            DataSet weekQtyDataSet = CalcStockForecastUtils.queryWeekQty(algoKey, rptSchemeInfo);

            //8 获取月维覆盖数量
            DataSet monthQtyDataSet = CalcStockForecastUtils.queryMonthQty(algoKey, rptSchemeInfo);

            //9 以明细数据为中心关联以上各内存表
            DataSet dataSet = CalcStockForecastUtils.relateDataSet(calDetailDataSet, materialBaseDataSet,
                    materialPlanDataSet, materialInvDataSet, invQtyDataSet, weekQtyDataSet, monthQtyDataSet, dullQtyDataSet);

            //10 处理PBOM数据
            Map<String, Map<String, Object>> pbomDatas = new LinkedHashMap<>(8);
            dataSet = CalcStockForecastUtils.dealPbomDatas(algoKey, dataSet, supplyorgIds, pbomDatas);

            //11 创建新的内存表
            Map<String, Object> params = RptUtils.createParams(rptSchemeInfo, historyEarlyDate, latestDate);
            dataSet = CalcStockForecastUtils.createNewDataSet(algoKey, params, dataSet, pbomDatas);

            //12 写入备料预测结果表
            CalcStockForecastUtils.createStockDatas(dataSet, planNo, params);
        } catch (Exception e) {
            // Any failure is logged and wrapped with the mrp-StockForecast error code; the finally
            // block closes all DataSets whether or not generation succeeded.
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("mrp-StockForecast",
                    ResManager.loadKDString("报表生成出错，请查看系统日志。", "StockForecastRptPlugin_5", "mmc-mrp-report", new Object[0])));
        } finally {
            //关闭内存表
            Algo.closeAllDataSet();
        }

    }


    /**
     * 报表列表全选，已全选时取消选中
     */
    private void selectAll() {
        ReportList reportList = this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        int rowCount = reportModel.getRowCount();
        // An empty report leaves the selection unchanged.
        if (rowCount <= 0) {
            return;
        }
        AbstractGrid.GridState entryState = reportList.getEntryState();
        int selectedRowCount = entryState.getSelectedRows().length;
        // When every row is already selected the call acts as a toggle and clears the selection.
        if (rowCount == selectedRowCount) {
            reportList.clearEntryState();
        } else {
            int[] allSelectRows = new int[rowCount];
            // Builds the index list for selectRows, e.g. three rows give {1, 2, 3}.
            for (int i = 1; i <= rowCount; i++) {
                allSelectRows[i - 1] = i;
            }
            reportList.selectRows(allSelectRows, 1);
        }
    }

}
