/* Stand-in for the host platform: the parameter of a list form of an entity, which the host shows with its rows. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /**
     * The platform applies isMultiSelect and f7Style to the list's selection; this stub ignores
     * them.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }
}
