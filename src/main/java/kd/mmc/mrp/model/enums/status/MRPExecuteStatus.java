/*
 * Pairs each run outcome with a one-letter calculation status code: A for success and C for error
 * stop.
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 运算结束的状态及计算日志的运算状态
 */
public enum MRPExecuteStatus {
	/** 正常结束 */
	SUCCESS("A"),
	/** 出错终止 */
	ERROR_STOP("C");

	private final String calculateStatus;

	MRPExecuteStatus(String calculateStatus) {
		this.calculateStatus = calculateStatus;
	}

	public String getCalculateStatus() {
		return calculateStatus;
	}
}
