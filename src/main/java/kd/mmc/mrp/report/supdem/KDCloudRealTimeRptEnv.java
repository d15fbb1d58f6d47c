/*
 * Adapts the MRP environment to the real-time report. Distribution mode is always reported as off,
 * and the fast supply search item is answered from its MD04 counterpart. The data fetcher is the
 * real-time report fetcher, and material plan data is generated only for the material in the local
 * parameters.
 */
package kd.mmc.mrp.report.supdem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 实时预测报表-基础数据引擎配置
 * 
 *
 */
public class KDCloudRealTimeRptEnv extends KDCloudMRPEnv {

	public KDCloudRealTimeRptEnv(DynamicObject runLog) {
		super(runLog);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getCfgValue(EnvCfgItem item) {
		if (item == EnvCfgItem.USE_DISTRIBUTION_MODE) {
			return (T)Boolean.FALSE;
		} else if(item == EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE) {
			// Callers asking for ENABLE_FAST_SUPLLY_SEARCH_MODE receive the configured value of
			// ENABLE_FAST_SUPLLY_SEARCH_MODE_MD04.
			return super.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE_MD04);
		}
		return super.getCfgValue(item);
	}

	@Override
	public IMRPDataFetcher createDataFetcher() {
		return new KDCloudRealTimeRptDataFetcher(this);
	}
	
	// 只生成指定物料的物料计划数据
	@Override
	public int createMaterialTableDatas()
	{
		MtPlanInfoModel model = getService(MtPlanInfoModel.class);
		Long materialId = Long.valueOf((String)this.getLocalParams("real_time_rpt_material_id"));
		// Uses the same "real_time_rpt_material_id" local parameter as the data fetcher, matched
		// here against masterid.
		return model.createMaterialTableDatas(new QFilter("masterid", "=", materialId));
	}
}
