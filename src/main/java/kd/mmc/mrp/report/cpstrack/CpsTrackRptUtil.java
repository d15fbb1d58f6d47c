/*
 * Shared helpers for the kit-tracking report tabs. Report columns carry a bill prefix such as
 * pom_, which getPath strips before locating the field on the bill header or one of its entries.
 * This lets report filters be rewritten onto bill properties (getBillFilters via copy and
 * setProperty), or kept aside as dataset where clauses for computed columns. Other helpers find
 * planned orders for sales order entries, attach maintained priorities with a default of 100,
 * truncate dates to the day, and apply header filters and sort to the final dataset.
 */
package kd.mmc.mrp.report.cpstrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 齐套跟踪报表工具
 */
public class CpsTrackRptUtil {

    /**
     * 页签对应的列表：需求、生产、委外页签的列表，其他为空
     */
    public static String getReportListAp(String tabKey) {
        // Comparing from the literal side lets a null tab key fall through to null without an
        // exception.
        if ("smtabpageap".equals(tabKey)) {
            return "reportlistap";
        } else if ("pomtabpageap".equals(tabKey)) {
            return "pomreportlistap";
        } else if ("omtabpageap".equals(tabKey)) {
            return "omreportlistap";
        }
        return null;
    }

    /**
     * 把报表列上的过滤条件改为单据上的属性：去掉列前缀，分录字段加分录标识，如 pm_qty 改为 billentry.qty，
     * pm_org.name 改为 org.name；单据上没有的列不改
     */
    public static void setProperty(QFilter qFilter, MainEntityType entityType, String prefix) {
        String path = getPath(qFilter.getProperty(), entityType, prefix);
        // A null path means the column is not on the bill, so the filter keeps the report column
        // name.
        if (path != null) {
            qFilter.__setProperty(path);
        }
    }

    /**
     * 单据上没有的列（报表计算出的列）的过滤条件，改在结果数据集上过滤：把条件加入 whereFilters
     */
    public static void setWhereFilter(QFilter qFilter, String prefix, List<String> whereFilters,
            MainEntityType entityType) {
        // Only prefixed columns that getPath cannot place on the bill are deferred. The condition
        // is rebuilt from property, operator and value only, so nested conditions of the original
        // are not carried over.
        if (qFilter.getProperty().startsWith(prefix) && getPath(qFilter.getProperty(), entityType, prefix) == null) {
            whereFilters.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()).toString());
        }
    }

    private static String getPath(String property, MainEntityType entityType, String prefix) {
        if (!property.startsWith(prefix)) {
            return null;
        }
        // For example, pom_org.name with prefix pom_ gives org.name, and the field looked up is
        // org.
        String path = property.substring(prefix.length());
        String field = path.split("\\.")[0];
        // Header fields are checked first, so a name that exists on both the header and an entry
        // resolves to the header.
        if (entityType.getFields().containsKey(field)) {
            return path;
        }
        // Entries are searched in map order; the first entry holding the field gives the path,
        // e.g. qty on entry billentry gives billentry.qty.
        for (EntityType entry : entityType.getEntries().values()) {
            if (entry.getFields().containsKey(field)) {
                return entry.getName() + "." + path;
            }
        }
        return null;
    }

    /**
     * 本单据前缀的报表列过滤条件，改为单据属性的副本（含嵌套条件），原条件不变
     */
    public static List<QFilter> getBillFilters(List<QFilter> filters, MainEntityType entityType, String prefix) {
        List<QFilter> billFilters = new ArrayList<>();
        for (QFilter filter : filters) {
            // Only top-level filters whose own property has the prefix are taken; a filter with
            // another prefix is dropped together with all its nests.
            if (filter.getProperty().startsWith(prefix)) {
                billFilters.add(copy(filter, entityType, prefix));
            }
        }
        return billFilters;
    }

    private static QFilter copy(QFilter filter, MainEntityType entityType, String prefix) {
        // A fresh filter is built so the report's original filter objects keep their report column
        // names.
        QFilter copy = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
        setProperty(copy, entityType, prefix);
        // Nests are copied recursively and rejoined with their original operator; any operator
        // other than OR is treated as AND.
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter nested = copy(nest.getFilter(), entityType, prefix);
            if ("OR".equalsIgnoreCase(nest.getOp())) {
                copy.or(nested);
            } else {
                copy.and(nested);
            }
        }
        return copy;
    }

    /**
     * 需求为所选销售订单分录的计划订单
     */
    public static List<Object> getPlanOrderIds(List<Long> salOrderEntryIds) {
        List<Object> ids = new ArrayList<>();
        List<String> entryIds = salOrderEntryIds.stream().map(String::valueOf).collect(Collectors.toList());
        // Only planned orders whose demand bill is a sales order are taken, so a matching entry id
        // from another bill type is excluded.
        for (DynamicObject planOrder : QueryServiceHelper.query("mrp_planorder", "id", new QFilter[] {
                new QFilter("demandbillentity", "=", "sm_salorder"), new QFilter("demandbillentryid", "in", entryIds)})) {
            ids.add(planOrder.getPkValue());
        }
        return ids;
    }

    /**
     * 加上单据分录的齐套优先级：没有维护的为 100
     */
    public static DataSet withPriority(DataSet data, String idField, String entryIdField, String billEntity,
            String priorityField) {
        // Loads every priority row for the bill entity; matching needs both the order id and the
        // entry id.
        DataSet priorities = QueryServiceHelper.queryDataSet(CpsTrackRptUtil.class.getName(), "mrp_cps_priority",
                "orderid,orderentryid,priority", new QFilter[] {new QFilter("billentity", "=", billEntity)}, null);
        // The left join keeps rows without a maintained priority, and the case expression gives
        // them 100. The raw priority column is then removed, so only priorityField remains, e.g.
        // pom_priority.
        return data.join(priorities, JoinType.LEFT).on(idField, "orderid").on(entryIdField, "orderentryid")
                .select(data.getRowMeta().getFieldNames(), new String[] {"priority"}).finish()
                .addField("case when priority is null then 100 else priority end", priorityField).removeFields("priority");
    }

    /**
     * 按天比较的日期：去掉时分秒；空值返回空
     */
    public static Date getCompDate(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone calendar, so e.g. 14:35:12.500 becomes 00:00:00.000 of the
        // same local day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 按列表的表头过滤和排序处理结果：只取本列表的列上的条件
     */
    public static DataSet sortAndFilter(ReportQueryParam param, DataSet data, String formId, String entityNumber) {
        List<String> fields = Arrays.asList(data.getRowMeta().getFieldNames());
        // Only header filters on columns present in the data are applied, so filters aimed at
        // another tab's columns are ignored rather than failing.
        for (QFilter filter : param.getFilter().getHeadFilters()) {
            if (fields.contains(filter.getProperty())) {
                data = data.filter(filter.toString());
            }
        }
        String sortInfo = param.getSortInfo();
        // The first word of sortInfo must be a column of the data, e.g. "pom_billno desc" sorts
        // only if pom_billno exists; the full string, including direction, is passed to orderBy.
        if (sortInfo != null && fields.contains(sortInfo.trim().split("\\s+")[0])) {
            data = data.orderBy(new String[] {sortInfo});
        }
        return data;
    }
}
