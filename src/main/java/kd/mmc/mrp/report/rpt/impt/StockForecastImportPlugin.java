/*
 * Imports a stock forecast Excel file for one plan calculation. It takes the report's columns and
 * the calculation number and id passed when the form was opened. It looks up the plan program on
 * that calculation log and hands the uploaded stream to StockForecastImportService, together with
 * a row parser built from the columns.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 备料预测导入：按打开它的报表的列解析文件，更新或新增计划运算号的备料预测数据
 */
public class StockForecastImportPlugin extends ForecastImportPlugin {

	@Override
	public void importExcel() throws Exception {
		List<AbstractReportColumn> columns = ProductionForecastImportPlugin.getReportColumns(this);
		String calcNo = getView().getFormShowParameter().getCustomParam("calcNo");
		// calcId is unboxed to a primitive long, so the form must always be opened with this
		// custom parameter set.
		long calcId = getView().getFormShowParameter().getCustomParam("calcId");
		// 导入服务取报表方案和库存范围要的是计划运算的计划方案
		DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log", "plangram",
				new QFilter[] {new QFilter("id", "=", calcId)});
		// The parser's fixed columns end at the index found for the column key sumqty.
		new StockForecastImportService(this, new StockForecastSheetHandle(columns,
				ProductionForecastImportPlugin.getFixColumnsEndIndex(columns, "sumqty")), calcNo,
				log.getLong("plangram")).handleExcel(getInputStream());
	}
}
