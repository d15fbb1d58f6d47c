/*
 * A stock forecast import row that adds material, service-use flag, planner and quantity fields. A
 * row is identified only by material code and supply org code, so the manufacturing strategy,
 * quantities and remark do not affect matching. Matching uses codes, so it works before any id is
 * resolved.
 */
package kd.mmc.mrp.rpt.entity;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * 备料预测导入的一行：按物料编码和供应组织与已有分录对应
 */
public class StockForeCastEntity extends ForeCastEntity {

	/** 物料编码 */
	private String materialNo;
	/** 物料id */
	private Long materialId;
	/** 服务用料 Y/N */
	private String serviceuse;
	/** 计划员id */
	private Long operatorId;
	/** 现存量 */
	private BigDecimal threeqty;
	/** 周下达量 */
	private BigDecimal weekqty;
	/** 月下达量 */
	private BigDecimal monthqty;

	public String getMaterialNo() {
		return materialNo;
	}

	public void setMaterialNo(String materialNo) {
		this.materialNo = materialNo;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	/**
	 * Held as the text Y or N; it is not turned into a boolean here.
	 */
	public String getServiceuse() {
		return serviceuse;
	}

	public void setServiceuse(String serviceuse) {
		this.serviceuse = serviceuse;
	}

	public Long getOperatorId() {
		return operatorId;
	}

	public BigDecimal getThreeqty() {
		return threeqty;
	}

	public void setThreeqty(BigDecimal threeqty) {
		this.threeqty = threeqty;
	}

	public BigDecimal getWeekqty() {
		return weekqty;
	}

	public void setWeekqty(BigDecimal weekqty) {
		this.weekqty = weekqty;
	}

	public BigDecimal getMonthqty() {
		return monthqty;
	}

	public void setMonthqty(BigDecimal monthqty) {
		this.monthqty = monthqty;
	}

	/**
	 * 物料编码和供应组织编码相同即为同一行
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StockForeCastEntity)) {
			return false;
		}
		StockForeCastEntity other = (StockForeCastEntity) o;
		// A null code equals only another null. For example, material M1 in org O1 matches any
		// other M1/O1 row, whatever its date quantities or remark.
		return Objects.equals(materialNo, other.materialNo)
				&& Objects.equals(getOrgNo(), other.getOrgNo());
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields as equals, so map and set lookups stay consistent.
		return Objects.hash(materialNo, getOrgNo());
	}
}
