/* Stand-in for the host platform: the edit of a base data field; its F7 opens a list of the referenced entity. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /** The user has picked a value in the F7 list (host use). */
    public void afterF7Select() {
        kd.bos.form.field.events.AfterF7SelectEvent event = new kd.bos.form.field.events.AfterF7SelectEvent(this);
        afterListeners.forEach(l -> l.afterF7Select(event));
    }

    public String getFieldKey() {
        return key;
    }

    /** The user presses F7: the listeners prepare the list that opens, null when one cancels it (host use). */
    public ListShowParameter f7(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, () -> key, parameter);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        return parameter;
    }
}
