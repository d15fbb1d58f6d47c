/* Stand-in for the host platform: the edit of a combo field, with the items that a user may pick. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
