/*
 * Requirement table whose columns are the RequireField names in declaration order plus the data
 * source column. fetchRow wraps the stored row array itself, not a copy.
 */
package kd.mmc.mrp.model.table.res;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 需求表
 */
public class RequirementDataTable extends AbstractResModelDataTable {

	public RequirementDataTable() {
		super(Arrays.stream(RequireField.values()).map(RequireField::getName).collect(Collectors.toList()));
	}

	public RequireRowData fetchRow(int rowIdx) {
		return new RequireRowData(this, rowIdx, values(rowIdx));
	}
}
