/*
 * Collects the ids of materials matching a filter into a set, publishes it in the environment's
 * local parameters under a fixed key, and returns how many were found.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 物料计划数据：运算的物料，放在本地参数 mrp_material_ids
 */
public class MtPlanInfoModel {

	/** 本地参数：运算物料的id */
	public static final String MATERIAL_IDS = "mrp_material_ids";

	private final IMRPEnvProvider env;

	public MtPlanInfoModel(IMRPEnvProvider env) {
		this.env = env;
	}

	/**
	 * @param materialFilter 物料的条件，为null时为全部物料
	 * @return 物料数
	 */
	public int createMaterialTableDatas(QFilter materialFilter) {
		Set<Long> materialIds = new HashSet<>(16);
		for (DynamicObject material : QueryServiceHelper.query("bd_material", "id", new QFilter[] {materialFilter})) {
			materialIds.add(material.getLong("id"));
		}
		// Replaces any set stored earlier under this key; because it is a set, duplicate ids
		// collapse and the count is of distinct materials.
		env.putLocalParam(MATERIAL_IDS, materialIds);
		return materialIds.size();
	}
}
