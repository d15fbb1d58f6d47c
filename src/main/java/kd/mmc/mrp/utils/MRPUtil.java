/*
 * Converts a value to the type of its default and returns the default when the value is null or
 * does not parse.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;

/**
 * MRP的公共方法
 */
public class MRPUtil {

	/**
	 * 转为缺省值的类型（Long、Integer、BigDecimal、String），为空或不能转换时为缺省值
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, T defaultValue) {
		if (value == null || defaultValue == null || defaultValue.getClass().isInstance(value)) {
			return value == null ? defaultValue : (T) value;
		}
		// A Date becomes its epoch milliseconds, so convert(date, 0L) yields getTime(). Any other
		// value becomes trimmed text: " 12.7 " with 0L gives 12, because longValue drops the
		// fraction, while "abc" reaches the catch and returns 0L.
		String text = value instanceof java.util.Date ? String.valueOf(((java.util.Date) value).getTime()) : value.toString().trim();
		try {
			if (defaultValue instanceof Long) {
				return (T) Long.valueOf(new BigDecimal(text).longValue());
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(new BigDecimal(text).intValue());
			} else if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal(text);
			}
			return (T) text;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
