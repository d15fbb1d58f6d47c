/*
 * Report scheme data for one plan program and report type: the scheme id, the time unit of its
 * date columns, and the supply resource ids.
 */
package kd.mmc.mrp.rpt.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表方案：计划方案某一报表类型占用的报表方案
 */
public class RptSchemeInfo {
	/** 报表方案id */
	private long id;
	/** 日期列的时间单位：D 日，W 周，M 月 */
	private String dateType;
	/** 供应类型（资源） */
	private List<Long> source = new ArrayList<>(8);

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDateType() {
		return dateType;
	}

	public void setDateType(String dateType) {
		this.dateType = dateType;
	}

	/**
	 * Returns the live list with no setter, so callers fill it in place.
	 */
	public List<Long> getSource() {
		return source;
	}
}
