/*
 * Builds the rows of a kitting shortage detail report from one chosen calculation log. `query`
 * reads entry rows from `mrp_cps_detail` and `mrp_cps_shortage` under the same aliases and derives
 * plan, in-stock and in-transit quantities for each source. It then gives each level-0 row the
 * latest supply date among its sibling rows and adds each material's base unit. Rows are grouped
 * by layer or in summary, joined to per-bill top-level totals, and narrowed by the report filters.
 * `headFilter` then turns column header filters into one condition, using `getMaterialSql` and
 * `timeAndDateFilter` to resolve material codes and date ranges.
 */
package kd.mmc.mrp.report.cps;

import java.math.BigDecimal;
import java.sql.Timestamp;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.util.FilterDUtils;

/**
 * 齐套缺料明细报表
 *
 */
public class CPSShortageRptQuery extends AbstractReportListDataPlugin {

    /**
     * 查询所有数据
     */
    @Override
    public DataSet query(ReportQueryParam param, Object selectedRow) throws Throwable {

        FilterInfo filter = param.getFilter();

        // The same filters go to both entity queries below, so the detail and shortage rows come
        // from the same log, organization and source bill.
        QFilter[] qFilter = getQFilter(filter);
        String detailSQL = getDetailSQL();
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_cps_detail", detailSQL, qFilter, null);

        // Drops every row whose exception number text contains 101 or 87 as a substring, in the
        // detail and the shortage sets alike.
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");

        //计划数量 = 1.供应为计划的，加上供应数量
        detailDataSet = detailDataSet.updateField("e_planqty",
                "case when editreason = 'PLAN' then e_supplyqty else 0 end");
        //在库
        //2.供应为计划，则在库为0
        //3.上一个条件不满足，并且供应为是，则在库为供应数量
        //4.上一个条件不满足并且供应为否，则在库为0
        detailDataSet = detailDataSet.addFields(new String[]{"case when editreason = 'PLAN' then 0 else " +
                "(case when ishandle then e_supplyqty else 0 end) end",
            "case when editreason = 'PLAN' then 0 else (case when ishandle then 0 else e_supplyqty end) end"},
            new String[]{"e_invqty", "e_wayqty"});

        String shortageSQL = getShortageSQL();
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_cps_shortage", shortageSQL, qFilter, null);

        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");

        //计划数量
        //计划数量为0时，计划数量为需求数量 - abs(缺料数量)
        //否则计划数量为需求数量 - abs(缺料数量) - 原计划数量
        shortageDataSet = shortageDataSet.updateField("e_planqty",
                "case when NullToZero(e_planqty) = 0 then e_requireqty - abs(e_shortageqty) else " +
                        "e_requireqty - abs(e_shortageqty) - e_planqty end");
        // The plan quantity was rewritten just above, so stock and transit here hold only the
        // supply that is not planned. For example, require 10 and adjust 3 give shortage -3 and
        // supply 7; an original plan of 2 makes plan 10-3-2=5, and a handled row gets 7-5=2 in
        // stock and 0 in transit.
        shortageDataSet = shortageDataSet.addFields(new String[]{"case when ishandle then e_supplyqty - e_planqty else 0 end",
                "case when ishandle then 0 else e_supplyqty - e_planqty end"},
                new String[]{"e_invqty", "e_wayqty"});

        //获取顶层物料id id层次0的父物料
        DataSet detailTopDataSet = detailDataSet.where("e_level = '0'").select(
                "e_billid e_billid1,e_billentryid e_billentryid1," +
                        "e_material e_topmaterial," +
                        "e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");
        DataSet shortageTopDataSet = shortageDataSet.where("e_level = '0'").select(
                "e_billid e_billid1,e_billentryid e_billentryid1," +
                        "e_material e_topmaterial," +
                        "e_requireqty,e_configuredcode,e_tracknumber,e_auxpty");
        // Both top-level selects list the same aliases in the same order, which the union needs so
        // that fields line up by position.
        DataSet topUnionDataSet = detailTopDataSet.union(shortageTopDataSet);
        // One row per source bill and entry: top-level demand from both sources is summed into
        // `e_cpsqty`, and the other top fields take their maximum.
        DataSet topDataSet = topUnionDataSet.groupBy(new String[]{"e_billid1", "e_billentryid1"})
                .max("e_topmaterial").sum("e_requireqty", "e_cpsqty")
                .max("e_configuredcode", "e_topconfiguredcode")
                .max("e_tracknumber", "e_toptracknumber")
                .max("e_auxpty", "e_topauxpty").finish();
        // Both source queries select identical alias lists, so the union keeps one row shape. That
        // shape is captured once as `rowMeta` for the reduce step.
        DataSet union = detailDataSet.union(shortageDataSet);
        RowMeta rowMeta = union.getRowMeta();
        // For each bill entry, every row is passed through unchanged, except that each level-0 row
        // gets the latest supply date found on that entry's non-level-0 rows. For example, child
        // dates on the 3rd and the 5th give the top row the 5th; with no dated child rows it gets
        // null.
        union = union.groupBy(new String[]{"e_billid", "e_billentryid"}).reduceGroup(new ReduceGroupFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                // Rows are copied into arrays first because the latest date is only known after
                // the whole group has been read.
                ArrayList<Object[]> arrays = new ArrayList<>(8);
                Date date = null;
                while (iterator.hasNext()) {
                    Object[] arr = new Object[rowMeta.getFieldCount()];
                    Row row = iterator.next();
                    for(int i = 0; i < rowMeta.getFields().length; i++) {
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }

                    // Level-0 rows and null dates are skipped, so a top row's own supply date
                    // never takes part in the maximum.
                    if (!"0".equals(row.getString("e_level")) && row.getDate("e_supplydate") != null) {
                        if (date == null || date.before(row.getDate("e_supplydate"))) {
                            date = row.getDate("e_supplydate");
                        }
                    }

                    arrays.add(arr);
                }
                // The date is written after the loop, so every level-0 row in the group gets the
                // same final maximum.
                for (Object[] arr : arrays) {
                    if ("0".equals(arr[rowMeta.getFieldIndex("e_level")])) {
                        arr[rowMeta.getFieldIndex("e_supplydate")] = date;
                    }
                }
                return arrays.iterator();
            }
        });


        Set<Long> materialSet = new HashSet<Long>(16);
        // Iterates a copy, so `union` can still be used for the join below. Duplicate material ids
        // collapse in the set.
        union.copy().forEach(row -> materialSet.add(row.getLong("e_material")));
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                "id,baseunit e_unit",
                new QFilter[]{new QFilter("id", "in", materialSet)}, null);
        // The left join keeps rows whose material is not found in `bd_material`; their `e_unit`
        // stays empty.
        DataSet dataSet = union.leftJoin(materialDataSet).on("e_material", "id").select(union.getRowMeta().getFieldNames(),
                materialDataSet.getRowMeta().getFieldNames()).finish();

        String groyptype = filter.getString("groyptype");

        //布尔字段转成1/0，供显示
        dataSet = dataSet.updateFields(new String[]{"e_iskeypart", "e_existkeypart", "e_isreplace", "e_ismainreplace"},
                new String[]{"case when e_iskeypart then 1 else 0 end",
                "case when e_existkeypart then 1 else 0 end",
                "case when e_isreplace then 1 else 0 end",
                "case when e_ismainreplace then 1 else 0 end"});

        //配置层次条件
        if ("A".equals(groyptype)) {
            // Summary grouping leaves out `e_level`, so one material's rows at different levels
            // merge into one row. The 1/0 flags set just above then give 1 for a group when any of
            // its rows was true.
            dataSet = group4Summary(dataSet);
        } else {
            dataSet = group4Layered(dataSet);
        }

        // Each grouped row gets its bill entry's top material, total top demand (`e_cpsqty`) and
        // top configuration fields. These are matched on both bill id and entry id.
        DataSet resultDataSet = dataSet.leftJoin(topDataSet).on("e_billid", "e_billid1").on("e_billentryid", "e_billentryid1").select(
                dataSet.getRowMeta().getFieldNames(),
                topDataSet.getRowMeta().getFieldNames()).finish();

        // Runs after grouping, so the sign test applies to the summed shortage of each grouped
        // row. Option B also needs the key part flag, which is 1 here.
        if ("A".equals(filter.getString("filter_showtype"))) {
            // 如果为负数，则缺料
            resultDataSet = resultDataSet.filter("e_shortageqty<0");
        } else if ("B".equals(filter.getString("filter_showtype"))) {
            resultDataSet = resultDataSet.filter("e_shortageqty<0 and e_iskeypart = 1");
        }

        // In layered mode, rows are ordered by level within each bill entry. Summary rows have no
        // level column.
        if ("A".equals(groyptype)) {
            resultDataSet = resultDataSet.orderBy(new String[]{"e_billid", "e_billentryid"});
        } else {
            resultDataSet = resultDataSet.orderBy(new String[]{"e_billid", "e_billentryid", "e_level"});
        }


        //上级物料{filter_material}
        if (filter.getValue("filter_material") != null) {
            // The primary key value is joined straight into the condition text, so it must be
            // numeric for the comparison to parse.
            resultDataSet = resultDataSet.where("e_topmaterial = " + filter.getDynamicObject("filter_material").getPkValue());
        }

        //物料{filter_childmaterial}
        if (filter.getValue("filter_childmaterial") != null) {
            resultDataSet = resultDataSet.where("e_material = " + filter.getDynamicObject("filter_childmaterial").getPkValue());
        }

        // Header column filters and the user's sort run last, on the fully joined rows.
        return headFilter(resultDataSet);
    }

    /**
     * Turns the list's header filters into one filter expression over the report rows, combining
     * them with AND. A filter on a field not handled here, or a material filter that resolves to
     * no ids, ends the loop and switches to the fallback condition below. Date filters are applied
     * to the set at once, not through the combined condition.
     */
    public DataSet headFilter(DataSet set) {
        ReportQueryParam queryParam = getQueryParam();
        //过滤条件
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        //操作之后的过滤条件集合
        String condition = "";
        // Set when a header filter yields no condition. The loop then stops, and later filters are
        // not applied.
        boolean matchesNothing = false;
        ArrayList<Long> eTopmaterialList = new ArrayList<Long>();
        //获取支持搜索的字段的id值集合
        ArrayList<Long> eMaterialList = new ArrayList<Long>();
        // Reads the ids from a copy, so `set` stays usable for the filtering below. Ids repeat
        // once per row, and material lookups are limited to these ids.
        DataSet copySet = set.copy();
        for (Row row : copySet) {
            Long eTopmaterial = row.getLong("e_topmaterial");
            eTopmaterialList.add(eTopmaterial);
            Long eMaterial = row.getLong("e_material");
            eMaterialList.add(eMaterial);
        }
        //用于搜索上级物料或搜索物料的 id集合过滤条件
        QFilter eTopmaterialFilter = new QFilter("id","in",eTopmaterialList);
        QFilter eMaterialFilter = new QFilter("id","in",eMaterialList);
        if (!headFilters.isEmpty()) {
            for (QFilter item : headFilters) {
                String partSql = "";
                String field = item.getProperty();
                //物料属性字段直接使用原过滤条件
                if ("e_materialattr".equals(field)) {
                    // Material attribute filters already name a report column, so their text form
                    // is used as is.
                    partSql = item.toString();
                }
                //上级物料字段处理
                else if("e_topmaterial".equals(field)){
                    //上级物料按编码查出id，根据id构造filter
                    partSql = getMaterialSql(item,"bd_material","e_topmaterial", eTopmaterialFilter);
                }
                //物料字段
                else if ("e_material".equals(field)) {
                    partSql =getMaterialSql(item,"bd_material","e_material", eMaterialFilter);
                }else if ("e_requiredate".equals(field)) {
                    //日期字段按字符串过滤后再转回时间格式
                    set = timeAndDateFilter(set, item);
                    // Date filters change the set right away and skip the condition building, so
                    // an empty `partSql` is not treated as no match.
                    continue;
                }else if ("e_supplydate".equals(field)) {
                    set = timeAndDateFilter(set, item);
                    continue;
                    //缺料数量小于、大于
                } else if ("e_shortageqty".equals(field)) {
                    // The value is rebuilt as a BigDecimal from its text form, so the numeric
                    // comparison works whatever type the header filter carried.
                    String cp = item.getCP();
                    Object value = item.getValue();
                    String property = item.getProperty();
                    String val = value.toString();
                    // 值转为BigDecimal后构造过滤条件
                    BigDecimal shortageQty =new BigDecimal (val);
                    QFilter shortageFilter = new QFilter(property,cp,shortageQty);
                     partSql = shortageFilter.toString();
                }
                // Reached with empty text for unhandled fields, and for material filters with no
                // matching ids.
                if ("".equals(partSql)) {
                    matchesNothing = true;
                    break;
                }
                // The first condition is stored bare, and later ones are prefixed with " AND ".
                if (!"".equals(condition)) {
                    condition = condition +" AND "+ partSql;
                    continue;
                }
                condition = partSql;
            }
        }
        // Fallback for no usable condition: only rows whose top material id is 0 are kept.
        if(matchesNothing){
            set =  set.filter("e_topmaterial = 0 ");
        }
        else if (!"".equals(condition)) {
            set = set.filter(condition);
        }
        // The sort text from the query parameters is passed to `orderBy` as a single sort
        // expression.
        if (queryParam.getSortInfo() == null) {
            return set;
        } else {
            return set.orderBy(new String[]{queryParam.getSortInfo()});
        }
    }
    /**
     * Filters a date column by first turning it into text, then turning it back into a timestamp.
     * This is done so the column keeps its type for later steps.
     */
    private DataSet timeAndDateFilter (DataSet set,QFilter qFilter){
        String cp = qFilter.getCP();
        Object value = qFilter.getValue();
        String property = qFilter.getProperty();
        String val = value.toString();
        set = FilterDUtils.changFiledDataType(set, property, String.class);
        // An equals filter is handled as a substring match on the date text. For example, a filter
        // value matches every stored timestamp whose text contains it.
        if (cp.equals("=")) {
            QFilter dateFilter = new QFilter(property, "like", "%" + val + "%");
            set = set.filter( dateFilter.toString());
        } else {
            // Any other operator is read as a range from the filter's text: the start is what
            // follows the first ">=" up to "AND", and the end is what follows the first "<". The
            // range keeps start values and excludes end values.
            String startStr = qFilter.toString().split(">=")[1].split("AND")[0];
            String endStr = qFilter.toString().split("<")[1];
            Date startDate = FilterDUtils.getDate(startStr);
            Date endDate = FilterDUtils.getDate(endStr);
            QFilter dateFilter = new QFilter(property, ">=", startDate).and(new QFilter(property, "<", endDate));
            set = set.filter( dateFilter.toString());
        }
        set = FilterDUtils.changFiledDataType(set, property, Timestamp.class);
        return set;
    }


    /**
     * Finds the ids of `bd_material` rows that match a header filter on material code and are
     * among the ids in `materialFilter`. It returns an `in (...)` condition on the given report
     * field, such as "e_material in (11,12)" for ids 11 and 12. It returns empty text when nothing
     * matches. The passed filter is changed in place.
     */
    public String  getMaterialSql(QFilter qFilter,String entityName,String field,QFilter materialFilter){
        StringBuilder partSql = new StringBuilder();
        //如果是等于null或不等于null时，直接返回
        if(qFilter.getCP().contains("null")){
            return  field+" "+qFilter.getCP();
        }
        // The header filter compares against material codes, so its property is pointed at the
        // `number` field of `bd_material`.
        qFilter.__setProperty("number");
        //获取展开的所有内嵌的Filter
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        // Nested conditions are taken flat, cleared, and added back with their property also set
        // to `number` and joined by "and", so every part compares codes.
        if(nests!=null){
            //清除原有的内嵌Filter
            qFilter.clearNests();
            for(QFilter.QFilterNest qFilterNest:nests){
                QFilter filter = qFilterNest.getFilter();
                //设置每个条件的字段为number
                filter.__setProperty("number");
                //向Filter添加内嵌过滤器
                qFilter.addFirstNest(filter,"and");
            }
        }


        // `and` adds the id restriction, so a code that matches materials outside the current rows
        // still yields no ids.
        DynamicObjectCollection materials = QueryServiceHelper.query(entityName,"id",qFilter.and(materialFilter).toArray());
        Iterator<DynamicObject> iterator = materials.iterator();
        List<String> ids = new ArrayList<>();
        while (iterator.hasNext()){
            DynamicObject material = iterator.next();
            String id = material.getString("id");
            ids.add(id);
        }
        if(!ids.isEmpty()){
            partSql.append(field).append(" in (");
            // The one-id branch produces the same text as the loop would, after the trailing comma
            // is trimmed.
            if (ids.size() == 1) {
                partSql.append(ids.get(0));
            } else {
                for (String id : ids) {
                    partSql.append(id).append(',');
                }
                partSql.setLength(partSql.length() - 1);
            }
            partSql.append(')');
        }
        return partSql.toString();
    }

    /**
     * Groups with `e_level` included, so each material stays apart per level within a bill entry.
     * Quantities are summed, and the 1/0 flags and other fields take their maximum.
     */
    private DataSet group4Layered(DataSet dataSet) {
        dataSet = dataSet.groupBy(new String[]{"e_lognumber", "e_requireorg", "e_billtype", "e_billtypef7",
                "e_billno", "e_billrow", "e_billid", "e_billentryid", "e_material",
                "e_materialattr", "e_level"})
                    .max("e_unit")
                    .max("e_configuredcode")
                    .max("e_tracknumber")
                    .max("e_auxpty")
                    .sum("e_requireqty")
                    .max("e_requiredate")
                    .sum("e_supplyqty")
                    .sum("e_invqty")
                    .sum("e_wayqty")
                    .sum("e_planqty")
                    .max("e_supplydate")
                    .sum("e_shortageqty")
                    .max("e_origindemanddate")
                    .max("e_iskeypart")
                    .max("e_existkeypart")
                    .max("e_replaceplan")
                    .max("e_replacepriority")
                    .max("e_isreplace")
                    .max("e_ismainreplace")
                    .finish();
        return dataSet;
    }

    /**
     * Same aggregation as the layered grouping, but `e_level` is left out, so the rows of one
     * material across levels within a bill entry become one row.
     */
    private DataSet group4Summary(DataSet dataSet) {
        dataSet = dataSet.groupBy(new String[]{"e_lognumber", "e_requireorg", "e_billtype", "e_billtypef7",
                    "e_billno", "e_billrow", "e_billid", "e_billentryid", "e_material",
                    "e_materialattr"}).max("e_unit")
                    .max("e_configuredcode")
                    .max("e_tracknumber")
                    .max("e_auxpty")
                    .sum("e_requireqty")
                    .max("e_requiredate")
                    .sum("e_supplyqty")
                    .sum("e_invqty")
                    .sum("e_wayqty")
                    .sum("e_planqty")
                    .max("e_supplydate")
                    .sum("e_shortageqty")
                    .max("e_origindemanddate")
                    // 关键件
                    .max("e_iskeypart")
                    // 是否包含关键件
                    .max("e_existkeypart")
                    // 替代方案
                    .max("e_replaceplan")
                    // 替代需求优先级
                    .max("e_replacepriority")
                    // 是否替代需求
                    .max("e_isreplace")
                    // 是否主需求
                    .max("e_ismainreplace")
                    .finish();
        return dataSet;
    }

    /**
     * 生成查询过滤条件
     */
    private QFilter[] getQFilter(FilterInfo filter) {
        // Builds the filters shared by both entity queries. A calculation log must be chosen,
        // because its number is read without a null check.
        List<QFilter> qfList = new ArrayList<>();

        DynamicObject runlog = filter.getDynamicObject("filter_log");
        // Entries are matched by the log's number, not by its id.
        qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
        //只查明细数据
        qfList.add(new QFilter("entryentity.id", "!=", 0L));

        //需求组织
        if (filter.getValue("filter_requireorg") != null) {
            // Empty strings count as unset for the bill type and bill number, but organization and
            // row number are only checked for null.
            qfList.add(new QFilter("entryentity.requireorg",
                    "=", filter.getDynamicObject("filter_requireorg").getPkValue()));
        }

        //来源单据类型
        if (filter.getValue("filter_billtype") != null && !"".equals(filter.getString("filter_billtype"))) {
            qfList.add(new QFilter("entryentity.demandbilltype", "=", filter.getString("filter_billtype")));
        }

        //来源单据编号
        if (filter.getValue("filter_billno") != null && !"".equals(filter.getString("filter_billno"))) {
            qfList.add(new QFilter("entryentity.billno", "=", filter.getString("filter_billno")));
        }

        //来源单据行号
        if (filter.getValue("filter_rowno") != null) {
            qfList.add(new QFilter("entryentity.billentryseq", "=", filter.getInt("filter_rowno")));
        }

        return qfList.toArray(new QFilter[0]);
    }

    /**
     * 齐套明细查询字段
     */
    private String getDetailSQL() {
        // Field aliases and their order must match the shortage select exactly, or the union in
        // `query` would misalign columns.
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.supmaterial e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.demandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.supplyqty e_supplyqty,entryentity.supplydate e_supplydate,");
        //在库，在途
        sql.append("entryentity.ishandle ishandle,entryentity.editreason editreason,");

        // Here shortage is demand minus supply, and the plan quantity starts as the supply
        // quantity. `query` then replaces it with the supply quantity only for rows whose edit
        // reason is PLAN.
        sql.append("entryentity.demandqty - entryentity.supplyqty e_shortageqty,entryentity.supplyqty e_planqty,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        //关键件
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        //替代方案，是否替代，替代需求优先级
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,entryentity.replacepriority e_replacepriority,");
        //主需求
        sql.append("entryentity.ismainreplace e_ismainreplace");
        return sql.toString();
    }

    /**
     * 缺料查询字段
     */
    private String getShortageSQL() {
        // Reads the shortage entries with the same aliases and order as the detail select, so the
        // two sets can be combined.
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.material e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.srcdemandqty e_requireqty,entryentity.demanddate e_requiredate,");
        // Supply is the source demand less the adjusted quantity; for example, a demand of 10
        // adjusted by 3 gives 7.
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty e_supplyqty,entryentity.supplydate e_supplydate,");
        //在库，在途
        sql.append("entryentity.ishandle ishandle,entryentity.editreason editreason,");

        // Shortage is the negated adjusted quantity, so an adjustment of 3 gives -3. The plan
        // quantity starts as the supply quantity before `query` recalculates it.
        sql.append("0 - entryentity.adjustqty e_shortageqty,entryentity.supplyqty e_planqty,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");

        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,entryentity.replacepriority e_replacepriority,");
        sql.append("entryentity.ismainreplace e_ismainreplace");
        return sql.toString();
    }

    /**
     * 设置动态表头，如果配置汇总层次，则隐藏层次列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        String type = filter.getString("groyptype");
        // Only the summary mode changes the columns, to match the grouping that leaves out
        // `e_level`.
        if ("A".equals(type)) {
            Iterator<AbstractReportColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                ReportColumn column = (ReportColumn) iterator.next();
                // Removes just the first column whose field key occurs inside the text "e_level",
                // such as the level column itself, and then stops searching.
                if ("e_level".contains(column.getFieldKey())) {
                    iterator.remove();
                    break;
                }
            }
        }

        return columns;
    }

}
