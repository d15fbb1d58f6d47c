/* Stand-in for the host platform: the display text of a flex value: the name of its row in the flex value entity. */
package kd.bos.form.field.format;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.OrmQuery;

public class FlexValueFormatter {

    /** The text of the row's flex value, "" when it has none; the base data it belongs to is not needed here. */
    public Object getDisplayValueForReport(DynamicObject row, FlexProp prop, String basePropertyKey) {
        Object value = row.get(prop.getName());
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        DynamicObject flexValue = id == null ? null : OrmQuery.load(prop.getFlexEntity(), id, 0);
        return flexValue == null ? "" : flexValue.getString("name");
    }
}
