/*
 * Stores table rows as Object arrays in insertion order, with a name-to-index column map built
 * once in the constructor.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.enums.DefaultField.CommonField;

/**
 * 运算的需求或供应表：列为需求或供应的字段加数据来源，行在内存中
 */
public abstract class AbstractResModelDataTable {

	private final Map<String, Integer> colIdx = new LinkedHashMap<>(64);
	private final List<Object[]> rows = new ArrayList<>(64);

	protected AbstractResModelDataTable(List<String> columns) {
		for (String column : columns) {
			// putIfAbsent keeps the first index of a repeated name, and the next index is the
			// current map size, so indexes run 0..n-1 without gaps.
			colIdx.putIfAbsent(column, colIdx.size());
		}
		// The data source column comes last, e.g. index 48 after the 48 requirement columns, or 36
		// in the supply table.
		colIdx.putIfAbsent(CommonField.__MODEL_NUMBER__.name(), colIdx.size());
	}

	/**
	 * 列名 -> 列号
	 */
	public Map<String, Integer> getColIdx() {
		return colIdx;
	}

	/**
	 * 加一行，返回行号
	 */
	public int fill(Object[] values) {
		rows.add(values);
		return rows.size() - 1;
	}

	/** 行数 */
	public int size() {
		return rows.size();
	}

	Object[] values(int rowIdx) {
		return rows.get(rowIdx);
	}
}
