/*
 * Drives the result report form: it defaults the log filter to the newest matching run, refuses
 * queries without a log, opens a shortage report from a bill number link and handles two export
 * operations. A full export drops the cached result of the detail list, requeries it, polls the
 * page progress until it reaches 100 or the wait runs out, exports, restores the saved result, and
 * also exports the main list. afterQuery sets that progress to 100, the value the export loop
 * waits for.
 */
package kd.mmc.mrp.report.cps;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.FilePermissionUtil;

public class CPSResultRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Picks the single newest log by startdate among those with runtype B, calculatestatus A
        // and clearstatus not B; with no match the filter stays empty.
        final QFilter logFilter = new QFilter("runtype", "=", "B");
        logFilter.and("calculatestatus", "=", "A");
        logFilter.and("clearstatus", "!=", Character.valueOf('B'));
        final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_caculate_log", "id,number", new QFilter[] {logFilter}, "startdate desc", 1);
        // The dataset is always closed; if the body already failed, a close failure is attached to
        // it as suppressed instead of replacing it.
        Throwable primaryException = null;
        try {
            if (dataSet.hasNext()) {
                final Row row = dataSet.next();
                this.getModel().setValue("filter_log", row.get("id"));
            }
        } catch (final Throwable catchException) {
            primaryException = catchException;
            throw catchException;
        } finally {
            if (dataSet != null) {
                if (primaryException != null) {
                    try {
                        dataSet.close();
                    } catch (final Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        // Links are listened for on the detail list "reportllistap", not on the main list
        // "reportlistap".
        final ReportList reportList = (ReportList) this.getControl("reportllistap");
        reportList.addHyperClickListener(this);
        final BasedataEdit edit = (BasedataEdit) this.getControl("filter_log");
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public boolean verifyQuery(final ReportQueryParam queryParam) {
        final FilterInfo filter = queryParam.getFilter();
        // Without a log no query runs, which the detail query relies on when reading filter_log.
        if (filter.getValue("filter_log") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。", "CPSResultRptPlugin_0", "mmc-mrp-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent e) {
        final String fieldName = e.getFieldName();
        // Only the bill number column opens the shortage report, passing the current log, bill
        // number and row; missing row data sends empty strings.
        if ("s_billno".equals(fieldName)) {
            final ReportShowParameter parameter = new ReportShowParameter();
            final ReportQueryParam param = new ReportQueryParam();
            param.getFilter().addFilterItem("filter_log", this.getModel().getValue("filter_log"));
            param.getFilter().addFilterItem("filter_billno",
                    (e.getRowData() == null) ? "" : e.getRowData().get("s_billno"));
            param.getFilter().addFilterItem("filter_rowno",
                    (e.getRowData() == null) ? "" : e.getRowData().get("s_billrow"));
            param.getFilter().addFilterItem("groyptype", "B");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("mrp_cps_shortagerpt");
            parameter.setQueryParam(param);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void afterQuery(final ReportQueryParam queryParam) {
        final IReportCache cache = ReportCacheManager.getInstance().getCache();
        cache.setProgress(this.getView().getPageId(), 100);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        final String operateKey = evt.getOperateKey();
        // This export covers only the detail list as currently loaded.
        if ("exportexcel".equals(operateKey)) {
            final ReportList detailList = (ReportList) this.getControl("reportllistap");
            final String detailUrl = detailList.exportExcel();
            FilePermissionUtil.addFilePermission(detailUrl,
                    this.getView().getFormShowParameter().getServiceAppId(), "mrp_cps_resultrpt",
                    "4730fc9f000004ae");
            this.getView().download(detailUrl);
        } else if ("exportall".equals(operateKey)) {
            final ReportView view = (ReportView) this.getView();
            // The current result is saved so the paged view can be restored once the full export
            // is done.
            final ReportTaskResult reportTaskResult = view.getReportCache()
                    .getReportTaskResult(view.getPageId(), "reportllistap");
            final IReportCache cache = view.getReportCache();
            cache.setReportTaskResult(view.getPageId(), "reportllistap", null);
            // Progress is reset to 0 so the loop below waits for the new query rather than the
            // earlier one.
            cache.setProgress(view.getPageId(), 0);
            view.queryRightList("reportllistap", -1);
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据导出中,请稍等...", "CPSResultRptPlugin_1", "mmc-mrp-report", new Object[0])));
            final Object workerLock = new Object();
            int count = 0;
            // At most ten waits of 5000 ms, so about 50 seconds; after that the export goes ahead
            // even if progress never reached 100.
            while (cache.getProgress(view.getPageId()) != 100 && count < 10) {
                synchronized (workerLock) {
                    try {
                        workerLock.wait(5000L);
                        ++count;
                    } catch (final Exception ex) {}
                }
            }
            // The saved result is restored after exporting the full rows, and the list is
            // requeried afterwards to refresh the view.
            final ReportList detailList = (ReportList) this.getControl("reportllistap");
            final String detailUrl = detailList.exportExcel();
            cache.setReportTaskResult(view.getPageId(), "reportllistap", reportTaskResult);
            FilePermissionUtil.addFilePermission(detailUrl,
                    this.getView().getFormShowParameter().getServiceAppId(), "mrp_cps_resultrpt",
                    "4730fc9f000004ae");
            this.getView().download(detailUrl);
            // 同时导出主列表
            final ReportList mainList = (ReportList) this.getControl("reportlistap");
            final String mainUrl = mainList.exportExcel();
            FilePermissionUtil.addFilePermission(mainUrl,
                this.getView().getFormShowParameter().getServiceAppId(), "mrp_cps_resultrpt",
                "4730fc9f000004ae");
            this.getView().download(mainUrl);
            view.queryRightList("reportllistap", -1);
            this.getView().hideLoading();
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String key = evt.getProperty().getName();
        // Only the log field gets the custom caption on its selection dialog.
        if ("filter_log".equals(key)) {
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("齐套运算日志查询", "CPSResultRptPlugin_2", "mmc-mrp-report", new Object[0]));
        }
    }
}
