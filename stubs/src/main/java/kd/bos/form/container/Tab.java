/* Stand-in for the host platform: a tab of pages; the screen shows the page it activates. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String pageKey) {
        ((FormView) view).show(key + ": " + pageKey);
    }

    /** The user selects a page (host use). */
    public void select(String pageKey) {
        TabSelectEvent event = new TabSelectEvent(this, pageKey);
        listeners.forEach(l -> l.tabSelected(event));
    }
}
