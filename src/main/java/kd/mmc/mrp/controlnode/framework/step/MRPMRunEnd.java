/*
 * Writes the given status to the run log's calculatestatus and, when an error is present, its
 * message to errormsg, then saves the log. It ends runs with SUCCESS and, from MRPRunner, with
 * ERROR_STOP; a null error leaves errormsg unchanged.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 结束运算：计算日志的运算状态，出错时记下错误信息
 */
public class MRPMRunEnd implements IMRPStep {

	private final IMRPEnvProvider ctx;
	private final MRPBizException error;
	private final MRPExecuteStatus status;

	public MRPMRunEnd(IMRPEnvProvider ctx, MRPBizException error, MRPExecuteStatus status) {
		this.ctx = ctx;
		this.error = error;
		this.status = status;
	}

	@Override
	public void execute() {
		DynamicObject runLog = ctx.getRunLog();
		runLog.set("calculatestatus", status.getCalculateStatus());
		if (error != null) {
			runLog.set("errormsg", error.getMessage());
		}
		SaveServiceHelper.update(new DynamicObject[] {runLog});
	}
}
