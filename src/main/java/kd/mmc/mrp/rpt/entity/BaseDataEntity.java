/*
 * An immutable id and name pair. The id is held as Object, so any key type fits.
 */
package kd.mmc.mrp.rpt.entity;

/**
 * 导入时按编码查到的基础资料：主键和名称
 */
public class BaseDataEntity {

	private final Object id;
	private final String name;

	public BaseDataEntity(Object id, String name) {
		this.id = id;
		this.name = name;
	}

	public Object getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
