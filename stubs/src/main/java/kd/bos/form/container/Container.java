/* Stand-in for the host platform: a panel of controls; the screen shows when it collapses or expands. */
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    public Container(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        ((FormView) view).show(key + (collapse ? " collapsed" : " expanded"));
    }
}
