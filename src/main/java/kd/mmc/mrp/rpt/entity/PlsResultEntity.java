/*
 * One schedule result row, used both for an imported Excel line and for an existing record so the
 * two can be matched. equals and hashCode identify the same scheduled slot of a source bill and
 * material in a work center on one day. equalsOrder detects two rows that claim the same
 * production order in the same work center slot. Dates keep their time part, but every comparison
 * looks only at the calendar day.
 */
package kd.mmc.mrp.rpt.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 排程结果导入的一行，及已有的排程结果
 */
public class PlsResultEntity {

	/** 排程结果id，新增行为空 */
	private Long id;
	/** 行号，从0开始 */
	private int rowNum;
	/** 来源单据编号 */
	private String sourceOrderBillNo;
	/** 来源单据类型（实体编码） */
	private String sourceOrderType;
	/** 物料编码 */
	private String materielCode;
	/** 物料id */
	private Long materielId;
	/** 物料名称 */
	private String materielName;
	/** 计量单位id */
	private Long unitId;
	/** 工作中心编码 */
	private String workcentre;
	/** 工作中心id */
	private Long workcentreId;
	/** 工作中心名称 */
	private String workcentreName;
	/** 车间id */
	private Long workShopId;
	/** 计划生产日期 */
	private Date plsdate;
	/** 班次编码 */
	private String workShift;
	/** 班次id */
	private Long workShiftId;
	/** 开始时间，当天的秒数 */
	private Integer workStartTime;
	/** 结束时间，当天的秒数 */
	private Integer workEndTime;
	/** 排程数量 */
	private BigDecimal workPlsQty;
	/** 生产顺序 */
	private Integer productionOrder;
	/** 状态：A未推单，B已推单 */
	private String status;
	/** 生产组织编码 */
	private String productionOrg;
	/** 生产组织id */
	private Long productionOrgId;
	/** 生产组织名称 */
	private String productionOrgName;
	/** 计划员id */
	private Long planner;
	/** ECN版本 */
	private Long ecnVersion;
	/** 计划备料日期 */
	private Date planPrepareDate;
	/** BOM */
	private Long bom;
	/** 成品率 */
	private BigDecimal yieldRate;
	/** 成品数量 */
	private BigDecimal yieldQty;

	/**
	 * A null id marks a row not yet saved. id takes no part in equals, so a new row can match an
	 * existing one and take over its id.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * rowNum is a primitive int, so a new entity reports row 0 until it is set, unlike the
	 * nullable wrapper fields.
	 */
	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public String getSourceOrderBillNo() {
		return sourceOrderBillNo;
	}

	public void setSourceOrderBillNo(String sourceOrderBillNo) {
		this.sourceOrderBillNo = sourceOrderBillNo;
	}

	public String getSourceOrderType() {
		return sourceOrderType;
	}

	public void setSourceOrderType(String sourceOrderType) {
		this.sourceOrderType = sourceOrderType;
	}

	public String getMaterielCode() {
		return materielCode;
	}

	public void setMaterielCode(String materielCode) {
		this.materielCode = materielCode;
	}

	/**
	 * Matching compares materielId, not the code, so the id must be resolved before rows are
	 * compared.
	 */
	public Long getMaterielId() {
		return materielId;
	}

	public void setMaterielId(Long materielId) {
		this.materielId = materielId;
	}

	public void setMaterielName(String materielName) {
		this.materielName = materielName;
	}

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public String getWorkcentre() {
		return workcentre;
	}

	public void setWorkcentre(String workcentre) {
		this.workcentre = workcentre;
	}

	/**
	 * Likewise, equals and equalsOrder use workcentreId rather than the work center code.
	 */
	public Long getWorkcentreId() {
		return workcentreId;
	}

	public void setWorkcentreId(Long workcentreId) {
		this.workcentreId = workcentreId;
	}

	public void setWorkcentreName(String workcentreName) {
		this.workcentreName = workcentreName;
	}

	public Long getWorkShopId() {
		return workShopId;
	}

	public void setWorkShopId(Long workShopId) {
		this.workShopId = workShopId;
	}

	/**
	 * The time of day is kept as given, and matching ignores it.
	 */
	public Date getPlsdate() {
		return plsdate;
	}

	public void setPlsdate(Date plsdate) {
		this.plsdate = plsdate;
	}

	public String getWorkShift() {
		return workShift;
	}

	public void setWorkShift(String workShift) {
		this.workShift = workShift;
	}

	public Long getWorkShiftId() {
		return workShiftId;
	}

	public void setWorkShiftId(Long workShiftId) {
		this.workShiftId = workShiftId;
	}

	/**
	 * Seconds since midnight, so 8:30 is 30600. Start and end time together mark a time span
	 * within a shift in both equals and equalsOrder.
	 */
	public Integer getWorkStartTime() {
		return workStartTime;
	}

