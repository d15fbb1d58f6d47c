/*
 * Builds the detail rows of a result report for one calculation log, using an extension plugin's
 * dataset when one is returned and otherwise querying two entry sources. Rows from mrp_cps_detail
 * and mrp_cps_shortage share one filter, get their supply split into plan, inventory and
 * in-transit quantities, are unioned, summed per bill line, material and llc, and then regrouped
 * per bill line so that llc "0" rows with a positive requirement take a shared supply date.
 * Material base units are joined in last. With no selected row, the bill scope comes from
 * CPSResultRptQuery run with the same param.
 */
package kd.mmc.mrp.report.cps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.CPSResultGetDataSetImpl;
import kd.mmc.mrp.business.custom.ext.ICPSResultGetDataSet;

public class CPSResultDetailRptQuery extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam param, Object selectedRow) throws Throwable {
        // 加载二开插件实现，若二开插件有数据，且数据不为空，则使用二开数据返回
        CPSResultGetDataSetImpl defPlugin = new CPSResultGetDataSetImpl();
        PluginProxy<ICPSResultGetDataSet> pluginProxy =
            PluginProxy.create(defPlugin, ICPSResultGetDataSet.class, "MRP_CPS_RESULT_DETAIL_EXT", null);
        List<DataSet> dataSets =
            pluginProxy.callReplaceIfPresent(plugin -> plugin.getDetailDataSet(param, selectedRow));
        // Only the first returned dataset is used; an empty list or a null first entry falls
        // through to the built-in query below.
        if (!dataSets.isEmpty() && dataSets.get(0) != null) {
            return dataSets.get(0);
        }
        FilterInfo filter = param.getFilter();
        // The log filter must be set: a null filter_log makes runlog.getString throw, and
        // CPSResultRptPlugin.verifyQuery blocks queries without it.
        DynamicObject runlog = filter.getDynamicObject("filter_log");
        QFilter qf = new QFilter("caculatelog", "=", runlog.getString("number"));
        // A selected main-list row narrows the scope to that single bill and entry.
        if (selectedRow != null) {
            DynamicObject selectedLine = (DynamicObject)selectedRow;
            qf.and(new QFilter("entryentity.billid", "=", selectedLine.getString("e_billid")));
            qf.and(new QFilter("entryentity.billentryid", "=", selectedLine.getString("e_billentryid")));
        } else {
            // Without a selection, the main report query runs with the same param, and the bill
            // and entry ids of its rows become in-filters.
            CPSResultRptQuery resultQuery = new CPSResultRptQuery();
            DataSet resultSet = resultQuery.query(param, selectedRow);
            Set<String> ids = new HashSet<>();
            Set<String> entryIds = new HashSet<>();
            for (Row row : resultSet) {
                ids.add(row.getString("e_billid"));
                entryIds.add(row.getString("e_billentryid"));
            }
            qf.and(new QFilter("entryentity.billid", "in", ids));
            qf.and(new QFilter("entryentity.billentryid", "in", entryIds));
            // The custom parameters are cleared only on this path, after the main query has run
            // with them.
            param.getCustomParam().clear();
        }
        String detailSQL = this.getDetailSQL();
        DataSet detailDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_detail", detailSQL, new QFilter[] {qf},
                null);
        // Any row whose exceptionnumber contains either substring is dropped, in both sources;
        // since this is a like match, "1010" also contains "101" and is dropped.
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");
        // In the detail source PLAN rows count all supply as plan quantity; other rows put supply
        // into s_invqty when ishandle is true and into s_wayqty otherwise. Example: supply 30,
        // editreason not PLAN, ishandle true gives plan 0, inv 30, way 0.
        detailDataSet = detailDataSet.updateField("s_planqty", "case when editreason = 'PLAN' then s_supplyqty else 0 end");
        detailDataSet = detailDataSet.addFields(new String[] {
            "case when editreason = 'PLAN' then 0 else (case when ishandle then s_supplyqty else 0 end) end",
            "case when editreason = 'PLAN' then 0 else (case when ishandle then 0 else s_supplyqty end) end",},
            new String[] {"s_invqty", "s_wayqty"});
        String shortageSQL = this.getShortageSQL();
        DataSet shortageDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_shortage", shortageSQL,
                new QFilter[] {qf}, null);
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");
        // Example: srcdemandqty 100, adjustqty 20 and supplyqty 50 give require 100, shortage -20
        // and plan 50, so the new plan is 100 - 20 - 50 = 30; with plan 0 it would be 100 - 20 =
        // 80.
        shortageDataSet = shortageDataSet.updateField("s_planqty",
            "case when NullToZero(s_planqty) = 0 then s_requireqty - abs(s_shortageqty) else s_requireqty - abs(s_shortageqty) - s_planqty end");
        // Supply here is srcdemandqty - adjustqty, so in the example above 80 - 30 = 50 goes to
        // inventory or in-transit depending on ishandle.
        shortageDataSet = shortageDataSet.addFields(new String[] {
            "case when ishandle then s_supplyqty - s_planqty else 0 end",
            "case when ishandle then 0 else s_supplyqty - s_planqty end",}, new String[] {"s_invqty", "s_wayqty"});

        // Both sides carry the same fields in the same order, because the two select lists use
        // identical aliases in one order and both add s_invqty and s_wayqty.
        DataSet union = detailDataSet.union(shortageDataSet);
        // Booleans become 1 or 0 so the max in the grouping below yields 1 if any merged row was
        // true.
        union = union.updateFields(new String[] {"s_iskeypart", "s_existkeypart", "s_isreplace", "s_ismainreplace"},
            new String[] {"case when s_iskeypart then 1 else 0 end", "case when s_existkeypart then 1 else 0 end",
                "case when s_isreplace then 1 else 0 end", "case when s_ismainreplace then 1 else 0 end"});
        // Quantities are summed across both sources per key; every other column keeps its max.
        DataSet groupedDataSet = union
            .groupBy(new String[] {"s_billno", "s_billtypef7", "s_billid", "s_billentryid", "s_billrow", "s_material",
                "s_materialattr", "llc",})
            .max("s_configuredcode").max("s_tracknumber").max("s_auxpty").sum("s_requireqty").max("s_requiredate")
            .sum("s_supplyqty").sum("s_invqty").sum("s_wayqty").sum("s_planqty").max("s_supplydate")
            .sum("s_shortageqty").max("s_origindemanddate").max("s_iskeypart").max("s_existkeypart")
            .max("s_replaceplan").max("s_replacepriority").max("s_isreplace").max("s_ismainreplace").finish();
        // The row layout is captured before regrouping so the reducer can emit rows in the grouped
        // layout unchanged.
        final RowMeta rowMeta = groupedDataSet.getRowMeta();
        // Per bill line, date becomes the latest supply date among rows with llc other than "0";
        // if none has one, the first row's date is used. Example: llc 1 on day 5 and llc 2 on day
        // 9 give day 9.
        groupedDataSet = groupedDataSet.groupBy(new String[] {"s_billid", "s_billentryid"}).reduceGroup(new ReduceGroupFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                ArrayList<Object[]> arrays = new ArrayList<>(8);
                Date date = null;
                Date firstDate = null;
                while (iterator.hasNext()) {
                    Object[] arr = new Object[rowMeta.getFieldCount()];
                    Row row = iterator.next();
                    for (int i = 0; i < rowMeta.getFields().length; i++) {
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }
                    if (!"0".equals(row.getString("llc")) && row.getDate("s_supplydate") != null) {
                        if (date == null || date.before(row.getDate("s_supplydate"))) {
                            date = row.getDate("s_supplydate");
                        }
                    }
                    // The first row's date is kept apart, as the fallback for a group without a
                    // dated non-zero-llc row, so it never outweighs the child dates.
                    if (firstDate == null) {
                        firstDate = row.getDate("s_supplydate");
                    }
                    arrays.add(arr);
                }
                if (date == null) {
                    date = firstDate;
                }
                for (Object[] arr : arrays) {
                    // Only llc "0" rows are changed, and only when requireqty plus shortageqty is
                    // above zero; other rows keep their own supply date.
                    if ("0".equals(arr[rowMeta.getFieldIndex("llc")])) {
                        if (new BigDecimal(arr[rowMeta.getFieldIndex("s_requireqty")].toString())
                            .add(new BigDecimal(arr[rowMeta.getFieldIndex("s_shortageqty")].toString()))
                            .compareTo(BigDecimal.ZERO) > 0) {
                            arr[rowMeta.getFieldIndex("s_supplydate")] = date;
                        }
                    }
                }
                return arrays.iterator();
            }
        });
        // A copy is iterated so that groupedDataSet stays usable for the join below.
        Set<Long> materialSet = new HashSet<>(16);
        groupedDataSet.copy().forEach((row) -> {
            materialSet.add(row.getLong("s_material"));
        });
        // Base units are fetched only for the materials present, and the left join keeps rows
        // without a match with a null s_unit.
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
            "id,baseunit s_unit", new QFilter[] {new QFilter("id", "in", materialSet)}, null);
        DataSet unitDataSet = groupedDataSet.leftJoin(materialDataSet).on("s_material", "id")
            .select(groupedDataSet.getRowMeta().getFieldNames(), materialDataSet.getRowMeta().getFieldNames()).finish();
        // The full list is ordered by bill and entry, then llc; a single selected line only needs
        // llc order.
        return selectedRow == null ? unitDataSet.orderBy(new String[] {"s_billid", "s_billentryid", "llc asc"})
            : unitDataSet.orderBy(new String[] {"llc asc"});
    }

    /**
     * Detail shortage is demand minus supply, and s_planqty starts as supplyqty before query()
     * overwrites it by editreason.
     */
    private String getDetailSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.billno s_billno,entryentity.billentryseq s_billrow,");
        sql.append("entryentity.billid s_billid,entryentity.billentryid s_billentryid,");
        sql.append("entryentity.demandbillf7 s_billtypef7,");
        sql.append("entryentity.supmaterial s_material,entryentity.configuredcode s_configuredcode,");
        sql.append("entryentity.tracknumber s_tracknumber,entryentity.demandauxpty s_auxpty,");
        sql.append("entryentity.demandqty s_requireqty,entryentity.demanddate s_requiredate,");
        sql.append("entryentity.supplyqty s_supplyqty,entryentity.supplydate s_supplydate,");
        sql.append("entryentity.ishandle ishandle,");
        sql.append("entryentity.supmaterialattr s_materialattr,");
        sql.append("entryentity.demandqty - entryentity.supplyqty s_shortageqty,entryentity.supplyqty s_planqty,");
        sql.append("entryentity.editreason editreason,entryentity.llc llc,");
        sql.append("entryentity.origindemanddate s_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart s_iskeypart,entryentity.existkeypart s_existkeypart,");
        sql.append("entryentity.replaceplan s_replaceplan,entryentity.isreplace s_isreplace,");
        sql.append("entryentity.replacepriority s_replacepriority,entryentity.ismainreplace s_ismainreplace");
        return sql.toString();
    }

    /**
     * Shortage rows use material rather than supmaterial, take shortage as the negated adjustqty,
     * and supply as srcdemandqty minus adjustqty; s_planqty starts as supplyqty and is recomputed
     * in query().
     */
    private String getShortageSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.billno s_billno,entryentity.billentryseq s_billrow,");
        sql.append("entryentity.billid s_billid,entryentity.billentryid s_billentryid,");
        sql.append("entryentity.demandbillf7 s_billtypef7,entryentity.material s_material,");
        sql.append("entryentity.configuredcode s_configuredcode,entryentity.tracknumber s_tracknumber,");
        sql.append("entryentity.demandauxpty s_auxpty,entryentity.srcdemandqty s_requireqty,");
        sql.append("entryentity.demanddate s_requiredate,");
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty s_supplyqty,entryentity.supplydate s_supplydate,");
        sql.append("entryentity.ishandle ishandle,");
        sql.append("entryentity.materialattr s_materialattr,");
        sql.append("0-entryentity.adjustqty s_shortageqty," + "entryentity.supplyqty s_planqty,");
        sql.append("entryentity.editreason editreason,entryentity.llc llc,");
        sql.append("entryentity.origindemanddate s_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart s_iskeypart,entryentity.existkeypart s_existkeypart,");
        sql.append("entryentity.replaceplan s_replaceplan,entryentity.isreplace s_isreplace,");
        sql.append("entryentity.replacepriority s_replacepriority,entryentity.ismainreplace s_ismainreplace");
        return sql.toString();
    }
}
