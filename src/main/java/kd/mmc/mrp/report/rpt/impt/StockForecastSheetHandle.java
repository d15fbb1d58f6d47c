/*
 * Gives ForecastRowSheetHandle the stock forecast details: a new StockForeCastEntity for each row,
 * and handling for the material and supply organization fixed columns.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.mmc.mrp.rpt.entity.StockForeCastEntity;

/**
 * 备料预测导入的行解析：固定列取物料、供应组织和备注，其后为日期列
 */
public class StockForecastSheetHandle extends ForecastRowSheetHandle<StockForeCastEntity> {

	public StockForecastSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
		super(cloumns, fixCloumnsEndIndex);
	}

	@Override
	protected StockForeCastEntity newData() {
		return new StockForeCastEntity();
	}

	@Override
	protected void setFixValue(StockForeCastEntity data, String fieldKey, String value) {
		// Each material or supply org code is stored on the row and also registered with addNumber
		// under its base data entity (bd_material, bos_org). Other fixed keys are ignored here.
		if ("material".equals(fieldKey)) {
			data.setMaterialNo(value);
			addNumber("bd_material", value);
		} else if ("supplyorgno".equals(fieldKey)) {
			data.setOrgNo(value);
			addNumber("bos_org", value);
		}
	}
}
