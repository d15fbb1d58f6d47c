/*
 * Business exception for MRP runs, built only from an ErrorCode as MRPRunner does.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * MRP运算的业务异常
 */
public class MRPBizException extends KDBizException {

	private static final long serialVersionUID = 1L;

	public MRPBizException(ErrorCode errorCode) {
		super(errorCode);
	}
}
