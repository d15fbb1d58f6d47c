/*
 * Runs the supply-demand report form. The main query is tagged with the page id. After the query,
 * the day, week and month lists are each loaded using the detail dataset id cached under that page
 * id. Clicking a row in one of these lists loads the detail list for that row's period, project
 * and track number.
 */
package kd.mmc.mrp.report.supdem;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 物料供需查询报表插件：主查询的结果按日、周、月汇总，汇总行的明细
 */
public class SupplyDemandRptFormPlugin extends AbstractReportFormPlugin implements CellClickListener {

	/**
	 * The two arrays are parallel: index 0, 1 and 2 mean day, week and month in both, and
	 * cellClick depends on that order.
	 */
	private static final String[] PERIOD_LISTS = {"daylistap", "weeklistap", "monthlistap"};
	private static final String[] PERIOD_FIELDS = {"day", "week", "month"};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		for (String list : PERIOD_LISTS) {
			((ReportList) getControl(list)).addCellClickListener(this);
		}
	}

	/**
	 * 主查询：本页的页面id，选了计算日志时由它的运算明细还原
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		queryParam.getCustomParam().put("pageid", getView().getPageId());
		// isStatic is true only when a calculation log is chosen in the filter.
		queryParam.getCustomParam().put("isStatic", queryParam.getFilter().getDynamicObject("filter_log") != null);
	}

	/**
	 * 主查询后按它缓存的明细查日、周、月汇总
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		for (String list : PERIOD_LISTS) {
			((ReportList) getControl(list)).submitTask(periodParam(), null);
		}
	}

	/**
	 * 汇总行的明细：该期间（日、周、月）、项目、跟踪号的明细行
	 */
	@Override
	public void cellClick(CellClickEvent evt) {
		ReportList list = (ReportList) evt.getSource();
		// The clicked list's key gives the period index. That index picks the row fields day, week
		// or month, and the matching fields with the suffixes project and track.
		int period = java.util.Arrays.asList(PERIOD_LISTS).indexOf(list.getKey());
		DynamicObject row = list.getReportModel().getRowData(evt.getRow());
		Date start = row.getDate(PERIOD_FIELDS[period]);
		// Rows without a period start, such as blank rows, load no detail.
		if (start == null) {
			return;
		}
		Calendar end = Calendar.getInstance();
		end.setTime(start);
		// The end is one period after the start, minus one millisecond. For example, a month
		// starting on the 1st gives an end at the last millisecond of that month's last day.
		end.add(period == 0 ? Calendar.DAY_OF_MONTH : period == 1 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
		ReportQueryParam param = periodParam();
		param.getCustomParam().put("startdate", start.getTime());
		param.getCustomParam().put("enddate", end.getTimeInMillis() - 1);
		param.getCustomParam().put("project", row.get(PERIOD_FIELDS[period] + "project"));
		param.getCustomParam().put("tracknumber", row.get(PERIOD_FIELDS[period] + "track"));
		param.getCustomParam().put("innercoptype", getModel().getValue("innercoptype"));
		((ReportList) getControl("detaillistap")).submitTask(param, null);
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	private ReportQueryParam periodParam() {
		ReportQueryParam param = new ReportQueryParam();
		// The key is built from this page's id, so it reads the id cached for this page's main
		// query.
		param.getCustomParam().put("detail_dataset_id", CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache().get("detail_dataset_id" + getView().getPageId()));
		return param;
	}
}
