/* Stand-in for the host platform: a control of a form (a field edit, a list, a button...), known by its key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    protected final String key;
    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }
}
