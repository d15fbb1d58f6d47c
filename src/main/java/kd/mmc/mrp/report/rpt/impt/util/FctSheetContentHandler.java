/*
 * Collects the text of the current row's cells into rows by column position. Subclasses then read
 * a dense list indexed like the header when endRow is called. startRow clears the list, cell fills
 * gaps, and ExcelEventParser pads the trailing cells before endRow.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

/**
 * 导入Excel的行数据处理器：按列位置收集当前行的单元格文本，由子类在endRow中处理整行。
 */
public class FctSheetContentHandler implements XSSFSheetXMLHandler.SheetContentsHandler {

	/**
	 * 当前行的单元格文本，下标为列位置，中间空单元格补""；为空表示空行
	 */
	protected List<String> rows;
	/**
	 * 表头列名，由子类赋值
	 */
	protected List<String> colNames;
	/**
	 * 是否已出错
	 */
	protected boolean isError;
	/**
	 * 备注列位置
	 */
	protected int remarksIndex = -1;
	/**
	 * 数量（日期）起始列位置
	 */
	protected int qtyStartIndex = -1;
	/**
	 * 解析进度，从1开始
	 */
	protected int progress = 1;

	/**
	 * @param columnCount 预计列数，仅作为行数据的初始容量，不限制列数
	 */
	public FctSheetContentHandler(int columnCount) {
		this.rows = new ArrayList<>(columnCount);
	}

	@Override
	public void startRow(int rowNum) {
		rows.clear();
	}

	/**
	 * 行结束回调，rowNum从0开始，由子类重写
	 */
	@Override
	public void endRow(int rowNum) {
	}

	@Override
	public void cell(String cellReference, String formattedValue, XSSFComment comment) {
		// A null reference places the cell after the last one collected. Otherwise the column
		// comes from the reference: "D7" gives 3, so if only A was filled, "" is added for B and C
		// before D's value.
		int col = cellReference == null ? rows.size() : new CellReference(cellReference).getCol();
		while (rows.size() < col) {
			rows.add("");
		}
		String value = formattedValue == null ? "" : formattedValue;
		if (col < rows.size()) {
			rows.set(col, value);
		} else {
			rows.add(value);
		}
	}
}
