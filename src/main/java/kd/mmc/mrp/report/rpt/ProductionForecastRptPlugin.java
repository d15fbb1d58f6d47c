/*
 * Drives the production forecast report form: choosing the plan calculation number, running the
 * forecast calculation, marking rows adopted or not, and importing. On a new form the plan is
 * preset to the latest one, and its F7 list only offers plan runs that finished calculating. The
 * "cal" operation is checked in beforeDoOperation: a plan is required and no stored result may
 * exist yet. Afterwards calcProductionForecast builds and saves the data, and the filter search
 * re-runs the query. "acq", "unacq" and "selectall" act on the grid's selected rows, while
 * "import" opens a modal import form after checking that the queried plan is the latest
 * calculation for its program; a non-null return from that form triggers a refresh.
 */
package kd.mmc.mrp.report.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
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
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * 计划生产预测报表
 * 
 */
public class ProductionForecastRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	
	public static final Log logger = LogFactory.getLog(ProductionForecastRptPlugin.class);
	
	private static final String IMPORT = "import";

	@Override
	public void registerListener(EventObject e) {
		
		super.registerListener(e);
		
		// The plan field's F7 list is restricted in beforeF7Select, which is only reached because
		// this listener is registered here.
		BasedataEdit planEdit = getControl("head_plan");
		planEdit.addBeforeF7SelectListener(this);
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		
		// Presets the filter with the plan that RptUtils.getLatestPlanId reports for the
		// production forecast report type.
		long planId = RptUtils.getLatestPlanId(this.getClass().getName(),RptTypeEnum.PRODUCTION_FORECAST.getValue());
		getModel().setValue("head_plan", planId);
		
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		
		FilterInfo filter = queryParam.getFilter();
		// Blocks the query when no plan is chosen, showing a tip instead of reaching the query
		// plugin's exception.
		if(StringUtils.isBlank(filter.getValue("head_plan"))) {
			getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。", "ProductionForecastRptPlugin_0", "mmc-mrp-report", new Object[0]));
			return false;
		}
		return true;
	}
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();

		// A plan whose number already has rows in mrp_rpt_production_datas is rejected, so a
		// result is calculated at most once per plan number through this form.
		if (StringUtils.equals("cal", operateKey)) {
			DynamicObject plan = (DynamicObject)getModel().getValue("head_plan");
			if(plan == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。", "ProductionForecastRptPlugin_0", "mmc-mrp-report", new Object[0]));
				args.setCancel(true);
				return;
			}
			String planNo = plan.getString("number");
			boolean isExists = QueryServiceHelper.exists("mrp_rpt_production_datas", new QFilter[] {new QFilter("billno", "=", planNo)});
			if(isExists) {
				getView().showTipNotification(ResManager.loadKDString("该计划运算号对应的生产预测结果表已存在，请通过查询查看。", "ProductionForecastRptPlugin_1", "mmc-mrp-report", new Object[0]));
				args.setCancel(true);
				return;
			}
		} else if (StringUtils.equals(IMPORT, operateKey)) {
			openImportForm(args);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		String operateKey = args.getOperateKey();
		if (StringUtils.equals("cal", operateKey)) {
			
			DynamicObject plan = (DynamicObject)getModel().getValue("head_plan");
			String planNo = plan.getString("number");
			// The calculation uses the plan's "plangram" value, not its own id, as the planId
			// passed to calcProductionForecast.
			long planId = plan.getLong("plangram");
			calcProductionForecast(this.getClass().getName(), planId, planNo);
			
			//刷新页面反馈计算结果
			ReportFilter filter = getView().getControl("reportfilterap");
			// Re-running the filter search makes the grid show the rows just saved.
			filter.search();
			
		} else {
			if (StringUtils.equals("acq", operateKey)) {
				//采纳			
				changeAcqStatus("B", RequestContext.get().getCurrUserId(), new Date());
			
			} else if(StringUtils.equals("unacq", operateKey)) {
				//弃采纳
				changeAcqStatus("A", 0, null);
			
			} else if(StringUtils.equals("selectall", operateKey)) {
				//全选&反选
				selectAll();
			}
			
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
		String key = ((Control) e.getSource()).getKey();
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		if(StringUtils.equals("head_plan", key)) {
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>(2);
			// Offers only plan runs with run type "A" and calculate status "A" that are not
			// cleared ("B") and not simulation runs.
			filters.add(new QFilter("runtype","=", "A"));
			filters.add(new QFilter("calculatestatus","=", "A"));
			filters.add(new QFilter("clearstatus","!=", 'B'));
			filters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
			filterParameter.setQFilters(filters);
			formShowParameter.setShowUsed(false);
			formShowParameter.setShowApproved(false);
		}
		
	}
	
	/**
	 * Writes the adoption status straight into the data table for each selected row and then
	 * refreshes the grid. Nothing happens when no row is selected.
	 */
	public void changeAcqStatus(String acqStatus, long acqUser, Date acqTime) {
		
		ReportList reportList = getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		AbstractGrid.GridState entryState = reportList.getEntryState();
		int[] selectedRows = entryState.getSelectedRows();
		if(selectedRows == null || selectedRows.length == 0) {
			return;
		}
		List<Object> entryList = new ArrayList<>(8);
		for (int selectedRow : selectedRows) {
			DynamicObject rowData = reportModel.getRowData(selectedRow);
			String status = (String)rowData.get("acqstatus");
			// Rows already at the target status are skipped: with three rows selected and one of
			// them already "B", adopting issues two updates.
			if(!StringUtils.equals(acqStatus, status)) {
				long entryid = (long)rowData.get("entryid");
				entryList.add(entryid);
			}
		}
		// Runs one UPDATE per entry id on the "scm" route; the rows are matched by fentryid, which
		// holds the entry id shown in the grid.
		entryList.forEach(entryId -> {
			DB.execute(DBRoute.of("scm"), "UPDATE t_mrp_production_datafix SET facqstatus = ?,facquser = ?,facqtime = ? "
					+ "WHERE fentryid = ?", new Object[] {acqStatus, acqUser, acqTime, entryId});
		});
		
		reportList.refresh();
		
	}
	
	/**
	 * Import needs two plans: the one in the filter panel must be set, and the one from the last
	 * executed query is the one actually imported into. The plans come from the model and the
	 * report cache.
	 */
	private void openImportForm(BeforeDoOperationEventArgs args) {
		IReportCache reportCache = ReportCacheManager.getInstance().getCache();
		ReportQueryParam reportQueryParam = reportCache.getReportQueryParam(this.getView().getPageId());
		FilterInfo filterInfo = reportQueryParam.getFilter();
		
		//打开导入页面前判断是否已经查询报表
		DynamicObject queriedPlan = filterInfo.getDynamicObject("head_plan");
		String planNo = queriedPlan == null ? null : queriedPlan.getString("number");
		// The queried plan's own id is used here, unlike the "cal" path, which reads plangram.
		long planId = queriedPlan == null ? 0 : queriedPlan.getLong("id");
		
		//判断筛选框中是否选择计划运算号
		DynamicObject selectedPlan = (DynamicObject)getModel().getValue("head_plan");
		String selectedPlanNo = selectedPlan == null ? null : selectedPlan.getString("number");
		
		if(selectedPlanNo == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。", "ProductionForecastRptPlugin_0", "mmc-mrp-report", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		//只允许查询最新的计划运算号导入放入
		if(planNo == null) {
			getView().showTipNotification(ResManager.loadKDString("请先查询报表后再导入。", "ProductionForecastRptPlugin_2", "mmc-mrp-report", new Object[0]));
			args.setCancel(true);
			return;
		} else {
			// Finds the program number of the queried plan's calculation log, then the newest
			// successful planning log of that program. Import is allowed only when that newest
			// log's number equals the queried plan number.
			DynamicObject plan = QueryServiceHelper.queryOne("mrp_caculate_log", "programnumber", new QFilter[] {new QFilter("id", "=", planId)});
			String programnumber = plan == null ? null : plan.getString("programnumber"); 
			String caculateLogNo = getLatestCaculateLog(programnumber);
			if(!StringUtils.equals(caculateLogNo, planNo)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("%s:不是最新的计划运算号，不允许导入。", "ProductionForecastRptPlugin_3", "mmc-mrp-report", new Object[0]), planNo));
				args.setCancel(true);
				return;
			}
		}
		
		Map<String,Object> para = new HashMap<>();
		para.put("formId", "mrp_prod_forecast_import");
		para.put("importType", "importType");
		para.put("BillFormId", "mrp_prod_forecast_import");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The IMPORT action id lets closedCallBack recognise this form when it closes.
		showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
		
		//计划计算号
		showParameter.setCustomParam("calcNo", planNo);
		//计划主键
		showParameter.setCustomParam("calcId", planId);
		
		getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		
		String actionId = e.getActionId();
		Object returndata = e.getReturnData();
		// A null return from the import form means nothing was imported, so no refresh follows.
		if(returndata != null) {
			if(StringUtils.equals(actionId, IMPORT)) {
				//刷新
				getView().invokeOperation("refresh");
			}
		}
	}
	
	private String getLatestCaculateLog(String programnumber) {
		//计划运算状态
		QFilter statusFilter = new QFilter("calculatestatus","=", "A");
		//运行类型为计划
		QFilter typeFilter = new QFilter("runtype","=", "A");
		QFilter filter = new QFilter("programnumber","=", programnumber);
		
		// Loads at most one log, the latest by start date, among finished ("A") planning ("A")
		// runs of the program. It returns null when none exists, which then fails the equality
		// check in openImportForm.
		DynamicObject[] logs = BusinessDataServiceHelper.load("mrp_caculate_log", "id,number", 
				new QFilter[] { statusFilter,typeFilter,filter }, "startdate desc", 1);
		if (logs != null && logs.length != 0) {
			return logs[0].getString("number");
		} else {
			return null;
		}
	}
	
	
	/**
	 * 计算计划生产预测结果
	 * 
	 * @param algoKey
	 * @param planId
	 * @param planNo
	 */
	protected void calcProductionForecast(String algoKey, long planId, String planNo) {
		
		//获取方案参数
		RptSchemeInfo rptSchemeInfo = RptUtils.getRptSchemeInfo(planId, RptTypeEnum.PRODUCTION_FORECAST.getValue());
		// A missing audited, usable scheme stops the calculation before any query runs.
		if(rptSchemeInfo == null) {
			throw new KDBizException(ResManager.loadKDString("不存在审核且可用的报表方案。", "ProductionForecastRptPlugin_4", "mmc-mrp-report", new Object[0]));
		}
		
		// Pipeline: demand-tracking detail rows, then material base, plan and inventory data for
		// the materials and supply organisations found, then merging, then reshaping with the
		// scheme parameters, and finally saving. Any failure is logged and turned into a generic
		// error.
		try {
			// 获取供应类型
			List<Long> source = rptSchemeInfo.getSource();
			
			//获取计划运算需求跟踪表信息(生产预测原数据)
			DataSet detailDataSet = CalcProductionForecastUtils.queryMrpCalcDetail(algoKey, planNo, rptSchemeInfo);
			//获取物料ID、供应组织ID
			Set<Long> materialIds = new HashSet<>(8);
			Set<Long> supplyorgIds = new HashSet<>(8);
			Date historyEarlyDate = null;	//最早时间
			Date latestDate = null;		//最晚时间
			// A copy is iterated so detailDataSet stays usable for createRefrenceDataSet. The scan
			// collects distinct material and supply organisation ids and the demand date range:
			// dates on day 5, 1 and 9 give an earliest of day 1 and a latest of day 9.
			for (Row row : detailDataSet.copy()) {
				long material = row.getLong("entryentity.material");
				long supplyorg = row.getLong("entryentity.supplyorg");
				Date date = row.getDate("entryentity.demanddate");
				// The first row seeds both bounds, possibly with null; later non-null dates only
				// widen the range.
				if(historyEarlyDate == null)	historyEarlyDate = date;
				if(latestDate == null)			latestDate = date;
				if(date != null && date.compareTo(historyEarlyDate) <= 0) 	historyEarlyDate = date;
				if(date != null && date.compareTo(latestDate) > 0)			latestDate = date;	//日期越大越晚
				materialIds.add(material);
				supplyorgIds.add(supplyorg);
			}
			//获取物料基础数据表
			DataSet materialBaseDataSet = CalcProductionForecastUtils.queryMaterialBaseInfo(algoKey, null, materialIds);
			//获取供需计划表中物料信息
			DataSet materialPlanDataSet = CalcProductionForecastUtils.queryMaterialPlanInfo(algoKey, materialIds, supplyorgIds);
			
			//获取库存组织、仓库信息
			Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(null, planId);
			DataSet materialInvDataSet = CalcProductionForecastUtils.queryMaterialInventory(algoKey, null, materialIds, 
					planInfo.get("storageorg"), planInfo.get("warehouse"), planInfo.get("location"), rptSchemeInfo);
			
			//合并参考信息到原数据表detailDataSet
			DataSet dataSet = CalcProductionForecastUtils.createRefrenceDataSet(detailDataSet, materialBaseDataSet, materialPlanDataSet, materialInvDataSet);
			
			//方案参数
			Map<String, Object> params = RptUtils.createParams(rptSchemeInfo, historyEarlyDate, latestDate);
			
			//构造报表数据
			dataSet = CalcProductionForecastUtils.createNewDataSet(algoKey, params, dataSet, source);
			
			//保存业务数据表
			CalcProductionForecastUtils.createForecastDatas(dataSet, planNo, params);
						
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(ResManager.loadKDString("报表生成出错，请查看系统日志。", "ProductionForecastRptPlugin_5", "mmc-mrp-report", new Object[0]));
		} finally {
			// Every algo DataSet opened during the calculation is closed here, whether it
			// succeeded or failed.
			Algo.closeAllDataSet();
		}
	}
	
	/**
	 * Toggles the grid selection: when every row is selected it clears the selection, otherwise it
	 * selects them all. An empty grid is left unchanged.
	 */
	private void selectAll() {
		ReportList reportList = getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		int rowCount = reportModel.getRowCount();
		
		if(rowCount <= 0) return;
		
		AbstractGrid.GridState entryState = reportList.getEntryState();
		int selectedRowCount = entryState.getSelectedRows().length;
		if(rowCount == selectedRowCount) {
			//清除所有选择行
			reportList.clearEntryState();
		} else {
			//选中所有行
			int[] allSelectRows = new int[rowCount];
			// Builds indexes 1 to rowCount, so three rows give {1, 2, 3}.
			for (int i = 1; i <= rowCount; i++) {
				allSelectRows[i - 1] = i;
			}
			//选中明细
			reportList.selectRows(allSelectRows, 1);		
		}		
	}
}
