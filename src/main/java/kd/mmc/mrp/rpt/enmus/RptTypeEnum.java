/*
 * getValue returns the code stored for each report type: A, B or C.
 */
package kd.mmc.mrp.rpt.enmus;

/**
 * 报表方案的报表类型
 */
public enum RptTypeEnum {
	/** 交单计划 */
	DOCUMENTS_PLAN("A"),
	/** 计划生产预测 */
	PRODUCTION_FORECAST("B"),
	/** 备料预测 */
	STOCK_FORECAST("C");

	private final String value;

	RptTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
