/*
 * Immutable work centre holding only the centre's id; since equals is not overridden, two
 * instances with the same id differ.
 */
package kd.mmc.mrp.pls.model;

/**
 * 排程方案的工作中心及其车间
 */
public class WorkCenter {

	private final Long id;

	public WorkCenter(long workCenterId, long workShopId) {
		this.id = workCenterId;
	}

	public Long getId() {
		return id;
	}
}
