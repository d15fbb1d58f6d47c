/*
 * Stand-in for the host platform: the view of an opened report. A search builds the query parameter from the filter
 * fields and the column headers, asks the plug-ins to verify it, then runs each list's query plug-in and shows the
 * rows, or the error that the query raised. A right list details the row selected in its left list.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;

public class ReportView extends FormView {

    private final List<String[]> headFilters = new ArrayList<>();
    private String sortInfo;
    private ReportQueryParam currentParam;
    private final Map<String, ReportQueryParam> lastParams = new HashMap<>();

    public ReportView(Host host, FormShowParameter showParameter) {
        super(host, showParameter);
        formType.getNode().path("lists").fields().forEachRemaining(
                l -> controls.put(l.getKey(), new ReportList(l.getKey(), this, l.getValue())));
        controls.put("reportfilterap", new ReportFilter("reportfilterap", this));
    }

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    /** Queries a right list for the row of its left list (numbered from 1), or for all rows when it is -1. */
    public void queryRightList(String listKey, int rowIndex) {
        ReportList list = getControl(listKey);
        ReportList left = getControl(list.getLeftList());
        run(list, rowIndex < 0 ? null : left.getRowData(rowIndex), queryParam());
    }

    /** The query parameter of the last search, or of the fields now when there was none. */
    public ReportQueryParam getQueryParam() {
        return currentParam != null ? currentParam : queryParam();
    }

    /** The search button: verify, then query every list; the filter panel keeps the search condition's text. */
    public void search() {
        ReportQueryParam param = queryParam();
        currentParam = param;
        getPageCache().put("searchCondition", Host.describe(param.getFilter().getFilterItems()));
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return;
            }
        }
        getReportCache().setReportQueryParam(getPageId(), param);
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        for (ReportList list : lists()) {
            if (!list.isManual()) {
                lastParams.put(list.getKey(), param);
                run(list, null, param);
            }
        }
    }

    /** Runs a list's query task with the given query parameter and shows its rows; no query events fire. */
    public void runTask(ReportList list, ReportQueryParam param, Object selectedObj) {
        lastParams.put(list.getKey(), param);
        ReportTaskParam task = getReportCache().getReportTaskParam(getPageId(), list.getKey());
        if (query(list, task == null ? list.getQueryPlugin() : task.getPluginClassName(), param.copy(), selectedObj)) {
            host.showList(list);
        }
    }

    /** Runs a list's last query, a task or the search, again. */
    public void refresh(ReportList list) {
        runTask(list, lastParams.getOrDefault(list.getKey(), getQueryParam()), null);
    }

    /** Asks the report plug-ins for the fields of a filter container (host use). */
    public void fireFilterContainerInit(FilterContainerInitEvent event) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).fireFilterContainerInit(event, getQueryParam());
            }
        });
    }

    /** The filters of the column headers: each is field, cp, value and optionally a second cp and value (host use). */
    public List<String[]> getHeadFilters() {
        return headFilters;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    @Override
    protected FormViewPluginProxy pluginProxy() {
        return new ReportViewPluginProxy(getPlugins());
    }

    /** The host's export: the first list's rows on show, downloaded as .xlsx; its refresh: the search again. */
    @Override
    protected void operate(String type) {
        if ("export".equals(type)) {
            download(lists().get(0).exportExcel());
        } else if ("refresh".equals(type)) {
            search();
        }
    }

    public List<ReportList> lists() {
        List<ReportList> lists = new ArrayList<>();
        controls.values().stream().filter(c -> c instanceof ReportList).forEach(c -> lists.add((ReportList) c));
        return lists;
    }

    private ReportQueryParam queryParam() {
        ReportQueryParam param = new ReportQueryParam();
        // a multi base data filter hands the query the base data objects of its rows, or null for none
        ((FormDataModel) getModel()).getValues().forEach((k, v) -> param.getFilter().addFilterItem(k,
                !"mulbasedata".equals(formType.getFields().get(k).type) ? v : ((DynamicObjectCollection) v).isEmpty()
                        ? null : ((DynamicObjectCollection) v).stream().map(r -> r.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new))));
        param.getCustomParam().putAll(getFormShowParameter().getCustomParams());
        for (String[] spec : headFilters) {
            QFilter filter = new QFilter(spec[0], spec[1], spec[2]);
            if (spec.length > 3) {
                filter.and(new QFilter(spec[0], spec[3], spec[4]));
            }
            param.getFilter().getHeadFilters().add(filter);
        }
        param.setSortInfo(sortInfo);
        controls.values().stream().filter(c -> c instanceof FilterContainer)
                .forEach(c -> param.getFilter().getQFilters().addAll(((FilterContainer) c).getQFilters()));
        return param;
    }

    /** Runs the query plug-in into the list; false when it failed, which the report shows as a message. */
    private boolean query(ReportList list, String plugin, ReportQueryParam param, Object selectedObj) {
        try {
            AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) Host.newInstance(plugin);
            query.setQueryParam(param);
            DataSet data = query.query(param, selectedObj);
            List<AbstractReportColumn> columns = query.getColumns(list.getDesignColumns());
            list.setData(columns, data);
            getReportCache().setReportTaskResult(getPageId(), list.getKey(),
                    new ReportTaskResult(data.cache(CacheHint.getDefault()).getCacheId(), columns));
            return true;
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            host.show("error: " + list.getKey() + ": " + cause);
            return false;
        }
    }

    private void run(ReportList list, Object selectedObj, ReportQueryParam param) {
        if (!query(list, list.getQueryPlugin(), param, selectedObj)) {
            return;
        }
        List<SortAndFilterEvent> events = new ArrayList<>();
        list.getColumnKeys().forEach(k -> {
            SortAndFilterEvent event = new SortAndFilterEvent(k);
            event.setSort(list.isSortAndFilter());
            event.setFilter(list.isSortAndFilter());
            events.add(event);
        });
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).setSortAndFilter(events);
            }
        });
        list.setSortAndFilter(events);
        host.showList(list);
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        });
    }
}
