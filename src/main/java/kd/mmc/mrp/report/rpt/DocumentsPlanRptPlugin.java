/*
 * Drives a report form for documents-plan results: the user picks a finished manual plan
 * calculation number, the "cal" operation builds and stores result rows for it, and the list then
 * shows them. beforeDoOperation checks each operation and cancels it when a check fails, and
 * afterDoOperation runs the matching work. That work is calculation, release-status updates, the
 * import dialog or select-all. Calculation reads calculation details, inventory, non-standard
 * quantities and material plan attributes through CalcDocumentsPlanUtils, joins them, and adds
 * date columns that span the earliest to the latest demand date. Release status is written
 * straight to a table by entry id, and a successful import triggers a list refresh from the close
 * callback.
 */
package kd.mmc.mrp.report.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.entity.report.IReportListModel;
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
import kd.mmc.mrp.report.rpt.impt.DocumentsPlanImportPlugin;
import kd.mmc.mrp.rpt.enmus.RptTypeEnum;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.rpt.util.CalcDocumentsPlanUtils;
import kd.mmc.mrp.rpt.util.CalcProductionForecastUtils;
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * 交单计划报表插件
 */
public class DocumentsPlanRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Form id of the modal import dialog opened by showImportForm; the import plugin is added to
	 * it at open time.
	 */
	protected static final String FORM_IMPORT = "mrp_prod_fctimport";
	/**
	 * Key of the header field that holds the plan calculation number. It serves as the model
	 * value, the F7 control key and the query filter key.
	 */
	private static final String HEAD_PLAN = "head_plan";

	public static final Log logger = LogFactory.getLog(DocumentsPlanRptPlugin.class);
	
	//查询条件和列表的字段
	private static final String[] FILTER_AND_SORT_FILEDS = {"plannumber","material","materialname",
			"modelnum","supplyorg","supplyorgname","demandmodel","operator","releasestatus",
			"releaseuser","releasetime","iscommitment","modifier","modifytime","goodprodinvqty",
			"defprodinvqty","nonstandardqty","remark","totalqty"}; 
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hooking the plan field's F7 lets beforeF7Select limit which calculations can be picked.
		BasedataEdit planEdit = this.getControl(HEAD_PLAN);
		planEdit.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// The source is cast to FormOperate, so the operate key decides which check runs; keys
		// other than cal and importplan pass unchecked.
		String operateKey = ((FormOperate)args.getSource()).getOperateKey();
		
		if (StringUtils.equals("cal", operateKey)) {
			// 校验调用执行的计划方案获取
			DynamicObject plan = (DynamicObject) this.getModel().getValue(HEAD_PLAN);
			if (plan == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。",
						"DocumentsPlanRptPlugin_0", "mmc-mrp-report"));
				args.setCancel(true);
				return;
			}
			String planNo = plan.getString("number");
			//校验是否已经生成过  
			boolean isExists = QueryServiceHelper.exists("mrp_rpt_decuments_datas", new QFilter[] {new QFilter("billno","=",planNo)});
			if(isExists) {
				 this.getView().showTipNotification(ResManager.loadKDString("该计划运算号对应的交单计划结果表已存在，请通过查询查看。",
							"DocumentsPlanRptPlugin_1", "mmc-mrp-report"));
					args.setCancel(true);
					return;
			}
		}else if(StringUtils.equals("importplan", operateKey)) {
			// checkImportPlan has already shown the reason, so a failed check only needs to cancel
			// the operation.
			boolean isSuccess = checkImportPlan(); 
			if(!isSuccess) {
				 args.setCancel(true);
				 return;
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (StringUtils.equals("cal", operateKey)) {
			// 运算方法入口
			DynamicObject plan = (DynamicObject) this.getModel().getValue(HEAD_PLAN);
			String planNo = plan.getString("number");
			// plangram is the plan program id, which selects the report scheme and plan scopes,
			// while number is the calculation number under which results are stored.
			long planId = plan.getLong("plangram");
			/* 执行运算 */
			calcDocumentsPlan(this.getClass().getName(), planId, planNo);
			/* 运算完成，刷新查询报表 */
			ReportFilter filter = this.getView().getControl("reportfilterap");
			filter.search();
			
		}else if(StringUtils.equals("publish", operateKey)) {
			// Publish writes status B with the current user and time. Unpublish resets to A with
			// user 0 and a null time.
			changeReleaseStatus("B", RequestContext.get().getCurrUserId(), new Date());
		}else if(StringUtils.equals("unpublish", operateKey)) {
			changeReleaseStatus("A", 0l, null);
		}else if(StringUtils.equals("importplan", operateKey)) {
			showImportForm();
		}else if(StringUtils.equals("selectall", operateKey)) {
			//全选或取消全选
			setSelectAll();
		}
	}

	@Override
	public void beforeF7Select( BeforeF7SelectEvent e ) {
		String key = ((Control) e.getSource()).getKey();
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		if (StringUtils.equals(HEAD_PLAN, key)) {
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>(2);
			//手工的、计算完成、不是清理结果中、不是模拟的
			filters.add(new QFilter("runtype", "=", "A"));
			filters.add(new QFilter("calculatestatus", "=", "A"));
			filters.add(new QFilter("clearstatus", "!=", 'B'));
			filters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
			filterParameter.setQFilters(filters);
			formShowParameter.setShowUsed(false);
			formShowParameter.setShowApproved(false);
		}
	}
	
	/**
	 * 计算方法
	 * @param algoKey
	 * @param planId 计划方案
	 * @param planNo 计划运算号
	 */
	protected void calcDocumentsPlan(String algoKey, long planId, String planNo) {
		//获取当前占用的报表方案
		RptSchemeInfo rptSchemeInfo = RptUtils.getRptSchemeInfo(planId, RptTypeEnum.DOCUMENTS_PLAN.getValue());
		//若报表方案为空，则给出提示
		if(rptSchemeInfo == null) {
			// Thrown before the try block, so it is not wrapped in the generic report error.
			throw new KDBizException(ResManager.loadKDString("不存在审核且可用的报表方案。",
					"DocumentsPlanRptPlugin_2", "mmc-mrp-report"));
		}
		
		try {
			/* 1. 查询生成交单计划表体数据源 */
			DataSet detailDataSet = CalcDocumentsPlanUtils.queryMrpCalcDetail(algoKey, planNo, rptSchemeInfo);
			//供物料ID
			Set<Long> materialIds = new HashSet<>(8);
			//供货组织ID
			Set<Long> supplyorgIds = new HashSet<>(8);
			//物料加上资源类型，去重，确保一个物料只出现在一个资源里面
			DataSet calDetailDataSet = CalcDocumentsPlanUtils.dealDatasWithResource(detailDataSet);
			// These track the earliest and latest demand dates, which bound the date columns built
			// by createParams. For demand days 3, 1 and 9, they end at 1 and 9. A null seed is
			// replaced by the next row's date, null dates are skipped in comparisons, and if every
			// date is null both stay null.
			Date historyEarlyDate = null;
			Date latestDate = null;
			// The loop iterates a copy because iterating a DataSet consumes it, and
			// calDetailDataSet is still needed by relateDataSet.
			for (Row row : calDetailDataSet.copy()) {
				long material = row.getLong("supmaterial");
				long supplyorg = row.getLong("supplyorg");
				Date date = row.getDate("demanddate");
				if(historyEarlyDate == null){
					historyEarlyDate = date;
				}
				if(latestDate == null){
					latestDate = date;
				}
				if(date!=null && date.compareTo(historyEarlyDate)<=0){
					historyEarlyDate = date;
				}
				if(date!=null && date.compareTo(latestDate) > 0) {
					latestDate = date;
				}
				// The sets remove duplicate ids and limit the inventory, non-standard and
				// plan-attribute queries to the materials and supply orgs that appear in the
				// details.
				materialIds.add(material);
				supplyorgIds.add(supplyorg);
			}
			
			// planInfo supplies the storage org, warehouse, good-product warehouse and location
			// scopes. Defective stock is read from warehouse and good stock from goodwarehouse.
			Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(null,planId);
			/* 2. 查询不良品库、现存量 */
			DataSet materialInvDataSet = CalcDocumentsPlanUtils.queryMaterialInvQty(algoKey, materialIds, planInfo.get("storageorg"),
					planInfo.get("warehouse"), planInfo.get("location"), rptSchemeInfo);
			/* 3. 查询良品库、现存量 */
			DataSet materialGoodDataSet = CalcDocumentsPlanUtils.queryMaterialGoodInvQty(algoKey, materialIds,
					planInfo.get("storageorg"), planInfo.get("goodwarehouse"), planInfo.get("location"),rptSchemeInfo);

			// 4. 查询非标品总数
			DataSet materialNoStandardDataSet = CalcDocumentsPlanUtils.queryMaterialNoStandardQty(algoKey, 0L, materialIds);
			//5 根据物料和供货组织，查询临时有效的物料计划属性
			DataSet materialPlanDataSet = CalcDocumentsPlanUtils.queryMaterialPlanInfo(algoKey, materialIds, supplyorgIds);
			//6  根据计算明细，关联其他数据库数据， 
			DataSet dataSet = CalcDocumentsPlanUtils.relateDataSet(calDetailDataSet, materialPlanDataSet, materialInvDataSet, materialGoodDataSet, materialNoStandardDataSet);

			// 生成参数数据，生成日期列
			Map<String, Object> params = RptUtils.createParams(rptSchemeInfo,historyEarlyDate,latestDate);
			// Reshapes the joined data with the date-column params; createDocumentsDatas then
			// stores it under planNo.
			dataSet = CalcDocumentsPlanUtils.createNewDataSet(algoKey, params, dataSet);
			CalcDocumentsPlanUtils.createDocumentsDatas(dataSet,planNo,params);
		} catch (Exception e) {
			// Any failure in the steps is logged and rethrown with a fixed error code and a
			// message that points to the system log.
			logger.error(e);
			throw new KDBizException(e, new ErrorCode("mrp-DocumnetsPlan",
					ResManager.loadKDString("报表生成出错，请查看系统日志。", "DocumentsPlanRptPlugin_3", "mmc-mrp-report")));
		} finally {
			// 关闭算法空间
			Algo.closeAllDataSet();
		}
	}
	
	/**
	 * 发布或反发布
	 */
	public void changeReleaseStatus(String releaseStatus,long releaseUser,Date releaseTime){
		ReportList reportList  = this.getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		AbstractGrid.GridState entryState = reportList.getEntryState();
		// Only the rows the user has selected in the grid are considered.
		int[] selectedRows = entryState.getSelectedRows();
		List<Object> entryList = new ArrayList<>(8);
		for (int selectedRow : selectedRows) {
			DynamicObject rowData = reportModel.getRowData(selectedRow);
			String status = (String) rowData.get("releasestatus");
			// Rows already in the target status are skipped, so republishing a published row keeps
			// its original user and time.
			if(!StringUtils.equals(releaseStatus, status)) {
				long entryid = (long) rowData.get("entryid");
				entryList.add(entryid);
			}
		}
		// The list refreshes only when at least one row was changed.
		if(entryList.size()>0) {
			
			entryList.forEach(entryId->{
				// Each entry id gets its own UPDATE on the scm route, going past the ORM straight
				// to the data table.
				DB.execute(DBRoute.of("scm"), 
						"UPDATE t_mrp_decuments_datafix SET freleasestatus = ?,freleaseuser = ?,freleasetime = ? WHERE fentryid = ?", 
						new Object[] {releaseStatus,releaseUser,releaseTime,entryId});
			});
			
			//刷新
			reportList.refresh();
		}
		
	}
	
	/**
	 * 显示导入界面
	 */
	private void showImportForm() {
		ReportList reportList  = this.getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		//获取第一行数据
		if(reportModel.getRowCount()<=0) {
			return;
		}
		// Row index 1 is taken as the first row, as in checkImportPlan and setSelectAll.
		DynamicObject firstRowData = reportModel.getRowData(1);
		if(firstRowData == null) {
			return;
		}
		//获取计划单号
		String planNumber = firstRowData.getString("plannumber");
		if(StringUtils.isEmpty(planNumber)) {
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setHasRight(true);
		formShowParameter.setFormId(FORM_IMPORT);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "import"));
		formShowParameter.addCustPlugin(this.getImportPluginName());
		// The plan number reaches the import form as the calcNo custom parameter. The form's
		// result comes back through the "import" action in closedCallBack.
		formShowParameter.setCustomParam("calcNo", planNumber);
		this.getView().showForm(formShowParameter);
	}
	
	private String getImportPluginName() {
		return DocumentsPlanImportPlugin.class.getName();
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (StringUtils.equals("import", actionId)) {
			// Only a String return value counts as a successful import. Any other close does
			// nothing.
			if (returnData instanceof String) {
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
						"DocumentsPlanRptPlugin_4", "mmc-mrp-report"));
				this.getView().invokeOperation("refresh");
			}
		} 
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		
		FilterInfo filter = queryParam.getFilter();
		
		// A blank plan filter blocks the query, so the report never loads without a plan number.
		if (StringUtils.isBlank(filter.getString(HEAD_PLAN))) {
			this.getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。",
					"DocumentsPlanRptPlugin_5", "mmc-mrp-report"));
			return false;
		}
		return true;
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		//增加获取最新计划单号
		long planId = RptUtils.getLatestPlanId(this.getClass().getName(),RptTypeEnum.DOCUMENTS_PLAN.getValue());
		this.getModel().setValue(HEAD_PLAN, planId);
	}
	
	/**
	 * 校验要导入的计划是否可用 满足以下条件才能导入：
	 * 1.	cal根据过滤条件中的计划或者第一行数据获取的单号这两个查询到的数据中存在；
	 * 2.	计划方案是用最近生成的计划方案计算出来的。
	 */
	private boolean checkImportPlan() {
		ReportList reportList  = this.getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		//获取计划单号
		String planNumber = null;
		// The plan number comes from the header field when the list is empty, and from the first
		// row otherwise.
		if(reportModel.getRowCount()<=0) {
			DynamicObject plan = (DynamicObject) this.getModel().getValue(HEAD_PLAN);
			if (plan == null) {
				this.getView().showTipNotification(ResManager.loadKDString("查询结果列表没有数据，并且过滤条件中计划运算号为空，请先查询数据再导入。",
						"DocumentsPlanRptPlugin_6", "mmc-mrp-report"));
				return false;
			}
			planNumber = plan.getString("number");
		}else {
			//获取第一行数据
			DynamicObject firstRowData = reportModel.getRowData(1);
			if(firstRowData == null) {
				this.getView().showTipNotification(ResManager.loadKDString("查询结果列表没有数据，请先查询数据再导入。",
						"DocumentsPlanRptPlugin_7", "mmc-mrp-report"));
				return false;
			}
			//获取计划单号
			planNumber = firstRowData.getString("plannumber");
			if(StringUtils.isEmpty(planNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("查询结果列表第一行的计划运算号为空，不能导入。",
						"DocumentsPlanRptPlugin_8", "mmc-mrp-report"));
				return false;
			}
		}
		
		// Import requires stored results, matched here on the planid field.
		QFilter[] filters = (new QFilter("planid", "=", planNumber)).toArray();
		if(!QueryServiceHelper.exists("mrp_rpt_decuments_datas", filters)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("计划运算号“%s”没有生成交单计划报表，请先手工生成报表。", "DocumentsPlanRptPlugin_9", "mmc-mrp-report"),planNumber));
			return false;
		}
		
		QFilter logFilter = new QFilter("number", "=", planNumber);
		// The calculation log links the calculation number to its plan program number.
		DynamicObject mrpPlan = QueryServiceHelper.queryOne("mrp_caculate_log", "plangram,programnumber", logFilter.toArray());
		if (mrpPlan == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("计划运算号“%s”没有对应的计划方案。", "DocumentsPlanRptPlugin_10", "mmc-mrp-report"),planNumber));
			return false;
		}
		String mrpPlanNumber =  mrpPlan.getString("programnumber");
		// The number must be the newest finished manual calculation under its program. A null
		// latest log never equals it, so the import is then rejected too.
		String caculateLogNo = getLatestCaculateLog(mrpPlanNumber);
		if(!StringUtils.equals(caculateLogNo, planNumber)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("计划运算号“%1$s”在计划方案“%2$s”下不是最新的计划运算号。", "DocumentsPlanRptPlugin_11", "mmc-mrp-report"),planNumber,mrpPlanNumber));
			return false;
		}

		return true;
	}
	
	/**
	 * 获取计划方案下最新的状态为计算完成、对应运行类型为手工运行的计算日志单号
	 * @param programnumber 计划方案编码
	 * @return 计算日志单号，没有时为null
	 */
	private String getLatestCaculateLog(String programnumber) {
		//运行状态=A
		QFilter statusFilter = new QFilter("calculatestatus", "=", "A");
		//运行类型=A
		QFilter typeFilter = new QFilter("runtype", "=", "A");
		QFilter filter = new QFilter("programnumber", "=", programnumber);
		// Sorting by startdate descending with a limit of 1 returns only the most recent matching
		// log.
		DynamicObject[] logs = BusinessDataServiceHelper.load("mrp_caculate_log", "id,number",
				new QFilter[] {statusFilter,typeFilter,filter}, "startdate desc", 1);
		
		if (logs==null || logs.length == 0) {
			return null;
		}
		return logs[0].getString("number");
	}
	
	/**
	 * 全选或取消全选
	 */
	private void setSelectAll() {
		ReportList reportList  = this.getControl("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		int rowCount = reportModel.getRowCount();
		if(rowCount<=0) {
			return;
		}
		AbstractGrid.GridState entryState = reportList.getEntryState();
		int selectedRowCount = entryState.getSelectedRows().length;
		// The operation toggles: when every row is selected, the selection is cleared; otherwise
		// all rows are selected. For three rows the array is [1, 2, 3].
		if(rowCount == selectedRowCount) {
			reportList.clearEntryState();
		}else {
			int[] allSelectRows = new int[rowCount];
			for (int i = 1; i <= rowCount; i++) {
				allSelectRows[i-1] = i;
			}
			reportList.selectRows(allSelectRows,1);
		}
	}
}
