/*
 * Lists supply entries from plan-run calculation details that carry the "建议取消" adjustment
 * suggestion, narrowed by the report filter panel. `query` builds the filters with
 * `wrapperQFilters`, reads the fields named in `getSelectFields` from `mrp_calcdetail`, adds empty
 * `product_planner` and `restructuringqty` columns, and derives `realcancelqty`. `fillTotalSupply`
 * then reads the whole result into memory and drops rows without a supply bill id. It replaces
 * each row's `total_supply` with the sum of `adjustqty` over all rows sharing the same supply bill
 * and entry, then rebuilds a data set with the same row layout.
 */
package kd.mmc.mrp.report.plananalysis;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class SluggishSupplyRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Entity queried for the calculation detail rows.
     */
    private static final String BILL_DETIAL = "mrp_calcdetail";
    /**
     * Keys of the report filter panel fields read by `wrapperQFilters`.
     */
    private static final String FILTER_OPERATION          = "filter_operation";
    private static final String FILTER_MATERIAL           = "filter_material";
    private static final String FILTER_PRODUCT_PLANNER    = "filter_product_planner";
    private static final String FILTER_PURCHASING_PLANNER = "filter_purchasing_planner";
    private static final String FILTER_PRODUCT_LINE       = "filter_product_line";
    private static final String FILTER_SUPPLY_TYPE        = "filter_supply_type";
    private static final String FILTER_SUPPLY_DETAILS     = "filter_supply_details";
    private static final String FILTER_SUPPLY_PLANSCOPE   = "filter_supplyplanscope";
    private static final String FILTER_SUPPLY_ORG         = "filter_supplyorg";

    /**
     * Simple class name, used as the key for both the ORM query and the `Algo` data set builder.
     */
    private final String algoKey = this.getClass().getSimpleName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) {

        String selectFields = getSelectFields();
        List<QFilter> filters = wrapperQFilters(reportQueryParam.getFilter());

        DataSet dataSet = ORM.create().queryDataSet(algoKey, BILL_DETIAL, selectFields, filters.toArray(new QFilter[0]));

        // 增加生产计划员、重组数量空字段，并计算实际取消数量
        DataSet addDataSet = dataSet.addNullField(new String[]{"product_planner", "restructuringqty"})
                .addField("adjustqty + restructuringqty", "realcancelqty");

        // `realcancelqty` is defined from `adjustqty` plus the null `restructuringqty`, so
        // whatever the expression engine yields for a null operand is what this column shows.
        return fillTotalSupply(addDataSet, filters);
    }

    /**
     * Treats a blank string and the text "0" as no id. A row whose supply bill id is "0" is
     * therefore dropped like one with no id at all.
     */
    private boolean isEmptyId(String id) {
        return StringUtils.isBlank(id) || "0".equals(id);
    }

    /**
     * Works in two passes. The first copies each kept row into a map and accumulates quantities
     * per key. The second writes each key's total into its rows and appends them to a new data
     * set. The totals are complete only after the first pass has seen every row, which is why the
     * rows are buffered.
     */
    private DataSet fillTotalSupply(DataSet dataSet, List<QFilter> filters) {

        List<Map<String, Object>> datas = new ArrayList<>();

        RowMeta rowMeta = dataSet.getRowMeta();

        StringBuilder sb = new StringBuilder();
        // 汇总供应数量
        Map<String, BigDecimal> summaryQtyMap = Maps.newHashMapWithExpectedSize(16);

        try {
            for (Row row : dataSet) {
                // 一条数据
                Map<String, Object> data = rowMeta.toMap(row);
                String supBillId = (String) data.get("sup_bill_id");
                String supBillEntryId = (String)data.get("sup_bill_entryId");
                BigDecimal supplyQty = (BigDecimal) data.getOrDefault("total_supply", BigDecimal.ZERO);

                // 供应单据ID为空，则不显示
                if (isEmptyId(supBillId)) {
                    continue;
                }
                // 添加到datas中
                datas.add(data);

                // The key joins bill id and entry id with an underscore. For bill "1001" and entry
                // "2" the key is "1001_2", so two rows there with `total_supply` 5 and 3 both end
                // up showing 8.
                sb.append(supBillId).append('_').append(supBillEntryId);
                String key = sb.toString();

                // 汇总供应量数量
                BigDecimal summary = summaryQtyMap.computeIfAbsent(key, k -> BigDecimal.ZERO);
                summaryQtyMap.put(key, summary.add(supplyQty));
                // The shared builder is cleared after each key so that the next key is not
                // appended onto this one.
                sb.setLength(0);
            }
        } finally {
            // The source data set is consumed once and closed even if reading fails. Rows already
            // copied into `datas` stay usable afterwards.
            dataSet.close();
        }

        // 构建结果集
        Algo algo = Algo.create(algoKey);
        // The builder reuses the source row layout, so the new data set keeps every column, the
        // added ones included, in the same order.
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        String[] fieldNames = rowMeta.getFieldNames();

        for (Map<String, Object> data : datas) {
            // The key is rebuilt the same way as in the first pass, so each row finds its own
            // group's sum.
            sb.append(data.get("sup_bill_id")).append('_').append(data.get("sup_bill_entryId"));
            data.put("total_supply", summaryQtyMap.getOrDefault(sb.toString(), BigDecimal.ZERO));
            sb.setLength(0);

            // Values are taken from the map by field name in row layout order, matching the
            // positions the builder expects.
            Object[] value = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                value[i] = data.get(fieldNames[i]);
            }
            builder.append(value);
        }

        return builder.build();
    }

    /**
     * `entryentity.adjustqty` is read twice. `total_supply` is later overwritten with the group
     * sum, while `adjustqty` keeps each row's own value. `product_line` is taken from the offering
     * code group three parent levels up.
     */
    private String getSelectFields() {
        // @formatter:off
        return  "caculatelog       operation,"
                +"entryentity.material material,"
                + "entryentity.material.baseunit baseunit,"              //基本单位  baseunit
                + "entryentity.supplyauxpty supplyauxpty,"               //辅助属性  supplyauxpty
                + "entryentity.material.offeringcode.group.parent.parent.parent product_line,"  // 产品线  product_line
                + "entryentity.requireoperator purchasing_planner,"  //采购计划员  purchasing_planner
                + "entryentity.supplybilltype supply_type,"  //供应类型  supplybilltype
                + "entryentity.supplybillno supply_billno,"   //供应单据号  supplybillno
                + "entryentity.adjustqty total_supply, "  //总供应调整量  adjustqty
                + "entryentity.adjustqty adjustqty, "  //调整量  adjustqty
                + "entryentity.supplyorg supplyorg, "  //供应组织  supplyorg
                + "entryentity.supplybillid sup_bill_id, "  //供应单据ID  supplybillid
                + "entryentity.supplybillentryid sup_bill_entryId, "  //供应单据分录ID  supplybillentryid
                + "entryentity.supplyplanscope supplyplanscope,"         //供应计划范围  supplyplanscope
                + "entryentity.configuredcode configuredcode,"           //配置号  configuredcode
                + "entryentity.suptracknumber tracknumber,"              //跟踪号  tracknumber
                + "entryentity.supplyproject project,"                   //项目  supplyproject
                + "entryentity.supplydetail supply_details";              //供应详情    supplydetail
        // @formatter:on
    }

    /**
     * 整理查询条件
     *
     * @param filterInfo 前台界面的过滤条件
     * @return 最终用于查询的过滤条件
     */
    private List<QFilter> wrapperQFilters(FilterInfo filterInfo) {

        // Every filter added here must hold, so each condition narrows the result further.
        List<QFilter> filters = new ArrayList<>();

        DynamicObject calLog = filterInfo.getDynamicObject(FILTER_OPERATION);
        if (calLog == null) {
            // 1 != 1 matches nothing when no plan run is chosen.
            filters.add(new QFilter("1", QCP.not_equals, 1));
            return filters;
        }

        // 计划运算号
        filters.add(new QFilter("caculatelog", QCP.equals, calLog.getString("number")));

        // 建议取消
        filters.add(new QFilter("entryentity.adjustsuggest", QCP.equals, "建议取消"));

        // 物料
        DynamicObject material = filterInfo.getDynamicObject(FILTER_MATERIAL);
        if (material != null) {
            filters.add(new QFilter("entryentity.material", QCP.equals, material.getPkValue()));
        }

        // 采购计划员
        DynamicObject purchasingPlanner = filterInfo.getDynamicObject(FILTER_PURCHASING_PLANNER);
        if (purchasingPlanner != null) {
            filters.add(new QFilter("entryentity.requireoperator", QCP.equals, purchasingPlanner.getPkValue()));
        }

        // 产品线
        DynamicObject productLine = filterInfo.getDynamicObject(FILTER_PRODUCT_LINE);
        if (productLine != null) {
            filters.add(new QFilter("entryentity.material.offeringcode.group.parent.parent.parent", QCP.equals, productLine.getPkValue()));
        }

        // 供应类型
        String supplyType = filterInfo.getString(FILTER_SUPPLY_TYPE);
        if (StringUtils.isNotBlank(supplyType)) {
            // Supply type and supply details use a like match rather than equality, unlike the
            // key-based conditions.
            filters.add(QFilter.like("entryentity.supplybilltype", supplyType));
        }

        // 供应详情
        String supplyDetails = filterInfo.getString(FILTER_SUPPLY_DETAILS);
        if (StringUtils.isNotBlank(supplyDetails)) {
            filters.add(QFilter.like("entryentity.supplydetail", supplyDetails));
        }

        // 供应计划范围
        DynamicObject planscope = filterInfo.getDynamicObject(FILTER_SUPPLY_PLANSCOPE);
        if (planscope != null) {
            filters.add(new QFilter("entryentity.supplyplanscope", QCP.equals, planscope.getPkValue()));
        }

        // 供应组织
        DynamicObject supplyorg = filterInfo.getDynamicObject(FILTER_SUPPLY_ORG);
        if (supplyorg != null) {
            filters.add(new QFilter("entryentity.supplyorg", QCP.equals, supplyorg.getPkValue()));
        }

        // When a run is chosen, the list always holds at least the run-number and suggestion
        // conditions, plus one for each filled panel field.
        return filters;
    }

}
