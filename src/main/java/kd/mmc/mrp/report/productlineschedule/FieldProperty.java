/*
 * Holds one import template field: its key, column name, alias, whether it is required, and its
 * column position in the file. mustInput defaults to false, and index is a boxed Integer, so it
 * stays null until a position is set.
 */
package kd.mmc.mrp.report.productlineschedule;

/**
 * 导入模板的字段：标识、列名、是否必录及在文件中的列位置
 */
public class FieldProperty {

	private String number;
	private String name;
	private String alias;
	private boolean mustInput;
	private Integer index;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean getMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
