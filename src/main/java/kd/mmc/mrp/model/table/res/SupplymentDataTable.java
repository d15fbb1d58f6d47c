/*
 * Supply table whose columns are the SupplyField names in declaration order plus the data source
 * column. fetchRow wraps the stored array, not a copy.
 */
package kd.mmc.mrp.model.table.res;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;

/**
 * 供应表
 */
public class SupplymentDataTable extends AbstractResModelDataTable {

	public SupplymentDataTable() {
		super(Arrays.stream(SupplyField.values()).map(SupplyField::getName).collect(Collectors.toList()));
	}

	public RowData fetchRow(int rowIdx) {
		return new RowData(this, rowIdx, values(rowIdx));
	}
}
