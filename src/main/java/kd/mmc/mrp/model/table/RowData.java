/*
 * Wraps one stored row array of a requirement or supply table, reading and writing values by
 * column index or by a name resolved through the table's column map.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;

import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

/**
 * 需求或供应表的一行
 */
public class RowData {

	private final AbstractResModelDataTable table;
	private final int rowIdx;
	private final Object[] values;

	public RowData(AbstractResModelDataTable table, int rowIdx, Object[] values) {
		this.table = table;
		this.rowIdx = rowIdx;
		this.values = values;
	}

	/** 行号 */
	public int getRowIdx() {
		return rowIdx;
	}

	public void update(int colIdx, Object value) {
		// Writes into the array the table itself holds, so the change is visible through the
		// table.
		values[colIdx] = value;
	}

	public void update(String colName, Object value) {
		update(table.getColIdx().get(colName), value);
	}

	public Object get(String colName) {
		return values[table.getColIdx().get(colName)];
	}

	public BigDecimal getBigDecimal(String colName) {
		Object value = get(colName);
		// Values that are not BigDecimal are converted through their string form, e.g. Integer 5
		// becomes 5 and Double 0.1 becomes 0.1.
		return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}
}
