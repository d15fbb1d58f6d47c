/*
 * Builds the component-list report data. It starts from an empty dataset with the five output
 * columns. For each component-list entity named in the custom parameter, it unions in that
 * entity's rows whose order entry id is in the listed ids. Header filters and sorting are applied
 * last.
 */
package kd.mmc.mrp.report.cpstrack;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 齐套跟踪-组件清单的数据查询插件：所选生产或委外工单分录（pomentryid、omentryid，按组件清单实体分组）的组件清单行
 */
public class CpsTrackMftStockRptQuery extends AbstractReportListDataPlugin {

    private static final String FIELDS = "stockid,stock_billname,stock_billno,stock_material,stock_qty";

    @Override
    @SuppressWarnings("unchecked")
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        // If the pomentryid key is present, even with a null value, it is used; omentryid is read
        // only when that key is absent.
        Object entryIds = param.getCustomParam().getOrDefault("pomentryid", param.getCustomParam().get("omentryid"));
        // The empty seed gives union a fixed column layout, and when no entries are given the
        // result is simply an empty dataset with these columns.
        DataSet data = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(
                java.util.Arrays.stream(FIELDS.split(",")).map(Field::new).toArray(Field[]::new))).build();
        if (entryIds instanceof Map) {
            for (Map.Entry<String, List<Long>> entry : ((Map<String, List<Long>>) entryIds).entrySet()) {
                // Empty entity names are skipped since they name no entity to query.
                if (!entry.getKey().isEmpty()) {
                    // The entity name is embedded as a constant column so each row is labelled
                    // with the entity it came from; the aliases match the five seed columns so
                    // union lines up.
                    data = data.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), entry.getKey(),
                            "id stockid,'" + entry.getKey() + "' stock_billname,billno stock_billno,"
                                    + "billentry.material stock_material,billentry.qty stock_qty",
                            new QFilter[] {new QFilter("orderentryid", "in", entry.getValue())}, "billno"));
                }
            }
        }
        return CpsTrackRptUtil.sortAndFilter(param, data, "mrp_cps_tracks", "pom_mftstock");
    }
}
