/*
 * Stand-in for the host platform: the part of the host that a user drives. It takes one user action at a time
 * (the script commands of the README), opens forms, fires their plug-ins' events, and keeps every effect on its
 * screen: the lines a user would see. HostRunner and the tests drive it through exec.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.cache.CacheFactory;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

public class Host {

    private static long nextId = 1000000L;

    private final PrintStream out;
    private final Path baseDir;
    private final List<FormView> forms = new ArrayList<>();
    private final List<String> screen = new ArrayList<>();

    /** A host on an empty database; files named by load are read from baseDir; out, if given, prints the screen. */
    public Host(PrintStream out, Path baseDir) {
        this.out = out;
        this.baseDir = baseDir;
        DB.reset();
    }

    /** Every line shown so far. */
    public List<String> getScreen() {
        return screen;
    }

    /** The form the user works on. */
    public FormView current() {
        return forms.get(forms.size() - 1);
    }

    public void show(String line) {
        screen.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    /** Runs one script line. */
    public void exec(String line) {
        List<String> args = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        if (args.get(0).isEmpty() || args.get(0).startsWith("#")) {
            return;
        }
        show("> " + line.trim());
        String command = args.remove(0);
        try {
            run(command, args);
        } catch (Exception e) {
            // the user sees the message of a business error, else the cause that was thrown first
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof kd.bos.exception.KDException)) {
                cause = cause.getCause();
            }
            show("error: " + cause);
            e.printStackTrace();
        }
    }

    private void run(String command, List<String> args) throws IOException {
        switch (command) {
            case "load":
                load(baseDir.resolve(args.get(0)));
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(args.get(0)));
                show(command + " " + args.get(0));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(args.get(0)));
                show(command + " " + args.get(0));
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(args.get(0));
                args.stream().skip(1).map(a -> a.split("=", 2)).forEach(kv -> parameter.getCustomParams().put(kv[0], kv[1]));
                open(parameter);
                break;
            case "set":
                EntityType.Prop prop = current().getFormType().getFields().get(args.get(0));
                String text = String.join(" ", args.subList(1, args.size()));
                current().getModel().setValue(args.get(0), args.size() < 2 ? null
                        : prop == null ? text : prop.parse(text));
                break;
            case "f7":
                f7(args.get(0));
                if (args.size() > 1) {
                    // the user picks a row of the list
                    current().getModel().setValue(args.get(0),
                            current().getFormType().getFields().get(args.get(0)).parse(args.get(1)));
                    ((BasedataEdit) current().getControl(args.get(0))).afterF7Select();
                }
                break;
            case "answer":
                current().answer(kd.bos.form.MessageBoxResult.valueOf(args.get(0)));
                break;
            case "pick":
                FormView list = current();
                kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (String row : args.get(0).split(",")) {
                    DynamicObject entry = list.getListRows().get(Integer.parseInt(row) - 1);
                    kd.bos.entity.datamodel.ListSelectedRow selectedRow = new kd.bos.entity.datamodel.ListSelectedRow(entry.getPkValue());
                    selectedRow.setNumber(entry.getString("number"));
                    picked.add(selectedRow);
                }
                list.returnDataToParent(picked);
                list.close();
                break;
            case "query":
                report().search();
                break;
            case "select":
                int[] selected = Arrays.stream(args.get(1).split(",")).mapToInt(Integer::parseInt).toArray();
                ((ReportList) current().getControl(args.get(0))).select(selected);
                for (ReportList right : report().lists()) {
                    if (args.get(0).equals(right.getLeftList())) {
                        report().queryRightList(right.getKey(), selected[0]);
                    }
                }
                break;
            case "cell":
                ((ReportList) current().getControl(args.get(0))).cellClick(args.get(1), Integer.parseInt(args.get(2)));
                break;
            case "tab":
                ((Tab) current().getControl(args.get(0))).select(args.get(1));
                break;
            case "filter":
                List<Object> values = args.size() < 2 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args.get(1).split(",")));
                filterContainer().setValues(args.get(0), values);
                Map<String, List<Object>> changed = new java.util.HashMap<>();
                changed.put("FieldName", new ArrayList<>(Collections.singletonList(args.get(0))));
                changed.put("Value", values);
                FilterContainerSearchClickArgs searchClick = new FilterContainerSearchClickArgs(filterContainer(), changed);
                current().fire(p -> ((AbstractReportFormPlugin) p).filterContainerSearchClick(searchClick));
                report().search();
                break;
            case "link":
                ((ReportList) current().getControl(args.get(0))).hyperLinkClick(args.get(1), Integer.parseInt(args.get(2)));
                break;
            case "headfilter":
                if (!args.isEmpty() && !report().lists().get(0).canFilter(args.get(0))) {
                    show("column " + args.get(0) + " can not be filtered");
                } else if (args.isEmpty()) {
                    report().getHeadFilters().clear();
                } else {
                    report().getHeadFilters().add(headFilter(args));
                }
                break;
            case "sort":
                if (!args.isEmpty() && !report().lists().get(0).canSort(args.get(0))) {
                    show("column " + args.get(0) + " can not be sorted");
                } else {
                    report().setSortInfo(args.isEmpty() ? null : String.join(" ", args));
                }
                break;
            case "do":
                current().invokeOperation(args.get(0));
                break;
            case "columns":
                ReportList columns = current().getControl(args.get(0));
                List<GridConfigurationRow> rows = new ArrayList<>();
                for (String key : args.subList(1, args.size())) {
                    String field = key.startsWith("-") ? key.substring(1) : key;
                    rows.add(new GridConfigurationRow(field, new LocaleString(columns.getCaption(field)), !field.equals(key)));
                }
                new GridConfigDAO().saveGridConfig(current().getFormShowParameter().getFormId(), args.get(0), rows);
                show("columns of " + args.get(0) + ": " + String.join(" ", args.subList(1, args.size())));
                break;
            case "close":
                current().close();
                break;
            case "upload":
                Path upload = baseDir.resolve(args.get(1));
                try (java.io.InputStream in = java.nio.file.Files.newInputStream(upload)) {
                    ((AttachmentPanel) current().getControl(args.get(0))).upload(upload.getFileName().toString(),
                            CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                                    upload.getFileName().toString(), in, 7200));
                }
                show("uploaded " + upload.getFileName());
                break;
            case "click":
                FormView clicked = current();
                Control button = clicked.getControl(args.get(0));
                BeforeClickEvent beforeClick = new BeforeClickEvent(button);
                clicked.fire(p -> {
                    if (p.isClickListener(args.get(0))) {
                        p.beforeClick(beforeClick);
                    }
                });
                if (!beforeClick.isCancel()) {
                    clicked.fire(p -> {
                        if (p.isClickListener(args.get(0))) {
                            p.click(new java.util.EventObject(button));
                        }
                    });
                }
                break;
            case "wait":
                FormView waiting = current();
                List<ProgressBar> bars = waiting.getControls().stream().filter(c -> c instanceof ProgressBar)
                        .map(c -> (ProgressBar) c).collect(Collectors.toList());
                for (int tick = 0; tick < 100 && bars.stream().anyMatch(ProgressBar::isRunning); tick++) {
                    bars.stream().filter(ProgressBar::isRunning).forEach(ProgressBar::tick);
                    // the work that a tick started in the background ends before the next tick
                    try {
                        ThreadLifeCycleManager.awaitAll();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                bars.stream().filter(ProgressBar::isRunning).forEach(b -> show(b.getKey() + " still running"));
                break;
            default:
                show("unknown command " + command);
        }
    }

    /** F7 on a base data field: the list that opens, with its filters and its entries, unless a plug-in cancels it. */
    private void f7(String field) {
        String entity = current().getFormType().getFields().get(field.split("\\.")[0]).entity;
        ListShowParameter list;
        if (current().getControl(field) instanceof BasedataEdit) {
            list = ((BasedataEdit) current().getControl(field)).f7(entity);
        } else {
            // a base data field of the filter container, named with the property it shows
            list = new ListShowParameter();
            list.setFormId(entity);
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(filterContainer(), field, list);
            current().fire(p -> ((AbstractReportFormPlugin) p).filterContainerBeforeF7Select(event));
        }
        if (list == null) {
            show("f7 " + field + " cancelled");
            return;
        }
        show("f7 " + list.getFormId() + (list.getCaption() == null ? "" : ": " + list.getCaption()));
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        filters.forEach(f -> show("  filter: " + f));
        list.getCustomParams().forEach((k, v) -> show("  param: " + k + "=" + text(v)));
        show("  list: " + QueryServiceHelper.query(entity, "number", filters.toArray(new QFilter[0])).stream()
                .map(o -> o.getString("number")).collect(Collectors.joining(", ")));
    }

    /** Opens a form as the current one and fires its opening events. */
    public void open(FormShowParameter parameter) {
        String passed = parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null
                ? " " + describe(((ReportShowParameter) parameter).getQueryParam().getFilter().getFilterItems()) : "";
        show("open " + parameter.getFormId() + (parameter.getOpenStyle().getShowType() == null ? ""
                : " (" + parameter.getOpenStyle().getShowType() + ")") + (parameter.getStatus() == null ? ""
                : " " + parameter.getStatus()) + passed);
        boolean report = EntityMetadataCache.getDataEntityType(parameter.getFormId()).getNode().has("lists");
        FormView view = report ? new ReportView(this, parameter) : new FormView(this, parameter);
        view.setParentView(forms.isEmpty() ? null : current());
        forms.add(view);
        view.initialize();
        show("  values: " + describe(((FormDataModel) view.getModel()).getValues()));
        if (parameter instanceof ListShowParameter) {
            // a list form shows the entity's rows that its filters keep, in its order
            ListShowParameter listParameter = (ListShowParameter) parameter;
            listParameter.getListFilterParameter().getQFilters().forEach(f -> show("  filter: " + f));
            String number = view.getFormType().getFields().containsKey("number") ? "number" : "billno";
            view.getListRows().addAll(QueryServiceHelper.query(parameter.getFormId(), "id," + number + " number",
                    listParameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]),
                    listParameter.getListFilterParameter().getOrderBy()));
            show("  list: " + view.getListRows().stream().map(o -> o.getString("number")).collect(Collectors.joining(", ")));
        }
    }

    /** Takes a closed form off the screen; the plug-in of its close callback hears it with the data it returned. */
    public void close(FormView view) {
        forms.remove(view);
        show("closed " + view.getFormShowParameter().getFormId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
        }
    }

    public void showList(ReportList list) {
        show(list.getKey() + ": " + list.getRows().size() + " rows");
        List<String> keys = list.getColumnKeys();
        show("  " + String.join(" | ", keys));
        for (int i = 0; i < list.getRows().size(); i++) {
            DynamicObject row = list.getRows().get(i);
            show("  " + (i + 1) + ": " + keys.stream().map(k -> text(row.get(k))).collect(Collectors.joining(" | ")));
        }
    }

    /**
     * A value as the screen shows it: dates without a zero time, numbers without trailing zeros, base data by number
     * or name.
     */
    public static String text(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.get("fbasedataid") != null ? text(obj.get("fbasedataid"))
                    : obj.get("number") != null ? obj.getString("number")
                    : obj.get("name") != null ? obj.getString("name") : String.valueOf(obj.getPkValue());
        } else if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(Host::text).collect(Collectors.joining(","));
        }
        return value.toString();
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can not create " + className, e);
        }
    }

    private ReportView report() {
        return (ReportView) current();
    }

    private FilterContainer filterContainer() {
        return (FilterContainer) current().getControls().stream().filter(c -> c instanceof FilterContainer).findFirst()
                .orElseThrow(() -> new IllegalStateException("no filter container"));
    }

    public static String describe(Map<String, Object> values) {
        return values.entrySet().stream().filter(e -> !text(e.getValue()).isEmpty() && !Boolean.FALSE.equals(e.getValue()))
                .map(e -> e.getKey() + "=" + text(e.getValue())).collect(Collectors.joining(" "));
    }

    /** field cp value [cp value]; cp may be "is null" or "is not null", which take no value. */
    private static String[] headFilter(List<String> args) {
        List<String> spec = new ArrayList<>(Collections.singletonList(args.get(0)));
        for (int i = 1; i < args.size(); ) {
            if ("is".equals(args.get(i))) {
                int words = "not".equals(args.get(i + 1)) ? 3 : 2;
                spec.add(String.join(" ", args.subList(i, i + words)));
                spec.add(null);
                i += words;
            } else {
                spec.add(args.get(i));
                spec.add(args.get(i + 1));
                i += 2;
            }
        }
        return spec.toArray(new String[0]);
    }

    private void load(Path file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file.toFile());
        for (Map.Entry<String, JsonNode> entity : (Iterable<Map.Entry<String, JsonNode>>) root::fields) {
            EntityType type = EntityMetadataCache.getDataEntityType(entity.getKey());
            DB.ensureTables(type);
            for (JsonNode row : entity.getValue()) {
                insert(type, row, null);
            }
            show("loaded " + entity.getValue().size() + " " + entity.getKey());
        }
    }

    private static void insert(EntityType type, JsonNode row, Object parentId) {
        Object id = !row.has("id") ? (Object) nextId++
                : "text".equals(type.getNode().path("pk").asText()) ? row.get("id").asText() : row.get("id").asLong();
        List<String> columns = new ArrayList<>(Collections.singletonList(type.getPkColumn()));
        List<Object> params = new ArrayList<>(Collections.singletonList(id));
        if (parentId != null) {
            columns.add(type.getParentColumn());
            params.add(parentId);
        }
        row.fieldNames().forEachRemaining(name -> {
            if (!"id".equals(name) && !type.getFields().containsKey(name) && !type.getEntries().containsKey(name)) {
                throw new IllegalArgumentException("no field " + name + " in " + type.getName());
            }
        });
        for (EntityType.Prop prop : type.getFields().values()) {
            columns.add(prop.column);
            params.add(row.hasNonNull(prop.name) ? prop.parse(row.get(prop.name).asText()) : prop.defaultValue());
        }
        DB.update("INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params);
        for (EntityType entry : type.getEntries().values()) {
            for (JsonNode entryRow : row.path(entry.getName())) {
                insert(entry, entryRow, id);
            }
        }
    }
}
