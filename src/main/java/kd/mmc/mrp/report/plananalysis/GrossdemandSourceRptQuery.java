/*
 * Queries gross demand source records that match the report's conditions. getQueryCache reads the
 * filter into a map from condition key to value, and query maps each key through PROPERTIES to a
 * field of the source entity. The calculation log is compared with "=" and every other condition
 * with "in". Because getQueryCache is public and static, the same conditions can be rebuilt from a
 * filter without an instance. Conditions left unset add no filter, so an empty filter queries
 * every record, with no ordering.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 毛需求来源报表的数据查询插件：按计划运算号、物料、父项物料、产品型号和需求类型查询毛需求来源
 */
public class GrossdemandSourceRptQuery extends AbstractReportListDataPlugin {

    /** 查询条件与毛需求来源字段的对应 */
    private static final Map<String, String> PROPERTIES = new LinkedHashMap<>();

    static {
        PROPERTIES.put("caculatelogs", "caculatelog");
        PROPERTIES.put("materialcodes", "materialcode.id");
        PROPERTIES.put("materialparentcodes", "materialparentcode.id");
        PROPERTIES.put("productmodels", "productmodel.id");
        PROPERTIES.put("requirementtypes", "requirementtype");
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        List<QFilter> filters = new ArrayList<>();
        // For example, materialcodes holding ids 1 and 2 becomes the filter materialcode.id in [1,
        // 2]; filters are combined with AND, so the HashMap's order does not matter.
        getQueryCache(queryParam.getFilter()).forEach((key, value) -> filters.add(
                new QFilter(PROPERTIES.get(key), "caculatelogs".equals(key) ? "=" : "in", value)));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_gdd_source_base",
                "caculatelog,materialcode,auxproperty,configuredcode,materialparentcode,pauxproperty,pconfiguredcode,"
                        + "requirementtype,qty,productmodel,pbom,materialgroup",
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * 本次查询条件：计划运算号、物料、父项物料、产品型号的内码及需求类型，未设置的条件不列出；导出按此条件重新取数
     */
    public static Map<String, Object> getQueryCache(FilterInfo filter) {
        Map<String, Object> query = new HashMap<>();
        // A missing calculation number adds no condition rather than failing.
        DynamicObject caculatelog = filter.getDynamicObject("caculatelogs");
        if (caculatelog != null) {
            query.put("caculatelogs", caculatelog.getPkValue());
        }
        for (String key : new String[] {"materialcodes", "materialparentcodes", "productmodels"}) {
            DynamicObjectCollection values = filter.getDynamicObjectCollection(key);
            // A null or empty selection is skipped, so "in" is never given an empty list.
            if (values != null && !values.isEmpty()) {
                query.put(key, values.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
            }
        }
        // A blank demand type is skipped; any other value is passed as the single string.
        if (StringUtils.isNotBlank(filter.getString("requirementtypes"))) {
            query.put("requirementtypes", filter.getString("requirementtypes"));
        }
        return query;
    }
}
