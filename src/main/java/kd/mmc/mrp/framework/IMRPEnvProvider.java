/*
 * Run environment shared by MRP steps: local params act as a key-value store between steps,
 * holding entries such as real_time_rpt_* and the result list, alongside the run log and the
 * requirement and supply tables.
 */
package kd.mmc.mrp.framework;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * MRP运算环境：计算日志、本地参数、系统配置、需求和供应表
 */
public interface IMRPEnvProvider {

	Object getLocalParams(String key);

	void putLocalParam(String key, Object value);

	/** 计算日志的计划组织名称 */
	String getRunLogPlanOrgName();

	/** 运行模式名称 */
	String getRunModeName();

	/** 运算标识：计算日志id */
	Long getMRPContextId();

	<T> T getCfgValue(EnvCfgItem item);

	/** 计算日志 */
	DynamicObject getRunLog();

	/** 准备运算环境：系统配置、服务和空的需求、供应表 */
	void initRuntimeEnv();

	RequirementDataTable requireDatas();

	SupplymentDataTable supplyDatas();

	IMRPDataFetcher createDataFetcher();

	/** 生成运算物料的物料计划数据，返回物料数 */
	int createMaterialTableDatas();
}
