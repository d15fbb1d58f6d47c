/*
 * Sums supply quantities into period columns, one row per material dimension combined with parent
 * material, parent name, parent configuration code, parent auxiliary property, demander and
 * supplier, and adds a percentage column. It reuses the parent class's period start, entry query,
 * quantity adding, column builder and row values. The differences are that period maps come from
 * RequireTypeSummaryEntity2 and the total key is "total_1". Rows build up in insertion order while
 * a second map sums each material dimension's total, and the output loop divides each row's total
 * by that sum.
 */
package kd.mmc.mrp.report.gross;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.mmc.mrp.common.entity.gross.RequireTypeSummaryEntity2;

/**
 * 毛需求查询-父项需求清单的数据查询插件：所选物料的供给数量，按物料维度、父项维度、需求人和供应人汇总到各期间，
 * 占比为在物料维度合计中的比例。期间与父项批量导出（export6）相同
 */
public class GrossDemandParentRptQuery extends GrossDemandRptQuery {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        // Inclusive count of periods: a starttime of 3 and an endtime of 8 give 8 - 2 = 6 periods.
        int periodCount = Integer.parseInt(filter.getString("endtime"))
                - (Integer.parseInt(filter.getString("starttime")) - 1);
        Date start = getPeriodStart(filter);
        boolean isWeek = "1".equals(filter.getString("radiogroupfield"));
        // 键：物料、配置号、辅助属性、父项、父项名称、父项配置号、父项辅助属性、需求人、供应人
        Map<List<Object>, Map<String, BigDecimal>> rows = new LinkedHashMap<>();
        Map<List<Object>, BigDecimal> materialTotals = new HashMap<>();
        if (start != null) {
            // The template map is built only for its keys, and removing "total_1" leaves just the
            // period column keys in the inherited periods list.
            periods.addAll(new RequireTypeSummaryEntity2(isWeek, periodCount, start, null, null, null, null, null, null,
                    null).getQtyMap().keySet());
            periods.remove("total_1");
            for (Row row : queryEntries(filter, "entryentity.requirematerial pmaterial_2,"
                    + "entryentity.requirematerial.name pmaterialname_2,entryentity.configuredcodedem pconfiguredcode_2,"
                    + "entryentity.demandauxpty pauxproperty_2,entryentity.requireoperator demuser_2,"
                    + "entryentity.supplyoperator supuser_2")) {
                List<Object> key = new ArrayList<>(Arrays.asList(row.get("cmaterial_1"), row.get("configuredcode_1"),
                        row.get("auxproperty_1")));
                Arrays.asList("pmaterial_2", "pmaterialname_2", "pconfiguredcode_2", "pauxproperty_2", "demuser_2",
                        "supuser_2").forEach(f -> key.add(row.get(f)));
                Map<String, BigDecimal> qtyMap = rows.computeIfAbsent(key, k -> new RequireTypeSummaryEntity2(isWeek,
                        periodCount, start, null, null, null, null, null, null, null).getQtyMap());
                BigDecimal before = qtyMap.get("total_1");
                addQty(qtyMap, isWeek, row, "total_1");
                // Only the amount this entry actually added is merged, found by comparing the
                // total before and after. addQty skips dates outside the periods, so such entries
                // add zero; a total going from 10 to 15 adds 5 to the material dimension.
                materialTotals.merge(key.subList(0, 3), qtyMap.get("total_1").subtract(before), BigDecimal::add);
            }
        }
        DataSetBuilder builder = newBuilder("cmaterial_2,configuredcode_2,auxproperty_2,pmaterial_2,pmaterialname_2,"
                + "pconfiguredcode_2,pauxproperty_2,demuser_2,supuser_2", "total_1", "pct_1");
        for (Map.Entry<List<Object>, Map<String, BigDecimal>> row : rows.entrySet()) {
            // Every row key had its first three values merged at least once in the loop above, so
            // the material total exists for every row.
            BigDecimal materialTotal = materialTotals.get(row.getKey().subList(0, 3));
            // The values are the nine lead fields, each period quantity and total_1; the
            // percentage goes last, matching the trailing field given to newBuilder.
            List<Object> values = new ArrayList<>(Arrays.asList(values(row.getKey(), row.getValue(), "total_1")));
            // 占比：父项合计占物料维度合计的百分比，两位小数，去掉末尾的零
            values.add(materialTotal.signum() == 0 ? "0%" : row.getValue().get("total_1").multiply(new BigDecimal(100))
                    .divide(materialTotal, 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%");
            builder.append(values.toArray());
        }
        return builder.build();
    }
}
