/*
 * Builds the kit-path detail rows for one calculation log from two sources, the detail entries and
 * the shortage entries. Both are read with the same filters and mapped onto identical column
 * aliases so they can be unioned, and rows whose exception number contains 101 or 87 are dropped
 * from each. The level-0 rows of both are summarised per demand bill entry into top-level columns.
 * Each top row of the full union then takes the latest supply date of its child rows. The rows are
 * then given each material's base unit and the top summary, narrowed by the optional material
 * filters and sorted by bill, entry and level.
 */
package kd.mmc.mrp.report.cps;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：齐套途径查询报表
 *
 */
public class CPSDetailRptQuery extends AbstractReportListDataPlugin {
    public DataSet query(final ReportQueryParam param, final Object selectedRow) throws Throwable {
        final FilterInfo filter = param.getFilter();
        // One filter array serves both entities, since both select lists use the same caculatelog
        // and entryentity field names that getQFilter filters on.
        final QFilter[] qFilter = this.getQFilter(filter);
        final String detailSQL = this.getDetailSQL();
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_detail", detailSQL, qFilter, null);
        // LIKE matches substrings, so an exception number containing 101 or 87 anywhere in its
        // text is removed, for example both '87' and '1870'.
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");
        final String shortageSQL = this.getShortageSQL();
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_cps_shortage", shortageSQL, qFilter, null);
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");
        // Level '0' rows are the top of each demand bill entry. The keys are renamed to
        // e_billid1/e_billentryid1 so they stay distinct from the union's own key columns in the
        // later join.
        final DataSet detailTopDataSet = detailDataSet.where("e_level = '0'").select("e_billid e_billid1,e_billentryid e_billentryid1,e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");
        final String suggestPlanName = ResManager.loadKDString("齐套建议计划", "CPSDetailRptQuery_0", "mmc-mrp-report", new Object[0]);
        // A shortage row with an empty supply bill type gets the localized suggested-plan label
        // only when its supply quantity is positive. Example: srcdemandqty 10 and adjustqty 4 give
        // a supply of 6, so the label is set; a supply of 0 or less leaves the type empty.
        shortageDataSet = shortageDataSet.updateField("e_supplybilltype", String.format("case when e_supplybilltype = '' then (case when e_supplyqty > 0 then '%s' else '' end) else e_supplybilltype end", suggestPlanName));
        final DataSet shortageTopDataSet = shortageDataSet.where("e_level = '0'").select("e_billid e_billid1,e_billentryid e_billentryid1,e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");
        final DataSet topUnionDataSet = detailTopDataSet.union(shortageTopDataSet);
        // Produces one summary row per bill id and entry id. e_requireqty is summed over the
        // level-0 rows of both sources into e_cpsqty, so 3 from detail and 2 from shortage give 5.
        // The text columns take their max, so when level-0 rows differ only one value is kept.
        final DataSet topDataSet = topUnionDataSet.groupBy(new String[] { "e_billid1", "e_billentryid1" }).max("e_topmaterial").sum("e_requireqty", "e_cpsqty").max("e_configuredcode", "e_topconfiguredcode").max("e_tracknumber", "e_toptracknumber").max("e_auxpty", "e_topauxpty").finish();
        final DataSet union = detailDataSet.union(shortageDataSet);
        // The schema is captured before grouping so the reducer emits rows with exactly the
        // union's columns, in the same order.
        final RowMeta rowMeta = union.getRowMeta();
        // per bill entry, the top-level row takes the latest supply date of its child rows
        final DataSet datedDataSet = union.groupBy(new String[] { "e_billid", "e_billentryid" }).reduceGroup(new ReduceGroupFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Object[]> reduce(final Iterator<Row> iterator) {
                final ArrayList<Object[]> arrays = new ArrayList<Object[]>(8);
                // Holds the latest non-null supply date among this entry's rows whose level is not
                // '0'.
                Date date = null;
                while (iterator.hasNext()) {
                    final Object[] arr = new Object[rowMeta.getFieldCount()];
                    final Row row = iterator.next();
                    // Rows are buffered as arrays because the top row's date can only be set after
                    // every row in the group has been read.
                    for (int i = 0; i < rowMeta.getFields().length; ++i) {
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }
                    if (!"0".equals(row.getString("e_level")) && row.getDate("e_supplydate") != null && (date == null || date.before(row.getDate("e_supplydate")))) {
                        date = row.getDate("e_supplydate");
                    }
                    arrays.add(arr);
                }
                for (final Object[] arr : arrays) {
                    // Only level-0 rows are changed, and only when some child row had a date.
                    // Children dated the 3rd and the 9th make the top row's supply date the 9th;
                    // with no dated child, the top row keeps its own date.
                    if ("0".equals(arr[rowMeta.getFieldIndex("e_level")]) && date != null) {
                        arr[rowMeta.getFieldIndex("e_supplydate")] = date;
                    }
                }
                return arrays.iterator();
            }
        });
        final Set<Long> materialSet = new HashSet<Long>(16);
        // The copy is consumed here so that datedDataSet is still readable for the joins below.
        datedDataSet.copy().forEach(row -> materialSet.add(row.getLong("e_material")));
        // Base units are loaded only for the materials that appear in the report rows, and the
        // alias e_unit becomes the report's unit column.
        final DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,baseunit e_unit", new QFilter[] { new QFilter("id", "in", materialSet) }, null);
        // The left join keeps rows whose material has no bd_material record; their e_unit is null.
        final DataSet unitDataSet = datedDataSet.leftJoin(materialDataSet).on("e_material", "id").select(datedDataSet.getRowMeta().getFieldNames(), materialDataSet.getRowMeta().getFieldNames()).finish();
        // Joining on both keys gives each row its entry's top material, kit quantity, configured
        // code, track number and aux property. Entries with no level-0 row get nulls in these
        // columns.
        DataSet result = unitDataSet.leftJoin(topDataSet).on("e_billid", "e_billid1").on("e_billentryid", "e_billentryid1").select(unitDataSet.getRowMeta().getFieldNames(), topDataSet.getRowMeta().getFieldNames()).finish();
        // This filter runs after the join because it tests e_topmaterial, which exists only in the
        // summary; the primary key is concatenated into the expression text.
        if (filter.getValue("filter_material") != null) {
            result = result.where("e_topmaterial = " + filter.getDynamicObject("filter_material").getPkValue());
        }
        // This filter tests the row's own material at any level, so together with the top filter
        // it keeps that child's rows under that top material.
        if (filter.getValue("filter_childmaterial") != null) {
            result = result.where("e_material = " + filter.getDynamicObject("filter_childmaterial").getPkValue());
        }
        // Within each bill entry, rows are ordered by the e_level string, so the '0' top row sorts
        // ahead of rows whose levels are other digits.
        return result.orderBy(new String[] { "e_billid", "e_billentryid", "e_level" });
    }

    private QFilter[] getQFilter(final FilterInfo filter) {
        final List<QFilter> qfList = new ArrayList<QFilter>();
        final DynamicObject runlog = filter.getDynamicObject("filter_log");
        // Rows are matched by the log's number, not its id.
        qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
        // Drops rows whose entry id is 0.
        qfList.add(new QFilter("entryentity.id", "!=", Long.valueOf(0L)));
        if (filter.getValue("filter_requireorg") != null) {
            qfList.add(new QFilter("entryentity.requireorg", "=", filter.getDynamicObject("filter_requireorg").getPkValue()));
        }
        // A text filter is added only when its value is non-null and non-empty, so an empty bill
        // type or bill number adds no restriction.
        if (filter.getValue("filter_billtype") != null && !"".equals(filter.getString("filter_billtype"))) {
            qfList.add(new QFilter("entryentity.demandbilltype", "=", filter.getString("filter_billtype")));
        }
        if (filter.getValue("filter_billno") != null && !"".equals(filter.getString("filter_billno"))) {
            qfList.add(new QFilter("entryentity.billno", "=", filter.getString("filter_billno")));
        }
        if (filter.getValue("filter_rowno") != null) {
            // The row number is compared as an integer with the bill entry sequence.
            qfList.add(new QFilter("entryentity.billentryseq", "=", Integer.valueOf(filter.getInt("filter_rowno"))));
        }
        if (filter.getValue("filter_supplier") != null) {
            qfList.add(new QFilter("entryentity.supplier", "=", filter.getDynamicObject("filter_supplier").getPkValue()));
        }
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * Detail rows describe the supplying material through supmaterial, supconfigcode,
     * suptracknumber and supplyauxpty. Shortage is demand minus supply, so 10 demanded and 7
     * supplied give 3.
     */
    private String getDetailSQL() {
        final StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.supmaterial e_material,");
        sql.append("entryentity.supmaterialattr e_materialattr,entryentity.supconfigcode e_configuredcode,");
        sql.append("entryentity.suptracknumber e_tracknumber,entryentity.supplyauxpty e_auxpty,");
        sql.append("entryentity.demandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.supplyqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.supplybilltype e_supplybilltype,entryentity.supplybillno e_supplybillno,");
        sql.append("entryentity.supplybillentryseq e_supplybillrow,");
        sql.append("entryentity.demandqty - entryentity.supplyqty e_shortageqty,entryentity.supplydetail e_supplydetail,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.isreseve e_isreseve,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.supplybillf7 e_supplybilltypef7,entryentity.supplybillid e_supplybillid,");
        sql.append("entryentity.supplybillentryid e_supplybillentryid,entryentity.supplier e_supplier,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,");
        sql.append("entryentity.replacepriority e_replacepriority,entryentity.ismainreplace e_ismainreplace");
        return sql.toString();
    }

    /**
     * Uses the same aliases in the same order as getDetailSQL so the two sets union column for
     * column, but describes the demand-side material. Supply is srcdemandqty minus adjustqty and
     * shortage is the negated adjustqty: srcdemandqty 10 and adjustqty 4 give a supply of 6 and a
     * shortage of -4.
     */
    private String getShortageSQL() {
        final StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.material e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.srcdemandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.supplybilltype e_supplybilltype,entryentity.supplybillno e_supplybillno,");
        sql.append("entryentity.supplybillentryseq e_supplybillrow,");
        sql.append("0-entryentity.adjustqty e_shortageqty,entryentity.supplydetail e_supplydetail,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.isreseve e_isreseve,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.supplybillf7 e_supplybilltypef7,entryentity.supplybillid e_supplybillid,");
        sql.append("entryentity.supplybillentryid e_supplybillentryid,entryentity.supplier e_supplier,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,");
        sql.append("entryentity.replacepriority e_replacepriority,entryentity.ismainreplace e_ismainreplace");
        return sql.toString();
    }
}
