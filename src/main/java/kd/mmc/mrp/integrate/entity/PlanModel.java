/*
 * Reads the plan type field from a plan programme record.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划方案
 */
public class PlanModel {

	/**
	 * 计划方案的计划类型
	 */
	public static String getPlanType(DynamicObject planProgram) {
		return planProgram.getString("plantype");
	}
}
