/*
 * Sums supply quantities from one execution result into period columns for the selected materials.
 * Rows are keyed by material, configuration code, auxiliary property and demand type, and each
 * material dimension also gets a total row. getPeriodStart fixes the first period, newQtyMap gives
 * an empty map of period keys plus a total, queryEntries fetches the entries, addQty puts each
 * quantity in its period, and newBuilder and values lay out columns in the same order. The shared
 * periods list is filled during query and read afterwards by newBuilder, values and getColumns, so
 * query must run before getColumns can add period columns.
 */
package kd.mmc.mrp.report.gross;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.entity.gross.RequireTypeSummaryEntity;

/**
 * 毛需求查询-需求类型汇总的数据查询插件：所选物料在执行结果中的供给数量，按物料、配置号、辅助属性和需求类型汇总到各期间，
 * 每个物料维度另有一行合计。期间与批量导出（export1）相同
 */
public class GrossDemandRptQuery extends AbstractReportListDataPlugin {

    /** 本次查询的期间键 */
    protected final List<String> periods = new ArrayList<>();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        // Both bounds are parsed as integers; the period count used below is endtime - (starttime
        // - 1), so 2 and 5 give 4 periods.
        int starttime = Integer.parseInt(filter.getString("starttime"));
        int endtime = Integer.parseInt(filter.getString("endtime"));
        Date start = getPeriodStart(filter);
        boolean isWeek = "1".equals(filter.getString("radiogroupfield"));
        // The localized word for total is used as the demand type value of every total row.
        String total = ResManager.loadKDString("合计", "GrossDemandRptPlugin_6", "mmc-mrp-report", new Object[0]);
        // 键：物料、配置号、辅助属性及需求类型；合计按物料、配置号、辅助属性
        Map<List<Object>, Map<String, BigDecimal>> rows = new LinkedHashMap<>();
        Map<List<Object>, Map<String, BigDecimal>> totals = new LinkedHashMap<>();
        // With no entry that has a supply date the start is null, periods stays empty, and the
        // builder gets only lead and total columns with no rows.
        if (start != null) {
            periods.addAll(newQtyMap(isWeek, endtime - (starttime - 1), start).keySet());
            periods.remove("total");
            for (Row row : queryEntries(filter, "entryentity.requirebilltpye requiresource_1")) {
                List<Object> key = Arrays.asList(row.get("cmaterial_1"), row.get("configuredcode_1"),
                        row.get("auxproperty_1"), row.getString("requiresource_1"));
                // Each entry is added twice, once to its demand type row and once to its material
                // dimension total, so a total row's period value equals the sum of that period
                // over its demand type rows.
                addQty(rows.computeIfAbsent(key, k -> newQtyMap(isWeek, endtime - (starttime - 1), start)), isWeek,
                        row, "total");
                addQty(totals.computeIfAbsent(key.subList(0, 3), k -> newQtyMap(isWeek, endtime - (starttime - 1),
                        start)), isWeek, row, "total");
            }
        }
        // 每个物料维度的各需求类型行在前，合计行在后
        DataSetBuilder builder = newBuilder("cmaterial_1,configuredcode_1,auxproperty_1,requiresource_1", "total");
        // Groups come out in first-seen order, and each group scans every row to place its demand
        // type rows directly above its total row.
        totals.forEach((group, totalQty) -> {
            rows.forEach((key, qtyMap) -> {
                if (key.subList(0, 3).equals(group)) {
                    builder.append(values(key, qtyMap, "total"));
                }
            });
            // The group key is a subList view of a fixed-size Arrays.asList list, which cannot
            // grow, so it is copied before the caption is appended.
            List<Object> totalKey = new ArrayList<>(group);
            totalKey.add(total);
            builder.append(values(totalKey, totalQty, "total"));
        });
        return builder.build();
    }

    /**
     * 期间起点：执行结果的创建时间与最早供给日期中较早者，后移到开始周；执行结果没有供给日期时为空
     */
    protected Date getPeriodStart(FilterInfo filter) {
        // Sorting by supply date ascending and taking one row yields the earliest supply date in
        // the result, alongside the result's creation time.
        DynamicObjectCollection datas = QueryServiceHelper.query("mrp_peginfodata", "createtime,entryentity.supplydate",
                new QFilter[] {new QFilter("id", "=", filter.getValue("id")),
                        new QFilter("entryentity.supplydate", "is not null", "")}, "entryentity.supplydate asc", 1);
        if (datas.isEmpty()) {
            return null;
        }
        Date createTime = datas.get(0).getDate("createtime");
        Date supplyDate = datas.get(0).getDate("entryentity.supplydate");
        // The earlier of creation time and earliest supply date is used, and a null creation time
        // falls back to the supply date; the filter above guarantees the supply date is not null.
        Date start = createTime != null && createTime.before(supplyDate) ? createTime : supplyDate;
        // The start moves forward by (starttime - 1) whole weeks, so a starttime of 3 adds 14
        // days. The 7L makes the product long, so large week counts do not overflow int
        // milliseconds.
        return new Date(start.getTime()
                + (Integer.parseInt(filter.getString("starttime")) - 1) * 7L * 24 * 60 * 60 * 1000);
    }

    protected Map<String, BigDecimal> newQtyMap(boolean isWeek, int periodCount, Date start) {
        return new RequireTypeSummaryEntity(isWeek, periodCount, start, null, null, null).getQtyMap();
    }

    /**
     * 所选物料有供给日期的执行结果分录：物料、配置号、辅助属性、数量、日期及其他所需字段
     */
    protected DataSet queryEntries(FilterInfo filter, String otherFields) {
        // The selected material objects are reduced to their primary keys for the "in" filter.
        List<Object> materialIds = filter.getDynamicObjectCollection("material").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_peginfodata",
                "entryentity.supplymaterial cmaterial_1,entryentity.configuredcodesup configuredcode_1,"
                        + "entryentity.supplyauxpty auxproperty_1,entryentity.supplyqty supplyqty,"
                        + "entryentity.supplydate supplydate," + otherFields,
                new QFilter[] {new QFilter("id", "=", filter.getValue("id")),
                        new QFilter("entryentity.supplymaterial", "in", materialIds),
                        new QFilter("entryentity.supplydate", "is not null", "")},
                "entryentity.supplymaterial,entryentity.configuredcodesup,entryentity.supplyauxpty");
    }

    /**
     * 把分录数量加到其日期所在期间及合计；不在期间内的日期不计
     */
    protected void addQty(Map<String, BigDecimal> qtyMap, boolean isWeek, Row row, String totalKey) {
        // The period key comes from the entry's supply date; a key that is not in the map means
        // the date lies outside the queried periods, and the entry is skipped.
        String period = RequireTypeSummaryEntity.getPeriodKey(isWeek, row.getDate("supplydate"));
        if (qtyMap.containsKey(period)) {
            qtyMap.put(period, qtyMap.get(period).add(row.getBigDecimal("supplyqty")));
            // The total is raised together with the period, so the total always equals the sum of
            // the period values.
            qtyMap.put(totalKey, qtyMap.get(totalKey).add(row.getBigDecimal("supplyqty")));
        }
    }

    /**
     * 结果字段：前导字段、各期间、合计字段及其后的字段
     */
    protected DataSetBuilder newBuilder(String leadFields, String totalKey, String... trailingFields) {
        // The column order of lead fields, periods, total and trailing fields must match the order
        // values() produces, because rows are appended positionally.
        List<Field> fields = new ArrayList<>();
        for (String name : leadFields.split(",")) {
            fields.add(new Field(name));
        }
        periods.forEach(p -> fields.add(new Field(p)));
        fields.add(new Field(totalKey));
        Arrays.stream(trailingFields).forEach(f -> fields.add(new Field(f)));
        return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
    }

    protected Object[] values(List<Object> lead, Map<String, BigDecimal> qtyMap, String totalKey) {
        // Callers append any trailing values, such as the percentage, after the total.
        List<Object> values = new ArrayList<>(lead);
        periods.forEach(p -> values.add(qtyMap.get(p)));
        values.add(qtyMap.get(totalKey));
        return values.toArray();
    }

    /**
     * 期间列加在合计列之前，标题为期间键
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        int index = cols.size();
        for (int i = 0; i < cols.size(); i++) {
            // The loop does not break, so the last column whose key starts with "total" marks the
            // insertion point; without one, periods are appended at the end.
            if (cols.get(i) instanceof ReportColumn && ((ReportColumn) cols.get(i)).getFieldKey().startsWith("total")) {
                index = i;
            }
        }
        for (String period : periods) {
            DecimalReportColumn column = new DecimalReportColumn();
            column.setFieldKey(period);
            column.setCaption(new LocaleString(period));
            // Incrementing the index keeps the period columns in list order ahead of the total
            // column.
            cols.add(index++, column);
        }
        return cols;
    }
}
