/* Stand-in for the host platform: the edit of a base data field; its F7 opens a list of the referenced entity. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user presses F7: the listeners prepare the list that opens (host use). */
    public FormShowParameter f7(String entity) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, () -> key, parameter);
        f7Listeners.forEach(l -> l.beforeF7Select(event));
        return parameter;
    }
}
