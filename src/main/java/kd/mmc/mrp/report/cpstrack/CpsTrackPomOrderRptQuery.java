/*
 * Produces one tab of the kit-tracking report. Report column filters carrying this tab's prefix
 * are turned into bill filters. The result can be restricted to orders created from planned orders
 * of the selected sales order entries. The bill is then queried, maintained priorities are
 * left-joined, and header filters and sort are applied. Subclasses change the entity, prefix and
 * select list through the three hooks.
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
 * 齐套跟踪-生产业务的数据查询插件：按过滤条件查询生产工单分录；选中销售订单分录（smentryid）时，只取由其计划订单下达的工单
 */
public class CpsTrackPomOrderRptQuery extends AbstractReportListDataPlugin {

    @Override
    @SuppressWarnings("unchecked")
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        List<QFilter> filters = CpsTrackRptUtil.getBillFilters(param.getFilter().getQFilters(),
                EntityMetadataCache.getDataEntityType(getEntity()), getPrefix());
        List<Long> salOrderEntryIds = (List<Long>) param.getCustomParam().get("smentryid");
        // Without smentryid in the custom parameters no sales-order restriction is added.
        if (salOrderEntryIds != null) {
            filters.add(new QFilter("billentry.srcbillid", "in", CpsTrackRptUtil.getPlanOrderIds(salOrderEntryIds)));
        }
        DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(), getEntity(), getSelectFields(),
                filters.toArray(new QFilter[0]), "billno");
        // Removing underscores from the prefix gives the id column stem, e.g. pom_ gives pomid and
        // pomentryid, which the select list must alias exactly.
        String id = getPrefix().replace("_", "");
        // The priority column is named with the prefix, e.g. pom_priority, with 100 where none was
        // maintained.
        data = CpsTrackRptUtil.withPriority(data, id + "id", id + "entryid", getEntity(), getPrefix() + "priority");
        return CpsTrackRptUtil.sortAndFilter(param, data, "mrp_cps_tracks", getEntity());
    }

    protected String getEntity() {
        return "pom_mftorder";
    }

    protected String getPrefix() {
        return "pom_";
    }

    protected String getSelectFields() {
        return "id pomid,billentry.id pomentryid,billno pom_billno,org pom_org,billstatus pom_billstatus,"
                + "billentry.material pom_material,billentry.qty pom_qty,billentry.bom pom_bomid,"
                + "billentry.planbegintime pom_planbegintime,billentry.cpstatus pom_cpstatus";
    }
}
