/*
 * Drives the filter panel of the kit-path detail report. At registration it attaches this plugin
 * as the F7 listener of the filter_log field. When the form is created it fills that field with
 * the newest matching calculation log. When the picker opens it sets the dialog caption, and it
 * refuses to run a query until a log is chosen.
 */
package kd.mmc.mrp.report.cps;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：齐套途径明细查询报表的公共部分，如注册事件等
 *
 */
public class CPSDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // filter_log is the only field this listener is attached to, so beforeF7Select below fires
        // only for that field's picker.
        BasedataEdit edit = this.getControl("filter_log");
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        QFilter logFilter = new QFilter("runtype", "=", "B");
        logFilter.and("calculatestatus", "=", "A");
        logFilter.and("clearstatus", "!=", 'B');
        // The results are sorted by startdate descending with a limit of 1, so at most one row
        // comes back: the latest log with run type B and calculate status A whose clear status is
        // not B.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_caculate_log", "id,number", new QFilter[] { logFilter }, "startdate desc", 1);
        // try-with-resources closes the data set even when no log matches; in that case filter_log
        // stays empty and verifyQuery blocks the query.
        try (DataSet ds = dataSet) {
            if (ds.hasNext()) {
                final Row row = ds.next();
                this.getModel().setValue("filter_log", row.get("id"));
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        final FilterInfo filter = queryParam.getFilter();
        // CPSDetailRptQuery.getQFilter reads the log's number without a null check, so this guard
        // has to stop the query first.
        if (filter.getValue("filter_log") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。", "CPSDetailRptPlugin_0", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String key = evt.getProperty().getName();
        if ("filter_log".equals(key)) {
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("齐套运算日志查询", "CPSResultRptPlugin_2", "mmc-mrp-report", new Object[0]));
        }
    }
}
