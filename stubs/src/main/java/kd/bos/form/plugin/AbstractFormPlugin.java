/* Stand-in for the host platform: the base of a form plug-in; the host fires its events in the platform's order. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin {

    private IFormView view;
    private final java.util.Set<String> clickKeys = new java.util.HashSet<>();

    /** The host hands the plug-in its view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    /** Listens to the clicks of buttons. */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(java.util.Arrays.asList(keys));
    }

    /** Whether the plug-in listens to the button's clicks (host use). */
    public boolean isClickListener(String key) {
        return clickKeys.contains(key);
    }

    /** Listens to the item clicks of toolbars; their items run as operations here. */
    public void addItemClickListeners(String... keys) {
    }

    /** The user answered a message box that the plug-in showed. */
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent e) {
    }

    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent e) {
    }

    public void click(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
