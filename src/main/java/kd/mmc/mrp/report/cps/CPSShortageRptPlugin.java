/*
 * Drives the complete-set shortage report form. On a new form it preselects the most recent
 * calculation log matching fixed run, calculate and clear statuses. Before querying, it requires a
 * log to be chosen. Clicking a bill number first switches the grouping from A to B and
 * re-searches; a click in B grouping opens the detail report in a new tab for that bill row. Six
 * columns are made sortable and filterable, and the log picker gets its own caption.
 */
package kd.mmc.mrp.report.cps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class CPSShortageRptPlugin extends AbstractReportFormPlugin
		implements HyperLinkClickListener, BeforeF7SelectListener {
	@Override
	public void afterCreateNewData(EventObject e) {
		QFilter logFilter = new QFilter("runtype", "=", "B");
		logFilter.and("calculatestatus", "=", "A");
		logFilter.and("clearstatus", "!=", 'B');
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"mrp_caculate_log", "id,number", new QFilter[] {logFilter}, "startdate desc", 1);
		// The data set is closed in every case. If reading failed, a close error is attached as
		// suppressed and the original exception is rethrown.
		Throwable throwable = null;
		try {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				this.getModel().setValue("filter_log", row.get("id"));
			}
		} catch (Throwable caught) {
			throwable = caught;
			throw caught;
		} finally {
			if (dataSet != null) {
				if (throwable != null) {
					try {
						dataSet.close();
					} catch (Throwable closeException) {
						throwable.addSuppressed(closeException);
					}
				} else {
					dataSet.close();
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Without these registrations hyperLinkClick and beforeF7Select would never be called.
		ReportList reportList = (ReportList) this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		BasedataEdit edit = (BasedataEdit) this.getControl("filter_log");
		edit.addBeforeF7SelectListener(this);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		if (filter.getValue("filter_log") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。",
					"CPSShortageRptPlugin_0", "mmc-mrp-report", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String fieldName = e.getFieldName();
		String groyptype = (String) this.getModel().getValue("groyptype");
		// The groyptype value decides the step. A switches to B and re-runs the search in place; B
		// drills into the detail report.
		if ("e_billno".equals(fieldName) && "A".equals(groyptype)) {
			this.getModel().setValue("groyptype", "B");
			ReportFilter filter = (ReportFilter) this.getView().getControl("reportfilterap");
			filter.search();
		} else if ("e_billno".equals(fieldName) && "B".equals(groyptype)) {
			ReportShowParameter parameter = new ReportShowParameter();
			ReportQueryParam param = new ReportQueryParam();
			param.getFilter().addFilterItem("filter_log", this.getModel().getValue("filter_log"));
			param.getFilter().addFilterItem("filter_billno",
					e.getRowData() == null ? "" : e.getRowData().get("e_billno"));
			param.getFilter().addFilterItem("filter_rowno",
					e.getRowData() == null ? "" : e.getRowData().get("e_billrow"));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setFormId("mrp_cps_detailrpt");
			parameter.setQueryParam(param);
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		// All other columns keep whatever sort and filter settings super.setSortAndFilter applied.
		Set<String> sortableColumns = new HashSet<String>(
				Arrays.asList(new String[] {"e_topmaterial", "e_material", "e_materialattr",
						"e_requiredate", "e_supplydate", "e_shortageqty"}));
		for (final SortAndFilterEvent column : allColumns) {
			if (sortableColumns.contains(column.getColumnName())) {
				column.setSort(true);
				column.setFilter(true);
			}
		}
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		if ("filter_log".equals(key)) {
			evt.getFormShowParameter().setCaption(ResManager.loadKDString("齐套运算日志查询",
					"CPSResultRptPlugin_2", "mmc-mrp-report", new Object[0]));
		}
	}
}
