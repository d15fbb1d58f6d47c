/*
 * Drives the detail report form: it narrows the calculation-log picker, fills and runs the filter
 * when the form is opened with parameters, blocks a query until the log, material and material
 * attribute are all set, and opens the underlying bill when a bill number or source cell is
 * clicked. registerListener has to run first, because it attaches this plugin to the calclogno
 * picker and the report list, and without it beforeF7Select and hyperLinkClick are never called.
 * DetailedListRptQuery.query dereferences the same three filter keys without null checks, so
 * verifyData has to reject empty values before any query runs.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.ShowTipsUtil;

public class DetailedListRptPlugin extends AbstractMRPRptPlugin implements HyperLinkClickListener {

    private final static String CALCLOGNO = "calclogno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker control may be absent from the form, hence the null check; the report list
        // control below is cast and used without one.
        BasedataEdit edit = (BasedataEdit)this.getControl(CALCLOGNO);
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (e.getSource() == null ||  !(e.getSource() instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit base = (BasedataEdit)e.getSource();
        if (CALCLOGNO.equals(base.getFieldKey())) {
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            // Calculation logs whose clearstatus is 'B' are hidden; the filters are appended to
            // the list's own filter parameters, so they combine with any filters the list already
            // carries.
            QFilter filter = new QFilter("clearstatus", "!=", 'B');
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
            //排除模拟演算日志
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The filter fields are filled only when the caller passed calclogno in the custom params;
        // an empty map or a missing key leaves the form blank for manual input.
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        if (!param.isEmpty() && param.containsKey(CALCLOGNO)) {
            this.getModel().setValue("planorg", param.get("planorg"));
            this.getModel().setValue(CALCLOGNO, param.get(CALCLOGNO));
            this.getModel().setValue("materialnumber", param.get("materialnumber"));
            this.getModel().setValue("materialattr", param.get("materialattr") );
            // Calling search right after the values are set runs the query at once, so verifyQuery
            // also checks these passed-in values.
            ReportFilter filter = (ReportFilter) this.getView().getControl("reportfilterap");
            filter.search();
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }

    /**
     * All missing filters are collected before one combined tip is shown, instead of stopping at
     * the first; for example, an empty log and an empty attribute give a tip with two messages and
     * a false result. Returning false stops the query.
     */
    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        List<String> missingFields = new ArrayList<>(3);
        // 校验运算记录
        if (filter.getValue(CALCLOGNO) == null) {
            missingFields.add(ResManager.loadKDString("", "DetailedListRptPlugin_0", "", new Object[0]));
        }
        // 校验物料
        if (filter.getValue("materialnumber") == null) {
            missingFields.add(ResManager.loadKDString("", "DetailedListRptPlugin_1", "", new Object[0]));
        }
        // 校验物料属性
        if (StringUtils.isBlank(filter.getString("materialattr"))) {
            missingFields.add(ResManager.loadKDString("", "DetailedListRptPlugin_2", "", new Object[0]));
        }
        if (!missingFields.isEmpty()) {
            this.getView().showTipNotification(ShowTipsUtil.appendShowTips(missingFields.toArray(new String[0])));
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only these two link columns open a form; clicks on other columns are ignored.
        if ("billno".equals(e.getFieldName()) || "source".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            String entity = e.getRowData().getString("billentity");
            // The bill is looked up by the row's billid parsed as a long, so a non-numeric billid
            // throws NumberFormatException here.
            DynamicObject bill = QueryServiceHelper.queryOne(entity, "", new QFilter[] {new QFilter("", "=", Long.valueOf(e.getRowData().getString("billid")))});
            // If the bill no longer exists, the click stops with a tip that names the row's bill
            // type.
            if (bill == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已删除。",
                    "DetailedListRptPlugin_4", "", new Object[0]), e.getRowData().getString("billtype")));
                return;
            }
            // In one branch getMDSData fills formId and the key into para; in the other, the row's
            // entity is used directly as formId.
            if("".equals(entity)) {
                this.getMDSData(bill.getString(""),para);
            }else {
                para.put("formId",entity);
                para.put("", bill.getString(""));
            }
            final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // The bill opens in a new main tab in view status, so it is shown read-only.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Resolves in two steps: it reads one row for the given id to get a version type and a linked
     * id, then reads mds_plandata for that linked id to find the record to open. vertype "0" picks
     * the forecast form, "1" the MDS plan form, and any other value the DPS plan form. If the
     * first query finds nothing, cvrNumId stays 0 and formId keeps its initial value; if the
     * second finds nothing, the original id is kept.
     */
    private void getMDSData(String id, Map<String, Object> para) {
        Long cvrNumId = 0L;
        String formId = "";
        String newId = id;
        // try-with-resources closes each DataSet even if reading throws; the row limit of 1 means
        // only the first match counts.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "", "" ,new QFilter[] {new QFilter("", "=", Long.valueOf(id))}, null, 1)){

            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                cvrNumId = row.getLong("");
                String vertype =  row.getString("vertype");
                if("0".equals(vertype)) {
                    formId = "mds_forecastplandata";
                }else if("1".equals(vertype)) {
                    formId = "mds_mdsplandata";
                }else {
                    formId = "mds_dpsplandata";
                }
            }
        }
        // This second lookup depends on cvrNumId from the first, so the two queries must run in
        // this order.
        try (DataSet planDataSet = QueryServiceHelper.queryDataSet(algoKey, "mds_plandata", "",new QFilter[] {new QFilter("", "=", cvrNumId)}, null, 1)) {
            if (planDataSet.hasNext()) {
                newId = planDataSet.next().getString("");
            }
        }
        para.put("", newId);
        para.put("formId", formId);
    }
}
