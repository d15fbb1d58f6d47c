/* Stand-in for the host platform: a combo field, with its items. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
