/*
 * An imported production forecast row that adds product and planner codes and ids. equals and
 * hashCode treat rows with the same product code, supply org code and manufacturing strategy as
 * one row. A map or set keyed on this entity therefore merges duplicate lines and finds the
 * existing entry to update.
 */
package kd.mmc.mrp.rpt.entity;

import java.util.Objects;

/**
 * 计划生产预测导入的一行：按产品编码、供应组织和制造策略与已有分录对应
 */
public class ProductionForeCastEntity extends ForeCastEntity {

	/** 产品编码 */
	private String offeringNo;
	/** 产品id */
	private Long offeringId;
	/** 产品名称 */
	private String offeringName;
	/** 生产计划员编码 */
	private String operatorNo;
	/** 生产计划员id */
	private Long operatorId;

	public String getOfferingNo() {
		return offeringNo;
	}

	public void setOfferingNo(String offeringNo) {
		this.offeringNo = offeringNo;
	}

	public Long getOfferingId() {
		return offeringId;
	}

	public void setOfferingId(Long offeringId) {
		this.offeringId = offeringId;
	}

	public String getOfferingName() {
		return offeringName;
	}

	public void setOfferingName(String offeringName) {
		this.offeringName = offeringName;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public Long getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(Long operatorId) {
		this.operatorId = operatorId;
	}

	/**
	 * 产品编码、供应组织编码和制造策略相同即为同一行
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProductionForeCastEntity)) {
			return false;
		}
		ProductionForeCastEntity other = (ProductionForeCastEntity) o;
		// Codes are compared, not ids, so rows can match before any id is resolved. A null code
		// equals only another null: two rows with product P1, org O1 and no strategy are the same
		// row, whatever their quantities.
		return Objects.equals(offeringNo, other.offeringNo)
				&& Objects.equals(getOrgNo(), other.getOrgNo())
				&& Objects.equals(getDemandmodel(), other.getDemandmodel());
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, so HashMap and HashSet lookups agree with
		// equals.
		return Objects.hash(offeringNo, getOrgNo(), getDemandmodel());
	}
}
