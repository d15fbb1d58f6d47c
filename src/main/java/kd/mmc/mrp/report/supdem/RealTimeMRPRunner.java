/*
 * Runs the MRP calculation for the real-time report. initSteps builds the step list from the
 * business plan stored in the context's local parameters. The mutex hooks only register the
 * calculation context and remove it again by its context id, without locking. calc hands the steps
 * to a regular MRPRunner.
 */
package kd.mmc.mrp.report.supdem;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.controlnode.framework.runner.worker.MRPRunner;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunStart;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 实时预测报表-物料计算器
 * 
 *
 */
public class RealTimeMRPRunner extends MRPRunner4Config {
	
	@Override
	protected void initSteps(IMRPEnvProvider ctx) {
		// 取计划方案
		DynamicObject bizPlan = (DynamicObject)ctx.getLocalParams("real_time_rpt_bizplan");
		List<IMRPStep> stepList = new ArrayList<IMRPStep>();
		stepList.add(new MRPMRunStart(ctx));
		// Without a business plan, the start step is dropped, and the run consists of a single end
		// step. That step carries an error naming the plan organization and the run mode and
		// finishes with ERROR_STOP.
		if (bizPlan == null) {
			String planOrgName = ctx.getRunLogPlanOrgName();
			String runModeName = ctx.getRunModeName();
			ErrorCode errorCode = new ErrorCode(
					"MRPRunner4Config",
					String.format(ResManager.loadKDString("计划组织（%1$s）- 计算方案配置 - (%2$s)业务方案配置未找到", "MRPRunner4Config_0","mmc-mrp-mservice-controlnode", new Object[0]),planOrgName,runModeName));
			stepList.clear();
			stepList.add(new MRPMRunEnd(ctx, new MRPBizException(errorCode), MRPExecuteStatus.ERROR_STOP));
		} else {
			initStepByConfig(bizPlan, stepList);
		}
		// Replaces the runner's step list, which calc later receives.
		this.steps = stepList;
	}
	
	@Override
	protected void requireMutex() {
		// 并行运行时不锁定
		MRPCalcManager.setContext(ctx);
	}
	
	@Override
	 public void releaseMutex() {
		MRPCalcManager.removeContext(ctx.getMRPContextId());
	}

	@Override
	protected void calc(List<IMRPStep> steps) {
		// 使用常规模式运行计算步骤
		new MRPRunner(ctx, steps, this).run();
	}

}
