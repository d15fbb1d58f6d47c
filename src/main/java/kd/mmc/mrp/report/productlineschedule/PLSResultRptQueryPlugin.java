/*
 * Returns the scheduling result rows for one scheduling operation number, read from the report
 * filter under PLSResultRptPlugin.PLS_LOG_NO.
 */
package kd.mmc.mrp.report.productlineschedule;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排程结果报表查询插件：排程运算号的排程结果
 */
public class PLSResultRptQueryPlugin extends AbstractReportListDataPlugin {

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
		String plsoperationno = reportQueryParam.getFilter().getString(PLSResultRptPlugin.PLS_LOG_NO);
		// pls_operationno and plsscheme are renamed to plslogno and plsschemeid for the report.
		// Sorting on id after date and start time gives a fixed order to rows that share both.
		return QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_pls_result",
				"id,pls_operationno plslogno,plsscheme plsschemeid,source_order_billno,source_order_type,materiel_code,"
						+ "workcentre,production_org,pls_date,workshift,workstarttime,workendtime,work_pls_qty,"
						+ "production_order,status,order_initial_qty,order_remaining_qty",
				new QFilter[] {new QFilter("pls_operationno", "=", plsoperationno)}, "pls_date,workstarttime,id");
	}
}
