/*
 * Loads the rows of the simulation plan demand report from the calculation details. It keeps rows
 * whose bill field, named by getBillF7Field, is not empty, limited to the chosen calculation log
 * when one is selected. Subclasses override the bill field and the selected columns to reuse the
 * same query.
 */
package kd.mmc.mrp.report.simulationplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模拟计划需求报表的数据查询插件：所选运算的运算明细中有需求单据的行，行上带单据类型、编号、实体和内码
 */
public class SimulationRptQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entryentity." + getBillF7Field(), "!=", ""));
        // With no calculation log in the filter, the details of every calculation are returned.
        DynamicObject calcLog = queryParam.getFilter().getDynamicObject("calclogno");
        if (calcLog != null) {
            // The log is matched by its number, not by its id.
            filters.add(new QFilter("caculatelog", "=", calcLog.getString("number")));
        }
        // The field aliases from getSelectFields become the report's column keys.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_calcdetail", getSelectFields(),
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * 单据实体字段
     */
    protected String getBillF7Field() {
        return "demandbillf7";
    }

    protected String getSelectFields() {
        return "entryentity.demandbilltype billtype,entryentity.billno billno,entryentity.demandbillf7 billentity,"
                + "entryentity.billid billid,entryentity.material material,entryentity.demandqty qty,"
                + "entryentity.origindemanddate date";
    }
}
