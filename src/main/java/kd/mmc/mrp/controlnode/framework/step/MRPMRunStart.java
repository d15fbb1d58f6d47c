/*
 * Marks the run log as running with calculatestatus D and startdate set to now, then saves it; the
 * supply-demand report dates undated inventory rows with that startdate.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;

/**
 * 开始运算：计算日志为运算中
 */
public class MRPMRunStart implements IMRPStep {

	private final IMRPEnvProvider ctx;

	public MRPMRunStart(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	@Override
	public void execute() {
		DynamicObject runLog = ctx.getRunLog();
		runLog.set("calculatestatus", "D");
		runLog.set("startdate", new Date());
		SaveServiceHelper.update(new DynamicObject[] {runLog});
	}
}
