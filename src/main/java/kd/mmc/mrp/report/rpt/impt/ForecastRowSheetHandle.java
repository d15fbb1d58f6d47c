/*
 * Turns each parsed row of a forecast import file into an entity. Columns up to the fixed-column
 * end index are fixed fields, and later ones are date quantities. Cells are checked for required
 * and numeric values, and base data numbers are collected for later lookup. The row is matched
 * against existing data to reuse its id, and a row that duplicates an earlier row in the file is
 * reported instead of added. Subclasses supply the new entity and the mapping of fixed fields.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.mmc.mrp.rpt.entity.ForeCastEntity;

/**
 * 预测导入行解析的公共部分：必录列、日期列的数值、基础资料编码和文件内的重复行
 */
public abstract class ForecastRowSheetHandle<T extends ForeCastEntity> extends ForecastSheetHandle<T> {

	protected ForecastRowSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
		super(cloumns, fixCloumnsEndIndex);
	}

	/**
	 * 新的一行
	 */
	protected abstract T newData();

	/**
	 * 备注、日期列以外的固定列的值
	 */
	protected abstract void setFixValue(T data, String fieldKey, String value);

	/**
	 * 一行：固定列、日期列的数量，与已有分录对应时带上分录id
	 */
	@Override
	public void parsedRowData(ParsedRow parsedRow) {
		T data = newData();
		data.setRow(parsedRow.getRowNum());
		// Column i of the report columns corresponds to cell i of the parsed row, and every column
		// is expected to be a ReportColumn.
		for (int i = 0; i < getCloumns().size(); i++) {
			ReportColumn column = (ReportColumn) getCloumns().get(i);
			String value = checkCell(parsedRow, i, column);
			if (i > getFixCloumnsEndIndex()) {
				// A blank date cell, or one rejected as non-numeric, becomes zero, so every date
				// column still adds one value and positions stay aligned.
				data.getDynamicData().add(value == null ? BigDecimal.ZERO : (BigDecimal) convertValue("qty", value));
			} else if ("remark".equals(column.getFieldKey())) {
				data.setRemark(value);
			} else {
				setFixValue(data, column.getFieldKey(), value);
			}
		}
		// The lookup uses the entity's equality; a match supplies the existing id and marks the
		// row as an update, otherwise the id is null and the row counts as new.
		T dbData = getDbData().get(data);
		data.setId(dbData == null ? null : dbData.getId());
		addData(data, dbData == null);
	}

	/**
	 * 单元格的文本，空白为null；必录列为空、日期列不是数值时记录错误
	 */
	private String checkCell(ParsedRow parsedRow, int index, ReportColumn column) {
		String value = parsedRow.getData().get(index);
		value = StringUtils.isBlank(value) ? null : value.trim();
		String caption = column.getCaption().getLocaleValue();
		// A missing required value logs an error but still returns null, so the row continues to
		// be parsed.
		if (value == null && getMustInputColumns().contains(column.getFieldKey())) {
			fillErrorMsg(parsedRow.getRowNum(), 1, String.format(ResManager.loadKDString("“%s”不能为空。",
					"ForecastRowSheetHandle_0", "mmc-mrp-report", new Object[0]), caption));
		} else if (value != null && index > getFixCloumnsEndIndex() && !checkBigdecimalFormat(value)) {
			fillErrorMsg(parsedRow.getRowNum(), 1, String.format(ResManager.loadKDString("“%s”不是数值。",
					"ForecastRowSheetHandle_1", "mmc-mrp-report", new Object[0]), caption));
			return null;
		}
		return value;
	}

	/**
	 * 记下要查的基础资料编码
	 */
	protected void addNumber(String entityName, String number) {
		if (number != null) {
			// Null numbers are skipped, and the set keeps each number once per entity.
			getBaseDatas().computeIfAbsent(entityName, k -> new HashSet<>(16)).add(number);
		}
	}

	/**
	 * 与文件内前面的行重复时记录错误，否则加入导入数据；新增行计数
	 */
	private void addData(T data, boolean isNew) {
		// putIfAbsent keeps the first occurrence. The error text is the first row's number plus
		// one, so a first row numbered 4 is reported as 5; the duplicate is neither counted nor
		// added.
		T first = getMatchDatas().putIfAbsent(data, data);
		if (first != null) {
			fillErrorMsg(data.getRow(), 0, String.valueOf(first.getRow() + 1));
			return;
		}
		if (isNew) {
			countNewRow();
		}
		getDatas().add(data);
	}
}
