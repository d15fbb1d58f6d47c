/*
 * Builds the rows of the MRP calculation detail report for one calculation log and one material.
 * query turns the report filter into conditions on mrp_calcdetail and passes the result to
 * mergeRowData. mergeRowData splits each detail row into a demand side and a supply side, merges
 * sides that share a key through putMapData while summing their quantities, sorts the merged rows
 * by date and adds a running useqty total. getReturnData then copies the merged maps into a new
 * in-memory DataSet whose columns match the keys putMapData stores. The source DataSet is read
 * once and closed inside mergeRowData, so it cannot be reused after query returns.
 */
package kd.mmc.mrp.report.plananalysis;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述: 运算明细报表的数据查询插件
 */
public class DetailedListRptQuery extends AbstractReportListDataPlugin {
    /**
     * The same key is used for the detail query and for the Algo that builds the result DataSet.
     */
    private String algoKey = this.getClass().getName();
    private static final Log logger = LogFactory.getLog(DetailedListRptQuery.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Each select item has an alias, and mergeRowData reads columns by these aliases, so
        // renaming one here also requires changing the matching get call there.
        StringBuilder selectStr = new StringBuilder();
        selectStr.append( "caculatelog caculatelog,");
        selectStr.append( "entryentity.material material,");
        selectStr.append( "entryentity.materialattr materialattr,");
        selectStr.append( "entryentity.supplydate supplydate,");
        selectStr.append( "entryentity.origindemanddate demanddate,");
        selectStr.append( "entryentity.supplybillf7 supplybillf7,");
        selectStr.append( "entryentity.demandbillf7 demandbillf7,");
        selectStr.append( "entryentity.supplybillno supplybillno,");
        selectStr.append( "entryentity.billno billno,");
        selectStr.append( "entryentity.supplybillid supplybillid,");
        selectStr.append( "entryentity.billid billid,");
        selectStr.append( "entryentity.supplybillentryseq supplybillentryseq,");
        selectStr.append( "entryentity.billentryseq billentryseq,");
        selectStr.append( "entryentity.bomversion bomversion,");
        selectStr.append( "entryentity.supplyqty supplyqty,");
        selectStr.append( "entryentity.demandqty demandqty,");
        selectStr.append( "entryentity.supplyorg supplyorg,");
        selectStr.append( "entryentity.requireorg requireorg,");
        selectStr.append( "entryentity.reqpriority reqpriority,");
        selectStr.append( "entryentity.suppriority suppriority,");
        selectStr.append( "entryentity.supplybilltype supplybilltype,");
        selectStr.append( "entryentity.demandbilltype demandbilltype,");
        selectStr.append( "entryentity.exceptionnumber exceptionnumber,");
        selectStr.append( "entryentity.billentryid billentryid,");
        selectStr.append( "entryentity.configuredcode configuredcode,");
        selectStr.append( "entryentity.demandplanscope demandplanscope,");
        selectStr.append( "entryentity.supplyplanscope supplyplanscope,");
        selectStr.append( "entryentity.tracknumber tracknumber,");
        selectStr.append( "entryentity.suptracknumber suptracknumber,");
        selectStr.append( "entryentity.demandproject demandproject,");
        selectStr.append( "entryentity.supplyproject supplyproject,");
        selectStr.append( "entryentity.demandauxpty demandauxpty,");
        selectStr.append( "entryentity.supplyauxpty supplyauxpty,");
        selectStr.append( "entryentity.supplybillentryid supplybillentryid");
        // The calculation log is matched by its number and the material by its primary key; both
        // filter values are dereferenced directly, so a missing one throws NullPointerException.
        QFilter qFilter = new QFilter("caculatelog", "=", filterInfo.getDynamicObject("calclogno").getString("number"));
        qFilter.and(new QFilter("entryentity.material", "=", filterInfo.getDynamicObject("materialnumber").getPkValue()));
        String materialattr = filterInfo.getString("materialattr");
        // The attribute filter arrives as a comma-separated string; blanks from doubled or
        // trailing commas are dropped, so "1,,2," becomes ["1","2"].
        String[] attrs = materialattr.split(",");
        attrs = Arrays.stream(attrs).filter(StringUtils::isNotBlank).toArray(String[]::new);
        qFilter.and(new QFilter("entryentity.materialattr", "", attrs));
        QFilter qFilterPlanScope = null;
        // When a plan scope is chosen, a row qualifies if either its demand side or its supply
        // side belongs to that scope.
        DynamicObject planScopeFilter = filterInfo.getDynamicObject("filter_planscope");
        if (planScopeFilter != null) {
            qFilterPlanScope = new QFilter("entryentity.demandplanscope", "=", planScopeFilter.getPkValue());
            qFilterPlanScope.or(new QFilter("entryentity.supplyplanscope", "=", planScopeFilter.getPkValue()));
        }
        DataSet calDataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_calcdetail", selectStr.toString(),
            new QFilter[] {qFilter,qFilterPlanScope}, null);
        // Every output row gets the material's base unit from the filter, not a unit from the
        // detail rows.
        Object unit = filterInfo.getDynamicObject("materialnumber").getDynamicObject("baseunit").getPkValue();
        return mergeRowData(calDataSet, unit);
    }

    /**
     * 合并行数据、排序、计算参与运算数量
     */
    private DataSet mergeRowData(DataSet dataSet, Object unit) {
        // Maps each merge key to its output row; each distinct demand or supply key gets exactly
        // one entry.
        Map<String, Map<String, Object>> dataMap = new HashMap<>();
        // Key dates are formatted to day precision, so rows on the same day with different times
        // share the date part of their keys.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long material = row.getLong("material");
                String requireEntity = row.getString("demandbillf7");
                String requireBillType = row.getString("demandbilltype");
                String requireDate = row.getDate("demanddate") != null ?
                    sdf.format(row.getDate("demanddate")) : "";
                String supplyEntity = row.getString("supplybillf7");
                String supplyBillType = row.getString("supplybilltype");
                String billentryid = row.getString("billentryid");
                String billid = row.getString("billid");
                String supplybillentryid = row.getString("supplybillentryid");
                String supplybillid = row.getString("supplybillid");
                String supplyDate = row.getDate("supplydate") != null ? sdf.format(row.getDate("supplydate")) : null;
                // 需求为库存数据
                boolean isRequireInv = isInvData(requireEntity);
                // For real-time inventory demand, the bill id and entry id are replaced by the
                // inventory dimensions joined as text without separators. Every detail row with
                // the same org, attribute, configured code, track number, aux property, project
                // and plan scope therefore lands under one key and is summed.
                if (isRequireInv) {
                    billid = row.get("requireorg") + "" +
                        row.get("materialattr")
                        + "" + row.get("configuredcode");
                    billentryid =
                        row.get("tracknumber") + "" + row.get("demandauxpty") + "" +
                            row.get("demandproject") + ""
                            + row.get("demandplanscope");
                }
                // 供给为库存数据
                boolean isSupplyInv = isInvData(supplyEntity);
                if (isSupplyInv) {
                    // 按(组织+物料属性+配置编码+跟踪号+辅助属性+项目+方案)组合
                    supplybillid = row.get("supplyorg") + "" + row.get("materialattr")
                        + "" + row.get("configuredcode");
                    supplybillentryid =
                        row.get("suptracknumber") + "" + row.get("supplyauxpty") + ""
                            + row.get("supplyproject") + "" + row.get("supplyplanscope");
                }
                // The bill type, day, bill id and entry id are passed to String.format to form the
                // merge keys; sides with equal keys become one output row in putMapData.
                String requireKey = String.format("", requireBillType, requireDate, billid, billentryid);
                String supplyKey = String.format("", supplyBillType, supplyDate, supplybillid,
                    supplybillentryid);
                // Null quantities count as zero, so the compareTo calls below never receive null.
                BigDecimal supplyQty =
                    row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
                BigDecimal requireQty =
                    row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");
                BigDecimal qty = BigDecimal.ZERO;
                // 需求数量大于0且不大于供给数量时取需求数量,否则取供给数量
                if (requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0) {
                    qty = requireQty;
                } else {
                    qty = supplyQty;
                }
                // 数量为0且有异常编号的数据不显示
                if (BigDecimal.ZERO.compareTo(qty) == 0 && row.get("exceptionnumber") != null
                    && !"".equals(row.getString("exceptionnumber").trim())) {
                    continue;
                }
                // Safety-stock temporary rows never appear on either side; a demand side is also
                // left out when its bill type equals the localized text tested by
                // isInvLevelEmptyRequire.
                if (!"tmp_safe_inv".equals(requireEntity)
                    && !isInvLevelEmptyRequire(requireBillType)) {
                    PutData putData = new PutData();
                    putData.key = requireKey;
                    // The raw date is stored, not the formatted key date, and putMapData drops any
                    // side whose date is null.
                    putData.date = row.getDate("demanddate");
                    putData.type = "";
                    putData.priority = row.getString("reqpriority");
                    putData.billType = requireBillType;
                    putData.billno = row.getString("billno");
                    putData.entryseq = row.getString("billentryseq");
                    putData.bomversion = row.get("bomversion");
                    putData.qty = requireQty;
                    putData.org = row.get("requireorg");
                    putData.unit = unit;
                    putData.material = material;
                    putData.attr = row.get("materialattr");
                    putData.planscope = row.get("demandplanscope");
                    putData.tracknumber = row.get("tracknumber");
                    putData.project = row.get("demandproject");
                    putData.configuredcode = row.get("configuredcode");
                    putData.auxpty = row.get("demandauxpty");
                    putData.billid = row.get("billid");
                    putData.billentity = requireEntity;
                    putMapData(putData, dataMap);
                }
                if (!"tmp_safe_inv".equals(supplyEntity)) {
                    PutData putData = new PutData();
                    putData.key = supplyKey;
                    putData.date = row.getDate("supplydate");
                    putData.type = "";
                    putData.priority = row.getString("suppriority");
                    putData.billType = supplyBillType;
                    putData.billno = row.getString("supplybillno");
                    putData.entryseq = row.getString("supplybillentryseq");
                    putData.bomversion = row.get("bomversion");
                    putData.qty = qty;
                    putData.org = row.get("supplyorg");
                    putData.unit = unit;
                    putData.material = material;
                    putData.attr = row.get("materialattr");
                    putData.planscope = row.get("supplyplanscope");
                    putData.tracknumber = row.get("suptracknumber");
                    putData.project = row.get("supplyproject");
                    putData.configuredcode = row.get("configuredcode");
                    putData.auxpty = row.get("supplyauxpty");
                    putData.billid = row.get("supplybillid");
                    putData.billentity = supplyEntity;
                    putMapData(putData, dataMap);
                }
            }
        } finally {
            // The source DataSet is closed in finally, so it is released even if reading a row
            // throws.
            dataSet.close();
        }
        List<Map<String, Object>> list = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            list.add(entry.getValue());
        }
        // 按时间排序
        list.sort((map1, map2) -> {
            Date date1 = (Date) map1.get("date");
            Date date2 = (Date) map2.get("date");
            String type1 = (String) map1.get("type");
            String type2 = (String) map2.get("type");
            if (date1.after(date2)) {
                return 1;
            } else if (date1.before(date2)) {
                return -1;
            } else {
                if (StringUtils.equals(type1, type2)) {
                    return 0;
                } else {
                    if (StringUtils.equals("", type1)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        });
        // 计算参与运算数量
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            if (i == 0) {
                map.put("useqty", map.get("qty"));
            } else {
                BigDecimal qty = ((BigDecimal)list.get(i - 1).get("useqty")).add((BigDecimal)map.get("qty"));
                map.put("useqty", qty);
            }
        }
        return getReturnData(list);
    }

    // 是否为实时库存数据
    private boolean isInvData(String billEntity) {
        // Calling equalsIgnoreCase on the constant makes a null entity return false instead of
        // throwing.
        return "im_inv_realbalance".equalsIgnoreCase(billEntity);
    }

    private boolean isInvLevelEmptyRequire(String dType) {
        // The bill type is compared with localized resource text; dType is dereferenced, so it
        // must not be null.
        return dType.equals(ResManager.loadKDString("", "DetailedListRptQuery_0",
            "", new Object[0]));
    }


    /**
     * Carries one side of a detail row into putMapData; its fields are copied into the output map
     * only when the key is new.
     */
    private static class PutData {
        public String key;
        public Date date;
        public String type;
        public String priority;
        public String billType;
        public String  billno;
        public String  entryseq;
        public Object  bomversion;
        public BigDecimal qty;
        public Object org;
        public Object unit;
        public Object material;
        public Object attr;
        public Object planscope;
        public Object tracknumber;
        public Object project;
        public Object configuredcode;
        public Object auxpty;
        public Object billid;
        public Object billentity;
    }

    private void putMapData(PutData putData,Map<String, Map<String, Object>> dataMap) {
        // A side without a date is dropped silently, which is what keeps null dates out of the
        // sort comparator.
        if (putData == null || putData.date == null) {
            return;
        }
        Map<String, Object> map = dataMap.get(putData.key);
        boolean isRequire = "".equals(putData.type);
        // 需求数量取负
        if (isRequire) {
            // When isRequire holds, the quantity is negated in place before it is stored or added,
            // so a demand of 4 becomes -4 and lowers the running useqty.
            putData.qty = BigDecimal.ZERO.subtract(putData.qty);
        }
        String source = putData.billno;
        // The source text falls back to the bill number alone when either the bill number or the
        // entry sequence is blank.
        if (StringUtils.isNotBlank(putData.entryseq) && StringUtils.isNotBlank(putData.billno)) {
            source = String.format("", putData.billno, putData.entryseq);
        }
        // The first entry for a key fixes every descriptive field; later entries with the same key
        // only add their quantity, so -4 followed by -6 gives -10.
        if (map == null) {
            map = new HashMap<>(13);
            map.put("date", putData.date);
            map.put("type", putData.type);
            map.put("priority", putData.priority);
            map.put("billtype", putData.billType);
            map.put("billno", putData.billno);
            map.put("entryseq", putData.entryseq);
            map.put("bomversion", putData.bomversion);
            map.put("qty", putData.qty);
            map.put("useqty", BigDecimal.ZERO);
            map.put("org", putData.org);
            map.put("unit", putData.unit);
            map.put("material", putData.material);
            map.put("source", source);
            // 物料属性
            map.put("materialattribute", putData.attr);
            map.put("planscope", putData.planscope);
            map.put("configuredcode", putData.configuredcode);
            map.put("tracknumber", putData.tracknumber);
            map.put("project", putData.project);
            map.put("auxpty", putData.auxpty);
            map.put("billid", putData.billid);
            map.put("billentity", putData.billentity);
            dataMap.put(putData.key, map);
        } else {
            // 数量相加
            map.put("qty", putData.qty.add((BigDecimal)map.get("qty")));
        }
    }

    /**
     * Declares 21 nullable columns, then fills each row by looking up the map under the column
     * name, so the column order here sets the value order, and a column without a map key gets
     * null. Row order follows the sorted list.
     */
    private DataSet getReturnData(List<Map<String, Object>> list) {
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("date", DateType.DateType, true));
        fields.add(new Field("type", DateType.StringType, true));
        fields.add(new Field("priority", DateType.StringType, true));
        fields.add(new Field("billtype", DateType.StringType, true));
        fields.add(new Field("billno", DateType.StringType, true));
        fields.add(new Field("entryseq", DateType.StringType, true));
        fields.add(new Field("bomversion", DateType.StringType, true));
        fields.add(new Field("unit", DateType.StringType, true));
        fields.add(new Field("qty", DateType.BigDecimalType, true));
        fields.add(new Field("useqty", DateType.BigDecimalType, true));
        fields.add(new Field("org", DateType.StringType, true));
        fields.add(new Field("material", DateType.LongType, true));
        fields.add(new Field("source", DateType.StringType, true));
        // 物料属性
        fields.add(new Field("materialattribute", DateType.StringType, true));
        fields.add(new Field("planscope", DateType.LongType, true));
        fields.add(new Field("configuredcode", DateType.LongType, true));
        fields.add(new Field("tracknumber", DateType.LongType, true));
        fields.add(new Field("project", DateType.LongType, true));
        fields.add(new Field("auxpty", DateType.LongType, true));
        fields.add(new Field("billid", DateType.StringType,true));
        fields.add(new Field("billentity", DateType.StringType,true));
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        // A new Algo under the same key builds the output in memory, independent of the already
        // closed source DataSet.
        Algo algo = Algo.create(algoKey);
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String, Object> rowData : list) {
            Object[] values = new Object[fields.size()];
            Field[] field = metas.getFields();
            for (int i = 0; i < field.length; i++) {
                values[i] = rowData.get(field[i].getName());
            }
            builder.append(values);
        }
        return builder.build();
    }
}
