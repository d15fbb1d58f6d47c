/*
 * Typed row view for the requirement table; all its behaviour comes from RowData.
 */
package kd.mmc.mrp.model.table;

import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

/**
 * 需求表的一行
 */
public class RequireRowData extends RowData {

	public RequireRowData(AbstractResModelDataTable table, int rowIdx, Object[] values) {
		super(table, rowIdx, values);
	}
}
