/*
 * Holds the fields shared by every forecast import row. Subclasses add their own key fields and
 * define equals and hashCode on them, so they alone decide which rows count as the same.
 */
package kd.mmc.mrp.rpt.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 预测导入的一行：各报表共有的分录id、行号、供应组织、制造策略、备注和日期列的数量
 */
public abstract class ForeCastEntity {

	/** 分录id，新增行为空 */
	private Long id;
	/** 行号，从0开始 */
	private Integer row;
	/** 供应组织编码 */
	private String orgNo;
	/** 供应组织id */
	private Long orgId;
	/** 制造策略 */
	private String demandmodel;
	/** 备注 */
	private String remark;
	/** 日期列的数量 */
	private List<BigDecimal> dynamicData = new ArrayList<>(16);

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getRow() {
		return row;
	}

	public void setRow(Integer row) {
		this.row = row;
	}

	public String getOrgNo() {
		return orgNo;
	}

	public void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getDemandmodel() {
		return demandmodel;
	}

	public void setDemandmodel(String demandmodel) {
		this.demandmodel = demandmodel;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Returns the live list, not a copy, and there is no setter, so callers add date quantities to
	 * it directly.
	 */
	public List<BigDecimal> getDynamicData() {
		return dynamicData;
	}
}
