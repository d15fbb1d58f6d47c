/*
 * Maps the fixed import columns onto production forecast fields and records the base data numbers
 * to look up. The product number is recorded under both the product summary and the material
 * entities. A null demand model is stored as an empty string, and other column keys are ignored.
 */
package kd.mmc.mrp.report.rpt.impt;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.mmc.mrp.rpt.entity.ProductionForeCastEntity;

/**
 * 计划生产预测导入的行解析：固定列取产品、供应组织、制造策略、生产计划员和备注，其后为日期列
 */
public class ProductionForecastSheetHandle extends ForecastRowSheetHandle<ProductionForeCastEntity> {

	public ProductionForecastSheetHandle(List<AbstractReportColumn> cloumns, int fixCloumnsEndIndex) {
		super(cloumns, fixCloumnsEndIndex);
	}

	@Override
	protected ProductionForeCastEntity newData() {
		return new ProductionForeCastEntity();
	}

	@Override
	protected void setFixValue(ProductionForeCastEntity data, String fieldKey, String value) {
		if ("offeringno".equals(fieldKey)) {
			data.setOfferingNo(value);
			addNumber("bd_productsummary", value);
			addNumber("bd_material", value);
		} else if ("supplyorg".equals(fieldKey)) {
			data.setOrgNo(value);
			addNumber("bos_org", value);
		} else if ("demandmodel".equals(fieldKey)) {
			data.setDemandmodel(value == null ? "" : value);
		} else if ("operatorno".equals(fieldKey)) {
			data.setOperatorNo(value);
			addNumber("bos_user", value);
		}
	}
}
