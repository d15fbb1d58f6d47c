/*
 * Imports a production forecast file. It reads the columns of the report that opened the import,
 * finds where the fixed columns end at "qty", and passes the file stream to
 * ProductionForecastImportService with a sheet handle and the calculation number from the form's
 * custom parameter.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.report.ReportList;

/**
 * 计划生产预测导入：按打开它的报表的列解析文件，更新或新增计划运算号的预测数据
 */
public class ProductionForecastImportPlugin extends ForecastImportPlugin {

	@Override
	public void importExcel() throws Exception {
		List<AbstractReportColumn> columns = getReportColumns(this);
		String calcNo = getView().getFormShowParameter().getCustomParam("calcNo");
		new ProductionForecastImportService(this, new ProductionForecastSheetHandle(columns,
				getFixColumnsEndIndex(columns, "qty")), calcNo).handleExcel(getInputStream());
	}

	/**
	 * 打开导入界面的报表当前的列，即导出模板的列
	 */
	static List<AbstractReportColumn> getReportColumns(ForecastImportPlugin plugin) {
		ReportList reportList = plugin.getView().getParentView().getControl("reportlistap");
		return reportList.getColumns();
	}

	/**
	 * 最后一个固定列的位置，其后为日期列
	 */
	static int getFixColumnsEndIndex(List<AbstractReportColumn> columns, String lastFixField) {
		for (int i = 0; i < columns.size(); i++) {
			if (lastFixField.equals(((kd.bos.entity.report.ReportColumn) columns.get(i)).getFieldKey())) {
				// For example, "qty" at position 6 returns 6, and columns from 7 on are read as
				// date quantities.
				return i;
			}
		}
		// Without a "qty" column, every column counts as fixed and no date quantities are read.
		return columns.size() - 1;
	}
}
