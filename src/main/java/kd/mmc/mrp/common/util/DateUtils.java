/*
 * Formats dates with a new SimpleDateFormat on each call, so no formatter is shared between calls;
 * both use the default time zone.
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 导出文件名中的时间：年月日时分秒，如 20240501083000
     */
    public static String formatExportDate(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    /**
     * 日期文本：年-月-日，如 2024-05-01
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
