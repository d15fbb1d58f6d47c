/*
 * Plain mutable holder for the scheduling defaults taken from a source order. Every field starts
 * null and is filled through setters.
 */
package kd.mmc.mrp.pls.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 排程的来源订单：按订单模型的字段映射从来源订单取到的排程默认值
 */
public class PLSOrder {

	/** 计划订单号 */
	private String planOrderNo;
	/** 生产组织id */
	private Long productionOrgId;
	/** 物料id */
	private Long materielId;
	/** 订单数量 */
	private BigDecimal orderNum;
	/** 计量单位id */
	private Long unit;
	/** 成品率 */
	private BigDecimal productYieldRate;
	/** 成品数量 */
	private BigDecimal productYieldNum;
	/** BOM */
	private Long bom;
	/** BOM日期 */
	private Date bomDatetime;
	/** ECN版本 */
	private Long ecnVersion;
	/** 计划员id */
	private Long planner;
	/** 计划备料日期 */
	private Date planPrepareDate;
	/** 计划开工日期 */
	private Date planStartDate;
	/** 计划完工日期 */
	private Date planFinishDate;
	/** 可用日期 */
	private Date availableDate;

	public void setPlanOrderNo(String planOrderNo) {
		this.planOrderNo = planOrderNo;
	}

	public void setProductionOrgId(Long productionOrgId) {
		this.productionOrgId = productionOrgId;
	}

	public Long getMaterielId() {
		return materielId;
	}

	public void setMaterielId(Long materielId) {
		this.materielId = materielId;
	}

	/**
	 * The order quantity, yield rate and yield quantity are stored independently; no setter
	 * derives one from the others, so callers keep them consistent.
	 */
	public void setOrderNum(BigDecimal orderNum) {
		this.orderNum = orderNum;
	}

	public Long getUnit() {
		return unit;
	}

	public void setUnit(Long unit) {
		this.unit = unit;
	}

	public BigDecimal getProductYieldRate() {
		return productYieldRate;
	}

	public void setProductYieldRate(BigDecimal productYieldRate) {
		this.productYieldRate = productYieldRate;
	}

	public BigDecimal getProductYieldNum() {
		return productYieldNum;
	}

	public void setProductYieldNum(BigDecimal productYieldNum) {
		this.productYieldNum = productYieldNum;
	}

	public Long getBom() {
		return bom;
	}

	/**
	 * Ids such as BOM, unit, ECN version and planner are boxed Longs, so null means the value was
	 * never set.
	 */
	public void setBom(Long bom) {
		this.bom = bom;
	}

	public void setBomDatetime(Date bomDatetime) {
		this.bomDatetime = bomDatetime;
	}

	public Long getEcnVersion() {
		return ecnVersion;
	}

	public void setEcnVersion(Long ecnVersion) {
		this.ecnVersion = ecnVersion;
	}

	public Long getPlanner() {
		return planner;
	}

	public void setPlanner(Long planner) {
		this.planner = planner;
	}

	public Date getPlanPrepareDate() {
		return planPrepareDate;
	}

	/**
	 * Dates are stored by reference, so later changes to the Date object passed in also change
	 * this order's value.
	 */
	public void setPlanPrepareDate(Date planPrepareDate) {
		this.planPrepareDate = planPrepareDate;
	}

	public void setPlanStartDate(Date planStartDate) {
		this.planStartDate = planStartDate;
	}

	public void setPlanFinishDate(Date planFinishDate) {
		this.planFinishDate = planFinishDate;
	}

	public void setAvailableDate(Date availableDate) {
		this.availableDate = availableDate;
	}
}
