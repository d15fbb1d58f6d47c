/*
 * Runs the steps in list order on the calling thread. When a step throws a runtime exception, an
 * end step with ERROR_STOP records the message in the run log, then the original exception is
 * rethrown, so later steps, including a success end step, are skipped.
 */
package kd.mmc.mrp.controlnode.framework.runner.worker;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 常规模式：依次执行步骤；步骤出错时按出错终止结束运算，再抛出错误
 */
public class MRPRunner {

	private final IMRPEnvProvider ctx;
	private final List<IMRPStep> steps;
	private final MRPRunner4Config owner;

	public MRPRunner(IMRPEnvProvider ctx, List<IMRPStep> steps, MRPRunner4Config owner) {
		this.ctx = ctx;
		this.steps = steps;
		this.owner = owner;
	}

	public void run() {
		for (IMRPStep step : steps) {
			try {
				step.execute();
			} catch (RuntimeException e) {
				new MRPMRunEnd(ctx, new MRPBizException(new ErrorCode("MRPRunner", String.valueOf(e.getMessage()))),
						MRPExecuteStatus.ERROR_STOP).execute();
				throw e;
			}
		}
	}
}
