/*
 * Adds behaviour to the PEG information report's filter form. When the form opens,
 * afterCreateNewData fills the plan run "number" filter with the latest run that passes four
 * status conditions. beforeF7Select restricts that field's selector to the same conditions, so the
 * two filter sets should stay identical. verifyQuery refuses to run the report without a run
 * number, and beforeDoOperation turns "export1" into the "exportexcel" operation.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * PEG信息
 */
public class PEGInfoRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    /**
     * Key of the plan run filter field, used both to read the filter value and to match the F7
     * control.
     */
    private static final String NUMBER = "number";


    @Override
    public void afterCreateNewData(EventObject e)
    {
        // Keeps runs of type A with calculate status A, whose clear status is not B and that are
        // not simulation runs.
        QFilter runFilter = new QFilter("runtype", QCP.equals, "A");
        runFilter.and("calculatestatus", QCP.equals, "A");
        runFilter.and("clearstatus", QCP.not_equals, 'B');
        runFilter.and("operatmodekey", QCP.not_equals,"mrp_simulation");
        // Sorted by start date, newest first, and limited to one row, so only the latest matching
        // run is read.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_caculate_log", "id,number", new QFilter[] { runFilter }, "startdate desc", 1);
        try
        {
            // With no matching run the field stays empty, and verifyData then blocks the query
            // until the user picks one.
            if (dataSet.hasNext())
            {
                Row row = dataSet.next();
                this.getModel().setValue("number", row.get("id"));
            }
        }
        finally
        {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }


    @Override
    public void registerListener(EventObject e)
    {
        BasedataEdit numberEdit = (BasedataEdit)this.getView().getControl("number");
        // Without this registration beforeF7Select is never called, and the selector would list
        // every run.
        numberEdit.addBeforeF7SelectListener(this);
    }




    /** 将 export1 操作转为执行 exportexcel 操作 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        if ("export1".equals(operateKey)) {

            // Cancels the original operation so only the invoked exportexcel operation runs.
            e.setCancel(true);
            this.getView().invokeOperation("exportexcel");
        }
    }


    /**
     * 重写父类方法，处理：查询前数据校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }


    /**
     * 数据校验：计划运算号条件为必填
     */
    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter =  queryParam.getFilter();
        Object number = filter.getValue(NUMBER);
        // Only null is rejected; any non-null value lets the query run.
        if(number == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写计划运算号。",
                    "PEGInfoRptPlugin_4", "mmc-mrp-report", new Object[0]));

            return false;
        }

        return true;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        BasedataEdit base = (BasedataEdit)e.getSource();
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();

        String key=base.getKey();
        // The key comparison ignores case, so any casing of "number" gets the filter.
        if(NUMBER.equalsIgnoreCase(key)){
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters=new ArrayList<>(2);
            filters.add(new QFilter("runtype", QCP.equals, "A"));
            filters.add(new QFilter("calculatestatus", QCP.equals, "A"));
            filters.add(new QFilter("clearstatus", QCP.not_equals, 'B'));
            filters.add(new QFilter("operatmodekey", QCP.not_equals,"mrp_simulation"));
            // The F7 list gets the same four conditions used for the default value in
            // afterCreateNewData.
            filterParameter.setQFilters(filters);
            // 不显示使用按钮
            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);

        }
    }
}
