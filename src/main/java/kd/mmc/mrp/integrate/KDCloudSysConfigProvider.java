/*
 * Caches configuration item values read from the configuration entity, falling back to each item's
 * built-in default when no row was stored.
 */
package kd.mmc.mrp.integrate;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * MRP系统配置：配置项（mrp_envconfig）的值，未配置时为缺省值
 */
public class KDCloudSysConfigProvider {

	private final Map<EnvCfgItem, Object> values = new EnumMap<>(EnvCfgItem.class);

	public void load() {
		for (DynamicObject cfg : QueryServiceHelper.query("mrp_envconfig", "cfgitem,cfgvalue", null)) {
			// A stored item name must equal an enum constant name exactly, or valueOf throws
			// IllegalArgumentException.
			EnvCfgItem item = EnvCfgItem.valueOf(cfg.getString("cfgitem"));
			String value = cfg.getString("cfgvalue");
			// Only items with a Boolean default are parsed, so "true" becomes TRUE and any other
			// text FALSE; the rest stay strings.
			values.put(item, item.getDefaultValue() instanceof Boolean ? Boolean.valueOf(value) : value);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getCfgValue(EnvCfgItem item) {
		return (T) values.getOrDefault(item, item.getDefaultValue());
	}
}
