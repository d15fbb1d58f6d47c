/*
 * Lists configuration items with their defaults. A Boolean default makes the loader parse stored
 * text as Boolean, while REALTIMERPT_ORDER_FIELDS has a null default and stays text.
 */
package kd.mmc.mrp.model.enums;

/**
 * MRP系统配置项及其缺省值
 */
public enum EnvCfgItem {
	/** 分布式运行 */
	USE_DISTRIBUTION_MODE(Boolean.FALSE),
	/** 快速查找供应 */
	ENABLE_FAST_SUPLLY_SEARCH_MODE(Boolean.FALSE),
	/** 物料供需查询的快速查找供应 */
	ENABLE_FAST_SUPLLY_SEARCH_MODE_MD04(Boolean.FALSE),
	/** 物料供需查询的排序字段，逗号分隔；NONE为缺省排序 */
	REALTIMERPT_ORDER_FIELDS(null),
	/** 物料供需查询保留运算日志 */
	IS_REALTIMERPT_SAVE_DETAILS(Boolean.FALSE);

	private final Object defaultValue;

	EnvCfgItem(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
