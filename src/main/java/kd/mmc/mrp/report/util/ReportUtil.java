/*
 * Formats auxiliary property (flex field) values as display text for reports.
 */
package kd.mmc.mrp.report.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.field.format.FlexValueFormatter;

/**
 * 报表工具
 */
public class ReportUtil {

    /**
     * 辅助属性（弹性域）的显示文本：把物料和辅助属性值写入数据包后按弹性域格式化，多段文本以分号连接；无值时为空
     */
    @SuppressWarnings("unchecked")
    public static String getDisplayValueForReport(DynamicObject rowObj, String materialKey, String auxKey,
            Long materialId, Long auxValueId) {
        // A null or zero aux id returns "" and leaves rowObj untouched.
        if (auxValueId == null || auxValueId == 0L) {
            return "";
        }
        // rowObj is changed in place: both keys keep the given ids after the call, and the
        // formatter reads them from there.
        rowObj.set(materialKey, materialId);
        rowObj.set(auxKey, auxValueId);
        FlexProp flexProp = (FlexProp) rowObj.getDataEntityType().getProperty(auxKey);
        Object value = new FlexValueFormatter().getDisplayValueForReport(rowObj, flexProp, flexProp.getBasePropertyKey());
        // A list result is joined, so [red, large] gives "red;large". Any other result goes
        // through String.valueOf.
        return value instanceof List ? String.join(";", (List<String>) value) : String.valueOf(value);
    }
}
