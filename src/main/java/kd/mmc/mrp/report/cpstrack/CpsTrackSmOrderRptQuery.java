/*
 * Builds the data for a report of sales order entries. The report's filters are mapped onto the
 * sales order entity with the "sm_" prefix, and the matching entries are queried in bill number
 * order. A priority column is then attached to each entry, and the result is sorted and filtered
 * by the report parameters. CpsTrackRptUtil does the filter mapping, the priority join and the
 * final sort.
 */
package kd.mmc.mrp.report.cpstrack;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 齐套跟踪-独立需求的数据查询插件：按过滤条件查询销售订单分录，带齐套优先级
 */
public class CpsTrackSmOrderRptQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        List<QFilter> filters = CpsTrackRptUtil.getBillFilters(param.getFilter().getQFilters(),
                EntityMetadataCache.getDataEntityType("sm_salorder"), "sm_");
        DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sm_salorder",
                "id smid,billentry.id smentryid,billno sm_billno,org sm_org,billentry.material sm_material,"
                        + "billentry.qty sm_qty,billentry.deliverydate sm_deliverydate,"
                        + "billentry.shipmentstatus sm_shipmentstatus,billentry.outboundstatus sm_outboundstatus",
                filters.toArray(new QFilter[0]), "billno");
        // The order and entry id aliases chosen in the select are the names passed here to match
        // priorities to rows, so renaming either alias means changing both places.
        data = CpsTrackRptUtil.withPriority(data, "smid", "smentryid", "sm_salorder", "sm_priority");
        return CpsTrackRptUtil.sortAndFilter(param, data, "mrp_cps_tracks", "sm_salorder");
    }
}
