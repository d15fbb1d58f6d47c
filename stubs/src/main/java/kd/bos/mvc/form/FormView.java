/*
 * Stand-in for the host platform: the view of an opened form. It builds the model, the controls and the plug-ins
 * from the form's metadata, fires the plug-ins' events, and shows on the host's screen what they ask for. A bill
 * opened with custom parameter pkId shows that bill's values. An operation named in the metadata's "operations"
 * (a type, or an object with its type and name) runs the host's own action of that type (export, save) between the
 * plug-ins' beforeDoOperation and afterDoOperation. A filter container is bound between beforeBindData and
 * afterBindData.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalTempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Host;
import kd.bos.orm.OrmQuery;
import kd.bos.report.ReportShowParameter;

public class FormView implements IFormView {

    private static int pages;

    protected final Host host;
    protected final MainEntityType formType;
    private final FormShowParameter showParameter;
    private final String pageId;
    private final FormDataModel model;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<String> disabled = new HashSet<>();
    private final Map<String, String> pageCache = new java.util.concurrent.ConcurrentHashMap<>();
    private String loading;
    private String confirmCallBackId;
    private final List<DynamicObject> listRows = new ArrayList<>();
    private IFormView parentView;
    private final Set<String> hidden = new HashSet<>();
    private Object returnData;

    public FormView(Host host, FormShowParameter showParameter) {
        this.host = host;
        this.showParameter = showParameter;
        this.formType = EntityMetadataCache.getDataEntityType(showParameter.getFormId());
        this.pageId = showParameter.getFormId() + "-" + (++pages);
        if (showParameter.getServiceAppId() == null) {
            showParameter.setServiceAppId(formType.getNode().path("app").asText(null));
        }
        this.model = new FormDataModel(formType, e -> fire(p -> p.propertyChanged(e)));
        // a bill opened with its key shows that bill's data
        Object pkId = showParameter.getCustomParams().get("pkId");
        DynamicObject bill = pkId == null ? null : OrmQuery.load(formType.getName(), pkId, 1);
        if (bill != null) {
            model.getDataEntity().set("id", bill.getPkValue());
            formType.getFields().keySet().forEach(k -> model.getDataEntity().set(k, bill.get(k)));
        }
        formType.getFields().values().forEach(p -> controls.put(p.name, p.entity != null ? new BasedataEdit(p.name, this)
                : "combo".equals(p.type) ? new ComboEdit(p.name, this) : new Control(p.name, this)));
        formType.getNode().path("controls").fields().forEachRemaining(c -> controls.put(c.getKey(),
                newControl(c.getValue().asText(), c.getKey())));
        for (com.fasterxml.jackson.databind.JsonNode plugin : formType.getNode().path("plugins")) {
            plugins.add((AbstractFormPlugin) Host.newInstance(plugin.asText()));
        }
        showParameter.getCustPlugins().forEach(p -> plugins.add((AbstractFormPlugin) Host.newInstance(p)));
        plugins.forEach(p -> p.setView(this));
    }

    private Control newControl(String type, String key) {
        switch (type) {
            case "progressbar":
                return new ProgressBar(key, this);
            case "attachmentpanel":
                return new kd.bos.form.control.AttachmentPanel(key, this);
            case "label":
                return new Label(key, this);
            case "tab":
                return new Tab(key, this);
            case "container":
                return new Container(key, this);
            case "filtercontainer":
                return new FilterContainer(key, this);
            default:
                return new Control(key, this);
        }
    }

    /** Fires the opening events in the platform's order; filter values handed in by a report's caller come after the defaults. */
    public void initialize() {
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        fire(p -> p.afterCreateNewData(e));
        if (showParameter instanceof ReportShowParameter && ((ReportShowParameter) showParameter).getQueryParam() != null) {
            ((ReportShowParameter) showParameter).getQueryParam().getFilter().getFilterItems().forEach(model::setValue);
        }
        fire(p -> p.beforeBindData(e));
        controls.values().stream().filter(c -> c instanceof FilterContainer)
                .forEach(c -> ((FilterContainer) c).bindData(new BindingContext(formType)));
        fire(p -> p.afterBindData(e));
    }

    /** Calls an event on every plug-in of the form (host use). */
    public void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    /** The rows that a list form shows (host use). */
    public List<DynamicObject> getListRows() {
        return listRows;
    }

    /** The controls of the form (host use). */
    public java.util.Collection<Control> getControls() {
        return controls.values();
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public MainEntityType getFormType() {
        return formType;
    }

    /** Shows a line on the host's screen (host use). */
    public void show(String line) {
        host.show(line);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(pluginProxy());
    }

    protected FormViewPluginProxy pluginProxy() {
        return new FormViewPluginProxy(plugins);
    }

    @Override
    public void showTipNotification(String text) {
        host.show("tip: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        host.show("error notification: " + text);
    }

    @Override
    public void showSuccessNotification(String text) {
        host.show("success: " + text);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.open(parameter);
    }

    @Override
    public void invokeOperation(String operateKey) {
        JsonNode operation = formType.getNode().path("operations").path(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(
                new FormOperate(operateKey, new LocaleString(operation.path("name").asText(operateKey))));
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            host.show("cancelled " + operateKey);
            return;
        }
        operate(operation.isTextual() ? operation.asText() : operation.path("type").asText(""));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey)));
    }

    /** The host's own action of an operation type: a bill form saves its data. */
    protected void operate(String type) {
        if ("save".equals(type)) {
            host.show("saved " + formType.getName() + " " + OrmQuery.save(formType.getName(), model.getDataEntity()));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable ? disabled.remove(key) : disabled.add(key)) {
                host.show((enable ? "enabled " : "disabled ") + key);
            }
        }
    }

    /** Shows a field's value, or an entry's rows. */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible ? hidden.remove(key) : hidden.add(key)) {
                host.show((visible ? "shown " : "hidden ") + key);
            }
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        result.getMessages().forEach(m -> host.show("operation result: " + m));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** What the form hands its parent as it closes (host use). */
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void updateView(String key) {
        EntityType entry = formType.getEntries().get(key);
        if (entry == null) {
            host.show("  " + key + "=" + Host.text(model.getValue(key)));
            return;
        }
        host.show(key + ": " + model.getEntryRowCount(key) + " rows");
        for (int i = 0; i < model.getEntryRowCount(key); i++) {
            DynamicObject row = model.getEntryRowEntity(key, i);
            host.show("  " + (i + 1) + ": " + entry.getFields().keySet().stream().map(k -> Host.text(row.get(k)))
                    .collect(Collectors.joining(" | ")));
        }
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        host.close(this);
    }

    @Override
    public void download(String url) {
        try {
            String grant = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("filepermission:" + url);
            host.show("download " + ((LocalTempFileCache) CacheFactory.getCommonCacheFactory().getTempFileCache())
                    .getFile(url) + (grant == null ? "" : " (granted " + grant + ")"));
        } catch (java.io.IOException ex) {
            host.show("download failed: " + url);
        }
    }

    @Override
    public void showLoading(LocaleString text) {
        host.show("loading: " + text);
    }

    @Override
    public void hideLoading() {
        loading = null;
        host.show("loading hidden");
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        host.show("message: " + message + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void showMessage(String message, kd.bos.form.MessageTypes type, kd.bos.form.ConfirmCallBackListener listener) {
        host.show("message: " + message);
        confirmCallBackId = listener.getCallBackId();
    }

    @Override
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmCallBackListener listener) {
        host.show("confirm: " + message);
        confirmCallBackId = listener.getCallBackId();
    }

    /** The user answers the open message box: its plug-ins hear the answer (host use). */
    public void answer(kd.bos.form.MessageBoxResult result) {
        String callBackId = confirmCallBackId;
        confirmCallBackId = null;
        fire(p -> p.confirmCallBack(new kd.bos.form.events.MessageBoxClosedEvent(this, callBackId, result)));
    }

    /** Shows the loading text with its progress, when they change. */
    @Override
    public void showProgressLoading(LocaleString text, int percent) {
        String line = "loading: " + text + " " + percent + "%";
        if (!line.equals(loading)) {
            loading = line;
            host.show(line);
        }
    }
}