	public void setWorkStartTime(Integer workStartTime) {
		this.workStartTime = workStartTime;
	}

	public Integer getWorkEndTime() {
		return workEndTime;
	}

	public void setWorkEndTime(Integer workEndTime) {
		this.workEndTime = workEndTime;
	}

	public BigDecimal getWorkPlsQty() {
		return workPlsQty;
	}

	public void setWorkPlsQty(BigDecimal workPlsQty) {
		this.workPlsQty = workPlsQty;
	}

	public Integer getProductionOrder() {
		return productionOrder;
	}

	public void setProductionOrder(Integer productionOrder) {
		this.productionOrder = productionOrder;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProductionOrg() {
		return productionOrg;
	}

	public void setProductionOrg(String productionOrg) {
		this.productionOrg = productionOrg;
	}

	public Long getProductionOrgId() {
		return productionOrgId;
	}

	public void setProductionOrgId(Long productionOrgId) {
		this.productionOrgId = productionOrgId;
	}

	public void setProductionOrgName(String productionOrgName) {
		this.productionOrgName = productionOrgName;
	}

	public Long getPlanner() {
		return planner;
	}

	public void setPlanner(Long planner) {
		this.planner = planner;
	}

	public Long getEcnVersion() {
		return ecnVersion;
	}

	public void setEcnVersion(Long ecnVersion) {
		this.ecnVersion = ecnVersion;
	}

	public Date getPlanPrepareDate() {
		return planPrepareDate;
	}

	public void setPlanPrepareDate(Date planPrepareDate) {
		this.planPrepareDate = planPrepareDate;
	}

	public Long getBom() {
		return bom;
	}

	public void setBom(Long bom) {
		this.bom = bom;
	}

	public BigDecimal getYieldRate() {
		return yieldRate;
	}

	public void setYieldRate(BigDecimal yieldRate) {
		this.yieldRate = yieldRate;
	}

	public BigDecimal getYieldQty() {
		return yieldQty;
	}

	public void setYieldQty(BigDecimal yieldQty) {
		this.yieldQty = yieldQty;
	}

	/**
	 * 同一条排程记录：来源单据编号和类型（空与""相同）、物料、工作中心、计划生产日期（同一天）、开始和结束时间相同，生产顺序不论
	 */
	@Override
	public boolean equals(Object o) {
		// The instanceof check also rejects null, so equals(null) is false.
		if (!(o instanceof PlsResultEntity)) {
			return false;
		}
		PlsResultEntity other = (PlsResultEntity) o;
		// Bill number and type are compared through text, so null and "" match. Production order,
		// quantity, status and id are ignored, so renumbering the order keeps two rows equal.
		return Objects.equals(text(sourceOrderBillNo), text(other.sourceOrderBillNo))
				&& Objects.equals(text(sourceOrderType), text(other.sourceOrderType))
				&& Objects.equals(materielId, other.materielId) && Objects.equals(workcentreId, other.workcentreId)
				&& isSameDay(plsdate, other.plsdate) && Objects.equals(workStartTime, other.workStartTime)
				&& Objects.equals(workEndTime, other.workEndTime);
	}

	@Override
	public int hashCode() {
		// The hash uses the same normalization as equals: text for the strings and the day's
		// midnight for plsdate. Two times on the same day therefore hash alike, in step with
		// isSameDay.
		return Objects.hash(text(sourceOrderBillNo), text(sourceOrderType), materielId, workcentreId,
				plsdate == null ? null : DateUtils.truncate(plsdate, java.util.Calendar.DATE).getTime(), workStartTime,
				workEndTime);
	}

	/**
	 * 占用同一生产顺序：生产顺序不为0且相同，工作中心、计划生产日期（同一天）、开始和结束时间（即同一班次内的时段）相同
	 */
	public boolean equalsOrder(PlsResultEntity other) {
		// A null or zero order means no order, so such rows never clash. For example, order 3
		// against 3 in the same work center, day, start and end clashes; 3 against 4 does not.
		if (productionOrder == null || other.productionOrder == null || productionOrder == 0 || other.productionOrder == 0) {
			return false;
		}
		// Unlike equals, bill and material are not compared, so rows from two different bills can
		// still clash on one order slot.
		return productionOrder.equals(other.productionOrder) && Objects.equals(workcentreId, other.workcentreId)
				&& isSameDay(plsdate, other.plsdate) && Objects.equals(workStartTime, other.workStartTime)
				&& Objects.equals(workEndTime, other.workEndTime);
	}

	/**
	 * Maps null to "", so a missing bill number or type matches an empty cell.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static boolean isSameDay(Date date, Date other) {
		// DateUtils.isSameDay compares year and day of year in the default time zone.
		return date != null && other != null && DateUtils.isSameDay(date, other);
	}
}
