/*
 * Template for a config-driven run: a subclass fills steps in initSteps, where initStepByConfig
 * can build them from a business plan. run then registers the context, hands the steps to
 * MRPRunner and removes the context afterwards.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.controlnode.framework.runner.worker.MRPRunner;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 按业务方案配置的步骤运行MRP运算
 */
public abstract class MRPRunner4Config {

	protected IMRPEnvProvider ctx;
	protected List<IMRPStep> steps;

	/**
	 * 运行：取步骤、登记运算、按步骤计算，最后注销运算
	 */
	public void run(IMRPEnvProvider ctx) {
		this.ctx = ctx;
		// Runs before registration, so a failure here leaves nothing to remove.
		initSteps(ctx);
		requireMutex();
		try {
			calc(steps);
		} finally {
			releaseMutex();
		}
	}

	protected abstract void initSteps(IMRPEnvProvider ctx);

	/**
	 * 业务方案（mrp_businessplan）分录的步骤（类名）依次加入，最后是正常结束
	 */
	protected void initStepByConfig(DynamicObject bizPlan, List<IMRPStep> out) {
		for (DynamicObject entry : bizPlan.getDynamicObjectCollection("entryentity")) {
			try {
				// Uses the ctx field that run sets first. Each step class needs a public
				// constructor taking IMRPEnvProvider; reflection failures become a KDBizException.
				out.add((IMRPStep) Class.forName(entry.getString("stepclass")).getConstructor(IMRPEnvProvider.class)
						.newInstance(ctx));
			} catch (ReflectiveOperationException e) {
				throw new KDBizException(e.getMessage());
			}
		}
		// Appended last, so the success end runs only after every configured step returns
		// normally.
		out.add(new MRPMRunEnd(ctx, null, MRPExecuteStatus.SUCCESS));
	}

	protected void requireMutex() {
		MRPCalcManager.setContext(ctx);
	}

	public void releaseMutex() {
		MRPCalcManager.removeContext(ctx.getMRPContextId());
	}

	protected void calc(List<IMRPStep> steps) {
		new MRPRunner(ctx, steps, this).run();
	}
}
