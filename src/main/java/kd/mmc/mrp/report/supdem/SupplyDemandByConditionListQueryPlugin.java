/*
 * Builds the rows of a real-time supply and demand report for one material. It reads the query
 * filter for org, plan scope, materials, range, inner cooperation type and manufacturing strategy,
 * and it loads the org's supply-demand range with its MRP plan and business plan. From there it
 * either runs a real-time MRP calculation or rebuilds the rows from a saved calculation log. The
 * raw result gets name or number lookup columns for header filtering and is cached; the cache id
 * goes into the custom params and into a distributed cache keyed by page id, so later non-refresh
 * queries reuse it. Every query then applies the header filters, sorts the rows, computes a
 * running balance per track number and project, and groups runs of same-date demand rows under
 * synthetic summary rows. The column indexes and counters that doFilter sets are shared instance
 * state that copyRow and createSumRow read, so those helpers only work after doFilter has set
 * them.
 */
package kd.mmc.mrp.report.supdem;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver4RealTimeRpt;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.report.util.FilterDUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Report data plugin: query produces the dataset, and getColumns adjusts captions and visibility
 * according to the same custom params.
 */
public class SupplyDemandByConditionListQueryPlugin extends AbstractReportListDataPlugin {
    
    /**
     * Each new instance fills its own DB-to-memory field maps. The report field
     * names on the left must match the columns selected from the calculation detail entry.
     */
    public SupplyDemandByConditionListQueryPlugin() {
        // The map already exists here because field initializers run before the constructor body.
        // Keys are column aliases of the calculation detail entry and values are in-memory table
        // column names; fill skips any key the detail row lacks. Both wastagerateformula and
        // dynamicscrapformula target the same memory column, so when a row has both, the one
        // HashMap iteration visits last wins.
        requireDB2Memory.clear();
        requireDB2Memory.put("material", RequireField.MATERIAL.getName());
        // Uses the enum constant's name() rather than getName(), as the three adjust fields of the
        // supply map also do.
        requireDB2Memory.put("demandbilltype", CommonField.__MODEL_NUMBER__.name());
        requireDB2Memory.put("demandbillf7", RequireField.BILL_ENTITY.getName());
        requireDB2Memory.put("bomversion", RequireField.__BOM_VERSION__.getName());
        requireDB2Memory.put("demandqty", RequireField.QTY.getName());
        requireDB2Memory.put("billid", RequireField.BILLID.getName());
        requireDB2Memory.put("billno", RequireField.BILLNUMBER.getName());
        requireDB2Memory.put("demanddate", RequireField.DATE.getName());
        requireDB2Memory.put("billentryid", RequireField.BILLENTRYID.getName());
        requireDB2Memory.put("billentryseq", RequireField.BILLENTRYSEQ.getName());
        requireDB2Memory.put("srcdemandqty", RequireField.__MERGE_REQQTY_.getName());
        requireDB2Memory.put("requireorg", RequireField.PRODUCTIONORGUNIT.getName());
        requireDB2Memory.put("reqpriority", RequireField.__PRIORITY_LEVEL__.getName());
        requireDB2Memory.put("materialattr", RequireField.MATERIALATTR.getName());
        requireDB2Memory.put("orderdate", RequireField.__ORDER_DATE__.getName());
        requireDB2Memory.put("leadtime", RequireField.__LEADTIME__.getName());
        requireDB2Memory.put("entryqtytype", RequireField.__CHILDAMTTYPE__.getName());
        requireDB2Memory.put("entryqtynumerator", RequireField.__CHILDNUMERATOR__.getName());
        requireDB2Memory.put("entryqtydenominator", RequireField.__CHILDDENOMINATOR__.getName());
        requireDB2Memory.put("wastagerateformula", RequireField.__DYNAMICSCRAPFORMULA__.getName());
        requireDB2Memory.put("exception", RequireField.EXCEPTIONMESSAGE.getName());
        requireDB2Memory.put("exceptionnumber", RequireField.EXCEPTIONNUMBER.getName());
        requireDB2Memory.put("reqsourcebillno", RequireField.__REQUIRE_SOURCE__.getName());
        requireDB2Memory.put("parentbomid", RequireField.__PARENT_BOMID__.getName());
        requireDB2Memory.put("bomid", RequireField.__BOMID__.getName());
        requireDB2Memory.put("yieldratio", RequireField.YIELD.getName());
        requireDB2Memory.put("scrapratio", RequireField.__SCRAPRATIO__.getName());
        requireDB2Memory.put("dynamicscrapratio", RequireField.__DYNAMICSCRAPRATIO__.getName());
        requireDB2Memory.put("fixscrap", RequireField.__FIXSCRAP__.getName());
        requireDB2Memory.put("dynamicscrapformula", RequireField.__DYNAMICSCRAPFORMULA__.getName());
        requireDB2Memory.put("origindemanddate", RequireField.__ORIGIN_DEMAND_DATE__.getName());
        requireDB2Memory.put("requireoperator", RequireField.REQUIREOPERAOTR.getName());
        requireDB2Memory.put("demandsourcetype", RequireField.REQUIRETYPE.getName());
        requireDB2Memory.put("configuredcode", RequireField.CONFIGUREDCODE.getName());
        requireDB2Memory.put("tracknumber", RequireField.TRACKNUMBER.getName());
        requireDB2Memory.put("demandstorage", RequireField.OWNER.getName());
        requireDB2Memory.put("demandauxpty", RequireField.MATERIALFLEXPROPS.getName());
        requireDB2Memory.put("reqflexmetricid", RequireField.FLEXMETRICID.getName());
        requireDB2Memory.put("reqflexmetricval", RequireField.FLEXMETRICVALUE.getName());
        requireDB2Memory.put("demandproject", RequireField.PROJECTNUMBER.getName());
        requireDB2Memory.put("demandsupplier", RequireField.SUPPLIER.getName());
        requireDB2Memory.put("demandplanscope", RequireField.PLANSCOPE.getName());
        requireDB2Memory.put("demandwarehouse", RequireField.WAREHOUSE.getName());
        requireDB2Memory.put("resourcetype", RequireField.RESOURCETYPE.getName());
        requireDB2Memory.put("coptype", RequireField.INTER_ASSIST_TYPE.getName());
        requireDB2Memory.put("manustrategy", RequireField.PLAN_STRATEGY.getName());
        requireDB2Memory.put("onworkqty4req", RequireField.ONWORKQTY.getName());
        requireDB2Memory.put("receiveqty4req", RequireField.PICKEDQTY.getName());
        // Supply-side counterpart, read by toSupply through the same fill routine.
        supplyDB2Memory.clear();
        supplyDB2Memory.put("supplybilltype", CommonField.__MODEL_NUMBER__.name());
        supplyDB2Memory.put("supplybillf7", SupplyField.BILL_ENTITY.getName());
        supplyDB2Memory.put("supmaterial", SupplyField.MATERIAL.getName());
        supplyDB2Memory.put("suppriority", SupplyField.__PRIORITY_LEVEL__.getName());
        supplyDB2Memory.put("supplyqty", SupplyField.QTY.getName());
        supplyDB2Memory.put("originsupplyqty", SupplyField.ORIGINQTY.getName());
        supplyDB2Memory.put("supplybillid", SupplyField.BILLID.getName());
        supplyDB2Memory.put("supplybillno", SupplyField.BILLNUMBER.getName());
        supplyDB2Memory.put("supplydate", SupplyField.DATE.getName());
        supplyDB2Memory.put("supplybillentryid", SupplyField.BILLENTRYID.getName());
        supplyDB2Memory.put("adjustdate", SupplyField.__ADJUST_PLAN_DATE__.name());
        supplyDB2Memory.put("adjustsuggest", SupplyField.__ADJUST_FLAG__.name());
        supplyDB2Memory.put("adjustqty", SupplyField.__ADJUST_QTY__.name());
        supplyDB2Memory.put("supplybillentryseq", SupplyField.BILLENTRYSEQ.getName());
        supplyDB2Memory.put("sexpmsg", SupplyField.__EXCEPTIONMESSAGE__.getName());
        supplyDB2Memory.put("sexpnumber", SupplyField.__EXCEPTIONNUMBER__.getName());
        supplyDB2Memory.put("warehouse", SupplyField.WAREHOUSE.getName());
        supplyDB2Memory.put("location", SupplyField.STOCKLOT.getName());
        supplyDB2Memory.put("invpriority", SupplyField.__SUPPLY_PRIORITY__.getName());
        supplyDB2Memory.put("supplyorg", SupplyField.SUPPLYORGUNIT.getName());
        supplyDB2Memory.put("supplyoperator", SupplyField.SUPPLYOPERATOR.getName());
        supplyDB2Memory.put("supplantag", SupplyField.SUPPLANTAG.getName());
        supplyDB2Memory.put("suptracknumber", SupplyField.TRACKNUMBER.getName());
        supplyDB2Memory.put("supplystorage", SupplyField.OWNER.getName());
        supplyDB2Memory.put("supplyauxpty", SupplyField.MATERIALFLEXPROPS.getName());
        supplyDB2Memory.put("copsupply", SupplyField.COPSUPPLY.getName());
        supplyDB2Memory.put("supflexmetricid", SupplyField.FLEXMETRICID.getName());
        supplyDB2Memory.put("supflexmetricval", SupplyField.FLEXMETRICVALUE.getName());
        supplyDB2Memory.put("supplyproject", SupplyField.PROJECTNUMBER.getName());
        supplyDB2Memory.put("supplysupplier", SupplyField.SUPPLIER.getName());
        supplyDB2Memory.put("supplyplanscope", SupplyField.PLANSCOPE.getName());
        supplyDB2Memory.put("onworkqty4sup", SupplyField.ONWORKQTY.getName());
        supplyDB2Memory.put("receiveqty4sup", SupplyField.PICKEDQTY.getName());
    }
    /**
     * Keys of the report filter fields read by query.
     */
    private static Log logger = LogFactory.getLog(SupplyDemandByConditionListQueryPlugin.class);
    private static final String MT = "keymaterial";
    private static final String RANGE = "range";
    private static final String FILTER_PLANSCOPE = "filter_planscope";
    private static final String FILTER_ORG = "filter_org";
    private static final String TB_RANGE = "mrp_supdem_rangenew";
    
    /**
     * Runs the calculation or restores it on the first query or on refresh; otherwise it reuses
     * the cached raw dataset. In both cases it then applies header filters, then doFilter, then
     * adds the iscolor flag.
     */
    public DataSet query(ReportQueryParam queryParam, Object object) throws Throwable {
        // Stays 0 when no plan scope is chosen; this 0 is passed on to the calculation and to the
        // resolver.
        Long planScopeId = 0L;
        FilterInfo filter = queryParam.getFilter();
        DynamicObject planscope = filter.getDynamicObject(FILTER_PLANSCOPE);
        if (planscope != null) {
            planScopeId = planscope.getLong("id");
        }
        DynamicObject org = filter.getDynamicObject(FILTER_ORG);
        // The org filter is required, because it is dereferenced without a null check.
        Long orgId = org.getLong("id");
        FilterItemInfo mtItem = filter.getFilterItem(MT);
        // The material filter value is a list of material objects; only their master ids are kept.
        // For example, a material whose masterid is 0 and whose id is 123 is logged as a warning
        // and contributes 123.
        List<DynamicObject> materials = (List<DynamicObject>)mtItem.getValue();
        Set<Long> masterIdSet = new HashSet<>(materials.size());
        for (DynamicObject material : materials) {
            Long masterId = material.getLong("masterid");
            if (masterId == null || masterId.longValue() == 0L) {
                logger.warn(String.format("mrprunner-realtimerpt-no-masterid orgId:%s, planScopeId: %s, masterId: 0", new Object[] { orgId, planScopeId }));
                masterId = Long.valueOf(material.getLong("id"));
            } 
            masterIdSet.add(masterId);
        } 
        FilterItemInfo rangeItem = filter.getFilterItem("range");
        String range = rangeItem.getString();
        // Range codes: "1" shows demand and supply, "2" demand only, "3" supply only. Any other
        // value leaves both flags false.
        boolean showDem = ("1".equals(range) || "2".equals(range));
        boolean showSup = ("1".equals(range) || "3".equals(range));
        DynamicObject ctrlType = filter.getDynamicObject("innercoptype");
        // Without an inner cooperation type filter the type defaults to "B", which getColumns also
        // uses to relabel the useorg column.
        String innercoptype = (ctrlType == null) ? "B" : ctrlType.getString("type");
        DynamicObject manustrategy = filter.getDynamicObject("manustrategy");
        // Reloaded with traceway and invisolation so that manustrategyResolve can read the
        // traceway collection.
        if (manustrategy != null)
            manustrategy = BusinessDataServiceHelper.loadSingleFromCache("bd_manustrategy", "id,traceway,invisolation", new QFilter[] { new QFilter("id", "=", Long.valueOf(manustrategy.getLong("id"))) }); 
        // The org's MRP application parameter supplies supdem_range_id, and the range record in
        // turn supplies the MRP plan and business plan that drive the calculation.
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", orgId);
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Long supdemRangeId = (Long)mrpParam.get("supdem_range_id");
        DynamicObject supdemRange = BusinessDataServiceHelper.loadSingleFromCache("mrp_supdem_rangenew", "id, demandentry.demandconfig,supplyentry.supplyconfig,matchrule,mrpplan,bizplan", new QFilter[] { new QFilter("id", "=", supdemRangeId) });
        DynamicObject mrpPlan = BusinessDataServiceHelper.loadSingleFromCache(supdemRange.getDynamicObject("mrpplan").get("id"), "mrp_planprogram");
        DynamicObject bizPlan = BusinessDataServiceHelper.loadSingleFromCache(supdemRange.getDynamicObject("bizplan").get("id"), "mrp_businessplan");
        // The custom param map must exist because execute writes the cache id into it and later
        // queries read it back.
        Map<String, Object> cParams = queryParam.getCustomParam();
        if (cParams == null) {
            cParams = new HashMap<>();
            queryParam.setCustomParam(cParams);
        } 
        Boolean isStatic = (Boolean)cParams.get("isStatic");
        // Names and types pair by position (32 each), so a new column needs both arrays changed
        // together. This meta is the row layout given to the calculation through a local param
        // and, in static mode, its field count is the row width passed to the resolver.
        RowMeta meta = new RowMeta(new String[] { "org", "material", "unit", "billdate", "qty", "billid", "billnumber", "billentryseq", "configuredcode", "tracknumber", "auxproperty", "project", "planscope", "warehouse", "srctype", "config", "billtag", "rowtype", "useorg", "supplier", "customer", "matattr", "onworkqty", "pickedqty", "isinvrow", "config_txt", "billstatusfield", "preparedate", "reserveqty", "remainqty", "relevancebill", "leftqty" }, new DataType[] { DataType.LongType, DataType.LongType, DataType.LongType, DataType.TimestampType, DataType.BigDecimalType, DataType.LongType, DataType.StringType, DataType.IntegerType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.TimestampType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.BigDecimalType });
        // Absent on the first query of a page, so the calculation runs; once execute stores it,
        // later queries read the cached dataset unless isRefresh is true.
        Object oldId = cParams.get("detail_dataset_id");
        Algo algo = Algo.create("real_time_rpt");
        DataSet ds;
        if (oldId == null) {
            ds = execute(algo, isStatic, cParams, meta, mrpPlan, bizPlan, orgId, masterIdSet, showDem, showSup, planScopeId, innercoptype, manustrategy);
        } else {
            Object val = cParams.get("isRefresh");
            boolean isRefresh = Boolean.parseBoolean(String.valueOf(val));
            if (isRefresh) {
                // Drops the old cached set before recomputing; execute then stores the new cache
                // id under the same key.
                Algo.removeCacheDataSet(String.valueOf(oldId));
                ds = execute(algo, isStatic, cParams, meta, mrpPlan, bizPlan, orgId, masterIdSet, showDem, showSup, planScopeId, innercoptype, manustrategy);
            } else {
                CachedDataSet cds;
                // Any failure to fetch the cached set is turned into a business error asking the
                // user to refresh the report.
                try {
                    cds = Algo.getCacheDataSet(String.valueOf(oldId));
                } catch (Throwable error) {
                    throw new KDBizException(ResManager.loadKDString("数据查询已失效，请刷新当前报表。", "SupplyDemandRptFormPlugin_9", "mmc-mrp-report", new Object[0]));
                } 
                // Returns a fresh dataset over the cached rows, so the cache can serve further
                // queries.
                ds = cds.toDataSet(algo, false);
            } 
        } 
        // header filters are renamed to the *_filter columns while filtering, then restored
        String savedHeadFilters = setHeadFilter(queryParam.getFilter());
        // Runs with the renamed items, so user text is matched against the lookup columns that
        // createHeadDataSet added.
        ds = FilterDUtils.HeaderFilter(ds, queryParam.getFilter());
        // Restores the list from the snapshot taken before the renaming, so the caller's filter
        // keeps the original property names for the next query.
        List<FilterItemInfo> headFilters = (List<FilterItemInfo>)SerializationUtils.deSerializeFromBase64(savedHeadFilters);
        queryParam.getFilter().getTableHeadFilterItems().clear();
        queryParam.getFilter().getTableHeadFilterItems().addAll(headFilters);
        // Must come after header filtering, since the running balance and grouping should reflect
        // only the rows that remain.
        ds = doFilter(algo, ds);
        // Rows whose balance is null are flagged true; summary rows take their leftqty from a
        // child row.
        ds = ds.addFields(new String[] { "case when leftqty is null then true else false end" }, new String[] { "iscolor" });
        return ds;
    }

    /**
     * Property names produced by the renaming in setHeadFilter; items that already carry one of
     * these names are removed before renaming.
     */
    private static String[] headFilterNames = new String[] { "config_filter", "supplier_filter", "customer_filter", "material_filter", "unit_filter", "configuredcode_filter", "tracknumber_filter", "project_filter", "planscope_filter", "warehouse_filter", "useorg_filter" };
    
    /**
     * Returns a Base64 snapshot of the head filter items taken before any change, then edits the
     * live list in place: it drops items already named *_filter and renames the eleven reference
     * properties to their lookup columns. For example, a filter on supplier becomes
     * supplier_filter and matches supplier names instead of ids. Properties outside the switch,
     * such as qty, keep filtering the original column.
     */
    private String setHeadFilter(FilterInfo filterInfo) {
        List<FilterItemInfo> headFilters = filterInfo.getTableHeadFilterItems();
        String savedHeadFilters = SerializationUtils.serializeToBase64(headFilters);
        Iterator<FilterItemInfo> iterator = headFilters.iterator();
        Set<String> filterNames = Arrays.<String>stream(headFilterNames).collect(Collectors.toSet());
        while (iterator.hasNext()) {
            FilterItemInfo next = iterator.next();
            String propName = next.getPropName();
            if (filterNames.contains(propName))
                iterator.remove(); 
        } 
        // Index loop over the list from which items were just removed, so each remaining item is
        // visited once.
        for (int i = 0; i < headFilters.size(); i++) {
            FilterItemInfo headFilter = headFilters.get(i);
            switch (headFilter.getPropName()) {
                case "config":
                    headFilter.setPropName("config_filter");
                    break;
                case "supplier":
                    headFilter.setPropName("supplier_filter");
                    break;
                case "customer":
                    headFilter.setPropName("customer_filter");
                    break;
                case "material":
                    headFilter.setPropName("material_filter");
                    break;
                case "unit":
                    headFilter.setPropName("unit_filter");
                    break;
                case "configuredcode":
                    headFilter.setPropName("configuredcode_filter");
                    break;
                case "tracknumber":
                    headFilter.setPropName("tracknumber_filter");
                    break;
                case "project":
                    headFilter.setPropName("project_filter");
                    break;
                case "planscope":
                    headFilter.setPropName("planscope_filter");
                    break;
                case "warehouse":
                    headFilter.setPropName("warehouse_filter");
                    break;
                case "useorg":
                    headFilter.setPropName("useorg_filter");
                    break;
            } 
        } 
        return savedHeadFilters;
    }

    /**
     * Default sort, which doFilter replaces when the environment configures
     * REALTIMERPT_ORDER_FIELDS. Because the field is static, a replacement persists for every
     * later query in the same JVM.
     */
    private static String[] orderBys = new String[] { "isempty", "configuredcode", "project", "tracknumber", "isinvrow", "invrowtype", "billdate", "rowtype desc" };
    
    /**
     * Loaded with the balance resolver's resource key, so it equals only the localized text that
     * resource yields; rows whose rowtype equals it are treated as demand rows and may be grouped.
     */
    private String ROWTYPE_REQUIRE = ResManager.loadKDString("需求行", "MRPDataBalanceResolver4RealTimeRpt_2", "mmc-mrp-mservice-calcnode", new Object[0]);

    /**
     * Rowids of summary rows start here, apart from ordinary rows whose rowid comes from rowSeq
     * starting at 1, as long as fewer than this many rows are built.
     */
    private long nextSumRowId = 10000000L;
    
    /**
     * Column count after the final select in doFilter; the extra seq_ column sits at this index in
     * every built row.
     */
    private int fieldCount;
    
    /**
     * This index and the ones below are looked up in the extended meta in doFilter and then used
     * by copyRow and createSumRow.
     */
    private int qtyIdx;
    
    private int onworkqtyIdx, pickedqtyIdx, remainqtyIdx, leftqtyIdx, reserveqtyIdx;
    
    private int pidIdx;
    
    private int isgroupnodeIdx;
    
    private int rowidIdx;
    
    private int billdateIdx;
    
    private int rowtypeIdx;
    
    /**
     * Shared counter for seq_ and for the rowid of ordinary rows; it increases for every row and
     * summary row built by this instance.
     */
    private int rowSeq = 1;
    /**
     * Sorts, computes the balance, adds tree columns (pid, isgroupnode, rowid) and the seq_
     * column, and then streams the rows to regroup demand rows by date into a new in-memory
     * dataset.
     */
    private DataSet doFilter(Algo algo, DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        StringBuilder fields = new StringBuilder();
        StringBuilder finalFields = new StringBuilder();
        int size = meta.getFieldCount();
        for (int i = 0; i < size; i++) {
            String field = meta.getFieldAlias(i);
            // running balance per track number and project, carried across rows
            if ("leftqty".equals(field)) {
                // Two balance columns are needed because a row with null leftqty must show null
                // yet still pass the running total on. leftqty2 carries the previous total (+0)
                // through such rows and adds qty otherwise, restarting from qty when the track
                // number or project changes. Example, same track number and project: qty 10, then
                // -4 with null balance, then -3 gives leftqty2 10, 10, 7, and the final leftqty
                // 10, null, 7.
                fields.append("(case when leftqty is null then null");
                fields.append(" when PreRowValue(tracknumber) = tracknumber and PreRowValue(project) = project then PreRowValue(leftqty) + qty");
                fields.append(" else qty end) as leftqty, ");
                fields.append("(case when leftqty is null then PreRowValue(leftqty2) + 0");
                fields.append(" when PreRowValue(tracknumber) = tracknumber and PreRowValue(project) = project then PreRowValue(leftqty2) + qty");
                fields.append(" else qty end) as leftqty2");
                finalFields.append("(case when leftqty is null then null else leftqty2 end) as leftqty");
            } else {
                fields.append(field);
                finalFields.append(field);
            } 
            if (i < size - 1) {
                fields.append(", ");
                finalFields.append(", ");
            } 
        } 
        // Reloads the environment configuration on each call. A null value, or NONE in any case,
        // keeps the current sort; otherwise a comma list such as "billdate,rowtype desc" becomes
        // the sort keys.
        KDCloudSysConfigProvider provider = new KDCloudSysConfigProvider();
        provider.load();
        String orderByFields = provider.getCfgValue(EnvCfgItem.REALTIMERPT_ORDER_FIELDS);
        if (orderByFields != null && !orderByFields.trim().equalsIgnoreCase("NONE"))
            orderBys = orderByFields.split(","); 
        // isempty puts rows with a balance before those without one. invrowtype puts inventory
        // rows with positive qty first within their project and track number.
        ds = ds.addField("(case when leftqty is null then 1 else 0 end)", "isempty");
        ds = ds.addField("(case when isinvrow = 0 and qty > 0 then 0 else 1 end)", "invrowtype");
        // Sorting must happen before the select with PreRowValue, because the balance accumulates
        // in row order.
        ds = ds.orderBy(orderBys);
        ds = ds.select(fields.toString());
        // Placeholder tree columns; copyRow overwrites pid and rowid per row, and createSumRow
        // sets its own.
        finalFields.append(", (0) as pid");
        finalFields.append(", (0) as isgroupnode");
        finalFields.append(", (billid) as rowid");
        ds = ds.select(finalFields.toString());
        meta = ds.getRowMeta();
        fieldCount = meta.getFieldCount();
        // seq_ is appended only to the meta used to build the output, so each row array has
        // fieldCount + 1 slots and copyRow copies only the first fieldCount.
        Field[] copyFields = new Field[fieldCount + 1];
        System.arraycopy(meta.getFields(), 0, copyFields, 0, fieldCount);
        copyFields[fieldCount] = new Field("seq_", DataType.IntegerType);
        meta = new RowMeta(copyFields);
        qtyIdx = meta.getFieldIndex("qty");
        onworkqtyIdx = meta.getFieldIndex("onworkqty");
        pickedqtyIdx = meta.getFieldIndex("pickedqty");
        remainqtyIdx = meta.getFieldIndex("remainqty");
        leftqtyIdx = meta.getFieldIndex("leftqty");
        reserveqtyIdx = meta.getFieldIndex("reserveqty");
        pidIdx = meta.getFieldIndex("pid");
        isgroupnodeIdx = meta.getFieldIndex("isgroupnode");
        rowidIdx = meta.getFieldIndex("rowid");
        billdateIdx = meta.getFieldIndex("billdate");
        rowtypeIdx = meta.getFieldIndex("rowtype");
        // consecutive demand rows with the same date are grouped under a summary row
        List<Object[]> datas = new ArrayList<>();
        // Holds the latest demand row until it is known whether the next row shares its date; it
        // becomes null once the row is added to datas.
        Object[] row = null;
        while (ds.hasNext()) {
            Row next = ds.next();
            row = copyRow(next, 0L, null);
            String rowType = next.getString("rowtype");
            // Rows that are not demand rows are passed through unchanged.
            if (!this.ROWTYPE_REQUIRE.equals(rowType)) {
                datas.add(row);
                row = null;
                continue;
            } 
            Date billDate = next.getDate("billdate");
            boolean isSumRowAdded = false;
            Object[] sumRow = null;
            // Scans forward from a demand row. It stops at the first non-demand row, which it
            // emits itself, so the outer loop resumes after it.
            while (ds.hasNext()) {
                next = ds.next();
                rowType = next.getString("rowtype");
                if (this.ROWTYPE_REQUIRE.equals(rowType)) {
                    // A same-date demand row starts a group or extends one.
                    if (billDate.equals(next.getDate("billdate"))) {
                        if (!isSumRowAdded) {
                            datas.add(sumRow = createSumRow(billDate));
                            // summary row takes the first child's sequence so it sorts before it
                            int sumRowSeq = ((Integer)sumRow[this.fieldCount]).intValue();
                            // Example: the pending child was copied with seq 5 and the summary row
                            // created with 6; after the swap the summary row holds 5 and the child
                            // 6, and the next child gets 7.
                            sumRow[this.fieldCount] = row[this.fieldCount];
                            row[this.fieldCount] = Integer.valueOf(sumRowSeq);
                            // The first child hangs under the summary row, and its rowtype is
                            // blanked so only the summary row shows the demand label.
                            row[this.pidIdx] = sumRow[this.rowidIdx];
                            row[this.rowtypeIdx] = "";
                            datas.add(row);
                            isSumRowAdded = true;
                            // Quantities add up across children, while remainqty and leftqty take
                            // the latest child's value. For children with qty -3 and -2 the
                            // summary row shows -5 and the balance after the second child.
                            sumRow[this.qtyIdx] = ((BigDecimal)sumRow[this.qtyIdx]).add((BigDecimal)row[this.qtyIdx]);
                            sumRow[this.onworkqtyIdx] = ((BigDecimal)sumRow[this.onworkqtyIdx]).add((BigDecimal)row[this.onworkqtyIdx]);
                            sumRow[this.pickedqtyIdx] = ((BigDecimal)sumRow[this.pickedqtyIdx]).add((BigDecimal)row[this.pickedqtyIdx]);
                            sumRow[this.remainqtyIdx] = row[this.remainqtyIdx];
                            sumRow[this.leftqtyIdx] = row[this.leftqtyIdx];
                            sumRow[this.reserveqtyIdx] = ((BigDecimal)sumRow[this.reserveqtyIdx]).add((BigDecimal)row[this.reserveqtyIdx]);
                            row = null;
                        } 
                        // Later children are copied with the summary row's rowid as pid and an
                        // empty rowtype.
                        Object[] subRow = copyRow(next, (Long)sumRow[this.rowidIdx], "");
                        sumRow[this.qtyIdx] = ((BigDecimal)sumRow[this.qtyIdx]).add((BigDecimal)subRow[this.qtyIdx]);
                        sumRow[this.onworkqtyIdx] = ((BigDecimal)sumRow[this.onworkqtyIdx]).add((BigDecimal)subRow[this.onworkqtyIdx]);
                        sumRow[this.pickedqtyIdx] = ((BigDecimal)sumRow[this.pickedqtyIdx]).add((BigDecimal)subRow[this.pickedqtyIdx]);
                        sumRow[this.remainqtyIdx] = subRow[this.remainqtyIdx];
                        sumRow[this.leftqtyIdx] = subRow[this.leftqtyIdx];
                        sumRow[this.reserveqtyIdx] = ((BigDecimal)sumRow[this.reserveqtyIdx]).add((BigDecimal)subRow[this.reserveqtyIdx]);
                        datas.add(subRow);
                        continue;
                    } 
                    // A demand row with another date ends the current group: any pending ungrouped
                    // row is flushed and this row becomes the new candidate.
                    billDate = next.getDate("billdate");
                    isSumRowAdded = false;
                    if (row != null)
                        datas.add(row); 
                    row = copyRow(next, 0L, null);
                    continue;
                } 
                // A non-demand row closes any group; the pending row is flushed first so the
                // original order is kept.
                if (row != null) {
                    datas.add(row);
                    row = null;
                } 
                datas.add(copyRow(next, Long.valueOf(0L), null));
                break;
            } 
        } 
        // Flushes a last demand row that never found a same-date partner.
        if (row != null)
            datas.add(row); 
        // Built with the extended meta, so seq_ is part of the returned dataset.
        ds = algo.createDataSet(datas, meta);
        return ds;
    }

    /**
     * Copies the first fieldCount values and stores pid as a string. It overrides rowtype only
     * when rowType is not null, and assigns the same next rowSeq value to rowid and seq_.
     */
    private Object[] copyRow(Row next, Long pid, String rowType) {
        Object[] row = new Object[this.fieldCount + 1];
        for (int i = 0; i < this.fieldCount; i++)
            row[i] = next.get(i); 
        row[this.pidIdx] = String.valueOf(pid);
        if (rowType != null)
            row[this.rowtypeIdx] = rowType; 
        row[this.rowidIdx] = row[this.fieldCount] = Integer.valueOf(this.rowSeq++);
        return row;
    }

    /**
     * Only the quantity, date, type and tree columns are set; every other column, such as material
     * or bill number, stays null. isgroupnode is 1, and the quantities start at zero so children
     * can be added in.
     */
    private Object[] createSumRow(Date date) {
        Object[] sumRow = new Object[this.fieldCount + 1];
        sumRow[this.rowtypeIdx] = this.ROWTYPE_REQUIRE;
        sumRow[this.billdateIdx] = date;
        sumRow[this.qtyIdx] = BigDecimal.ZERO;
        sumRow[this.onworkqtyIdx] = BigDecimal.ZERO;
        sumRow[this.pickedqtyIdx] = BigDecimal.ZERO;
        sumRow[this.remainqtyIdx] = BigDecimal.ZERO;
        sumRow[this.leftqtyIdx] = BigDecimal.ZERO;
        sumRow[this.reserveqtyIdx] = BigDecimal.ZERO;
        sumRow[this.pidIdx] = Integer.valueOf(0);
        sumRow[this.isgroupnodeIdx] = Integer.valueOf(1);
        sumRow[this.rowidIdx] = Long.valueOf(this.nextSumRowId++);
        sumRow[this.fieldCount] = Integer.valueOf(this.rowSeq++);
        return sumRow;
    }
    
    /**
     * Only one material id is used; with several selected, which one HashSet iteration yields
     * first is unspecified, and an empty selection makes next() throw NoSuchElementException.
     */
    private DataSet execute(Algo algo, Boolean isStatic, Map<String, Object> cParams, RowMeta meta, DynamicObject mrpPlan, DynamicObject bizPlan, Long orgId, Set<Long> masterIdSet, boolean showDem, boolean showSup, Long planScopeId, String innercoptype, DynamicObject manustrategy) {
        DataSet ds;
        Long mId = masterIdSet.iterator().next();
        // Static mode rebuilds rows from a saved calculation log; otherwise a new real-time
        // calculation runs.
        if (isStatic != null && isStatic.booleanValue()) {
            ds = restoreStaticDatas(algo, mrpPlan, meta, orgId, mId, manustrategy, planScopeId, innercoptype);
        } else {
            ds = startMRPCalc(algo, meta, mrpPlan, bizPlan, orgId, mId, showDem, showSup, planScopeId, innercoptype, manustrategy);
        } 
        // Lookup columns are added before caching, so later reuse of the cache skips these
        // queries.
        ds = createHeadDataSet(ds);
        // A copy is cached so the returned dataset remains readable. The cache id goes into the
        // custom params, which query checks, and into the distributed cache under
        // detail_dataset_id plus the page id.
        CachedDataSet cached = ds.copy().cache(CacheHint.getDefault());
        cParams.put("detail_dataset_id", cached.getCacheId());
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        cache.put("detail_dataset_id" + cParams.get("pageid"), cached.getCacheId());
        return ds;
    }

    /**
     * Adds one *_filter column per reference column. It collects the distinct ids from a copy,
     * because iterating consumes a dataset, then runs one batched lookup per column and left joins
     * the name or number. Example: supplier 42 gets its supplier name, and a row whose id has no
     * match gets null.
     */
    private DataSet createHeadDataSet(DataSet ds) {
        Set<Long> dataSourceSet = new HashSet<>();
        Set<Long> supplierSet = new HashSet<>();
        Set<Long> customerSet = new HashSet<>();
        Set<Long> materialSet = new HashSet<>();
        Set<Long> unitSet = new HashSet<>();
        Set<Long> configCodeSet = new HashSet<>();
        Set<Long> trackNumberSet = new HashSet<>();
        Set<Long> projectSet = new HashSet<>();
        Set<Long> planscopeSet = new HashSet<>();
        Set<Long> warehouseSet = new HashSet<>();
        Set<Long> useorgSet = new HashSet<>();
        DataSet copy = ds.copy();
        for (Row row : copy) {
            dataSourceSet.add(row.getLong("config"));
            supplierSet.add(row.getLong("supplier"));
            customerSet.add(row.getLong("customer"));
            materialSet.add(row.getLong("material"));
            unitSet.add(row.getLong("unit"));
            configCodeSet.add(row.getLong("configuredcode"));
            trackNumberSet.add(row.getLong("tracknumber"));
            projectSet.add(row.getLong("project"));
            planscopeSet.add(row.getLong("planscope"));
            warehouseSet.add(row.getLong("warehouse"));
            useorgSet.add(row.getLong("useorg"));
        } 
        // Zero ids are dropped before the lookups; a set that ends up empty gets an all-null
        // column instead, so the output always has the same columns.
        dataSourceSet.remove(Long.valueOf(0L));
        supplierSet.remove(Long.valueOf(0L));
        customerSet.remove(Long.valueOf(0L));
        materialSet.remove(Long.valueOf(0L));
        unitSet.remove(Long.valueOf(0L));
        configCodeSet.remove(Long.valueOf(0L));
        trackNumberSet.remove(Long.valueOf(0L));
        projectSet.remove(Long.valueOf(0L));
        planscopeSet.remove(Long.valueOf(0L));
        warehouseSet.remove(Long.valueOf(0L));
        if (dataSourceSet.isEmpty()) {
            ds = ds.addNullField("config_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_resource_dataconfig", "id,name config_filter", new QFilter[] { new QFilter("id", "in", dataSourceSet) }, null);
            // Keeps every existing field plus the looked-up one, joining the row's id to the
            // lookup's id.
            ds = ds.leftJoin(dataSet).on("config", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "config_filter" }).finish();
        } 
        if (supplierSet.isEmpty()) {
            ds = ds.addNullField("supplier_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_supplier", "id,name supplier_filter", new QFilter[] { new QFilter("id", "in", supplierSet) }, null);
            ds = ds.leftJoin(dataSet).on("supplier", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "supplier_filter" }).finish();
        } 
        if (customerSet.isEmpty()) {
            ds = ds.addNullField("customer_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_customer", "id,name customer_filter", new QFilter[] { new QFilter("id", "in", customerSet) }, null);
            ds = ds.leftJoin(dataSet).on("customer", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "customer_filter" }).finish();
        } 
        if (materialSet.isEmpty()) {
            ds = ds.addNullField("material_filter");
        } else {
            // Material, configured code, track number and project take number, and the other
            // lookups take name, which is the text users filter on.
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material", "id,number material_filter", new QFilter[] { new QFilter("id", "in", materialSet) }, null);
            ds = ds.leftJoin(dataSet).on("material", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "material_filter" }).finish();
        } 
        if (unitSet.isEmpty()) {
            ds = ds.addNullField("unit_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_measureunits", "id,name unit_filter", new QFilter[] { new QFilter("id", "in", unitSet) }, null);
            ds = ds.leftJoin(dataSet).on("unit", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "unit_filter" }).finish();
        } 
        if (configCodeSet.isEmpty()) {
            ds = ds.addNullField("configuredcode_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_configuredcode", "id,number configuredcode_filter", new QFilter[] { new QFilter("id", "in", configCodeSet) }, null);
            ds = ds.leftJoin(dataSet).on("configuredcode", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "configuredcode_filter" }).finish();
        } 
        if (trackNumberSet.isEmpty()) {
            ds = ds.addNullField("tracknumber_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_tracknumber", "id,number tracknumber_filter", new QFilter[] { new QFilter("id", "in", trackNumberSet) }, null);
            ds = ds.leftJoin(dataSet).on("tracknumber", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "tracknumber_filter" }).finish();
        } 
        if (projectSet.isEmpty()) {
            ds = ds.addNullField("project_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_project", "id,number project_filter", new QFilter[] { new QFilter("id", "in", projectSet) }, null);
            ds = ds.leftJoin(dataSet).on("project", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "project_filter" }).finish();
        } 
        if (planscopeSet.isEmpty()) {
            ds = ds.addNullField("planscope_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "msplan_planscope", "id,name planscope_filter", new QFilter[] { new QFilter("id", "in", planscopeSet) }, null);
            ds = ds.leftJoin(dataSet).on("planscope", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "planscope_filter" }).finish();
        } 
        if (warehouseSet.isEmpty()) {
            ds = ds.addNullField("warehouse_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_warehouse", "id,name warehouse_filter", new QFilter[] { new QFilter("id", "in", warehouseSet) }, null);
            ds = ds.leftJoin(dataSet).on("warehouse", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "warehouse_filter" }).finish();
        } 
        if (useorgSet.isEmpty()) {
            ds = ds.addNullField("useorg_filter");
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bos_org", "id,name useorg_filter", new QFilter[] { new QFilter("id", "in", useorgSet) }, null);
            ds = ds.leftJoin(dataSet).on("useorg", "id").select(ds.getRowMeta().getFieldNames(), new String[] { "useorg_filter" }).finish();
        } 
        return ds;
    }
    
    /**
     * Creates and saves a calculation log (runtype A, status D) that the real-time environment
     * runs against. startMRPCalcImpl later treats status D as still running and A as success. The
     * number comes from the coding rule for the org.
     */
    private IMRPEnvProvider createEnv(DynamicObject mrpPlan, Long orgId) {
        DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
        String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, String.valueOf(orgId));
        String plantype = PlanModel.getPlanType(mrpPlan);
        Long id = Long.valueOf(ORM.create().genLongId("mrp_caculate_log"));
        caculateLog.set("id", id);
        caculateLog.set("number", number);
        caculateLog.set("createorg", orgId);
        caculateLog.set("useorg", orgId);
        caculateLog.set("runtype", "A");
        caculateLog.set("plantype", plantype);
        caculateLog.set("clearstatus", Character.valueOf('A'));
        caculateLog.set("status", Character.valueOf('C'));
        caculateLog.set("enable", '1');
        caculateLog.set("isallowdateinpast", "1");
        caculateLog.set("plangram", Long.valueOf(mrpPlan.getLong("id")));
        caculateLog.set("programnumber", mrpPlan.getString("number"));
        caculateLog.set("programname", mrpPlan.getString("name"));
        caculateLog.set("plandate", new Date());
        caculateLog.set("iscommon", mrpPlan.get("iscommon"));
        caculateLog.set("iscustomize", mrpPlan.get("iscustomize"));
        caculateLog.set("isselection", mrpPlan.get("isselection"));
        caculateLog.set("isnotsetup", mrpPlan.get("isnotsetup"));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("operatmode", ResManager.loadKDString("物料供需查询", "SupplyDemandByConditionListQueryPlugin_2", "mmc-mrp-report", new Object[0]));
        caculateLog.set("operatmodekey", "mrp_realtimemrprunner");
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set("isllc", Boolean.valueOf(false));
        caculateLog.set("isbomcheck", Boolean.valueOf(false));
        caculateLog.set("isallowdateinpast", Boolean.valueOf(false));
        caculateLog.set("plangramentity", "mrp_planprogram");
        // Plan tags are loaded by plan id and copied one by one into the log's own plantags
        // collection, which is cleared first.
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(mrpPlan.getLong("id")), "mrp_planprogram", "plantags");
        DynamicObjectCollection plantags = plan.getDynamicObjectCollection("plantags");
        DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
        calctags.clear();
        for (DynamicObject tag : plantags) {
            DynamicObject calcTag = calctags.addNew();
            calcTag.set("fbasedataid", tag.get("fbasedataid"));
        } 
        // The environment is created before the log is saved; startMRPCalc deletes this saved log
        // afterwards unless the configuration keeps details.
        IMRPEnvProvider env = new KDCloudRealTimeRptEnv(caculateLog);
        ORM.create().save(caculateLog);
        return env;
    }
    
    /**
     * Requires a filter_log value and reloads that full log. It rebuilds demand and supply tables
     * from the log's stored calculation details for the material, then lets the balance resolver
     * turn them into report rows without rerunning MRP.
     */
    private DataSet restoreStaticDatas(Algo algo, DynamicObject mrpPlan, RowMeta meta, Long orgId, Long mId, DynamicObject manustrategy, Long planScopeId, String innercoptype) {
        DynamicObject caculateLog = getQueryParam().getFilter().getDynamicObject("filter_log");
        caculateLog = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", new QFilter[] { new QFilter("id", "=", caculateLog.getPkValue()) });
        IMRPEnvProvider env = new KDCloudRealTimeRptEnv(caculateLog);
        env.initRuntimeEnv();
        RequirementDataTable requireTbl = env.requireDatas();
        SupplymentDataTable supplyTbl = env.supplyDatas();
        Map<String, RSMapping> mappings = new HashMap<>();
        IDataEntityType entityType = ORM.create().newDynamicObject("mrp_calcdetail.entryentity").getDataEntityType();
        DataEntityPropertyCollection props = entityType.getProperties();
        // Selects every property of the detail entry under its own name, for example "caculatelog,
        // entryentity.material as material, ...", so the DB-to-memory maps can find columns by
        // key.
        StringBuilder fields = new StringBuilder("caculatelog");
        for (int i = 0; i < props.size(); i++) {
            IDataEntityProperty prop = props.get(i);
            fields.append(", entryentity.").append(prop.getName()).append(" as ").append(prop.getName());
        } 
        // Detail rows are matched by the log number, not its id, and restricted to the chosen
        // material.
        QFilter filter = new QFilter("caculatelog", "=", caculateLog.getString("number"));
        filter.and("entryentity.material", "=", mId);
        // Try-with-resources closes the detail dataset once every row has been mapped.
        try (DataSet detailDs = QueryServiceHelper.queryDataSet("real_time_rpt", "mrp_calcdetail", fields.toString(), new QFilter[] { filter }, null)) {
            RowMeta detailMeta = detailDs.getRowMeta();
            while (detailDs.hasNext()) {
                Row next = detailDs.next();
                toMapping(mappings, requireTbl, supplyTbl, detailMeta, next);
            } 
        } 
        boolean[] traceMatches = manustrategyResolve(manustrategy);
        // The flags are passed as project, track number, configured code, which is not the array
        // order of manustrategyResolve.
        List<Object[]> datas = MRPDataBalanceResolver4RealTimeRpt.resolveDatas(env, requireTbl, supplyTbl, mappings.values(), true, meta.getFieldCount(), planScopeId, innercoptype, traceMatches[1], traceMatches[0], traceMatches[2], orgId);
        return algo.createDataSet(datas.iterator(), meta);
    }

    private Map<String, String> requireDB2Memory = new HashMap<>();

    /**
     * Returns the filled demand values without adding them to the table; toMapping adds them only
     * for a new demand key. A row whose bill id and entry id are both null or empty yields null,
     * so supply-only detail rows produce no demand.
     */
    private Object[] toRequire(RequirementDataTable requireTbl, RowMeta meta, Row row) {
        Object[] values = fill(requireTbl, requireDB2Memory, meta, row);
        Map<String, Integer> colIdx = requireTbl.getColIdx();
        Object rId = values[colIdx.get(RequireField.BILLID.getName()).intValue()];
        Object rEntryId = values[colIdx.get(RequireField.BILLENTRYID.getName()).intValue()];
        if ((rId == null || StringUtils.isEmpty(rId.toString())) && (rEntryId == null || StringUtils.isEmpty(rEntryId.toString())))
            return null; 
        return values;
    }

    private Map<String, String> supplyDB2Memory = new HashMap<>();

    /**
     * Unlike toRequire, this adds the supply row to the table right away, even when the detail row
     * has no demand. The supply org is copied into the production org column, and the row starts
     * unoccupied until toMapping links it.
     */
    private RowData toSupply(SupplymentDataTable supplyTbl, RowMeta meta, Row row) {
        Object[] values = fill(supplyTbl, supplyDB2Memory, meta, row);
        Map<String, Integer> colIdx = supplyTbl.getColIdx();
        Object sId = values[colIdx.get(SupplyField.BILLID.getName()).intValue()];
        Object sEntryId = values[colIdx.get(SupplyField.BILLENTRYID.getName()).intValue()];
        if ((sId == null || StringUtils.isEmpty(sId.toString())) && (sEntryId == null || StringUtils.isEmpty(sEntryId.toString())))
            return null; 
        values[colIdx.get(SupplyField.PRODUCTIONORGUNIT.getName()).intValue()] = values[colIdx.get(SupplyField.SUPPLYORGUNIT.getName()).intValue()];
        values[colIdx.get(SupplyField.__IS_OCCUPIED__.getName()).intValue()] = Boolean.valueOf(false);
        int rowIdx = supplyTbl.fill(values);
        return supplyTbl.fetchRow(rowIdx);
    }
    
    /**
     * Makes an array as wide as the table's column map. It skips map keys that are missing from
     * the detail meta and memory columns that are missing from the table, and converts Timestamp
     * and Date values to epoch milliseconds.
     */
    private static Object[] fill(AbstractResModelDataTable tbl, Map<String, String> fields, RowMeta meta, Row row) {
        Object[] values = new Object[tbl.getColIdx().size()];
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (meta.getFieldIndex(e.getKey(), false) < 0)
                continue; 
            Object val = row.get(e.getKey());
            Integer colIdx = tbl.getColIdx().get(e.getValue());
            if (colIdx != null) {
                if (val instanceof Timestamp) {
                    val = Long.valueOf(((Timestamp)val).getTime());
                } else if (val instanceof Date) {
                    val = Long.valueOf(((Date)val).getTime());
                } 
                values[colIdx.intValue()] = val;
            } 
        } 
        return values;
    }
    
    /**
     * Groups detail rows by demand key "billId-entryId", for example "1001-2002", so a demand row
     * repeated once per matched supply is stored only once. Its __SUPPLY_QTY__ is the sum of QTY
     * over those rows: 30 and 20 give 50. Each supply is attached to its demand's mapping and
     * marked occupied; supply without demand stays unoccupied in the table.
     */
    private void toMapping(Map<String, RSMapping> mappings, RequirementDataTable requireTbl, SupplymentDataTable supplyTbl, RowMeta meta, Row row) {
        Object[] requireValues = toRequire(requireTbl, meta, row);
        RowData supply = toSupply(supplyTbl, meta, row);
        if (requireValues != null) {
            Long rId = MRPUtil.convert(requireValues[requireTbl.getColIdx().get(RequireField.BILLID.getName()).intValue()], Long.valueOf(0L));
            Long rEntryId = MRPUtil.convert(requireValues[requireTbl.getColIdx().get(RequireField.BILLENTRYID.getName()).intValue()], Long.valueOf(0L));
            String key = rId + "-" + rEntryId;
            RSMapping mapping = mappings.get(key);
            BigDecimal rQty = MRPUtil.convert(requireValues[requireTbl.getColIdx().get(RequireField.QTY.getName()).intValue()], BigDecimal.ZERO);
            // The conversion already defaults to zero; this keeps the add below from receiving
            // null.
            if (rQty == null)
                rQty = BigDecimal.ZERO; 
            RequireRowData require;
            if (mapping == null) {
                int rowIdx = requireTbl.fill(requireValues);
                require = requireTbl.fetchRow(rowIdx);
                mappings.put(key, mapping = new RSMapping());
                mapping.setRequire(require);
            } else {
                require = mapping.getRequire();
                rQty = rQty.add(require.getBigDecimal(RequireField.__SUPPLY_QTY__.getName()));
            } 
            require.update(RequireField.__SUPPLY_QTY__.getName(), rQty);
            if (supply != null) {
                List<RowData> supplys = mapping.getSupplys();
                if (supplys == null)
                    mapping.setSupplys(supplys = new ArrayList<>(8)); 
                supply.update(supplyTbl.getColIdx().get(SupplyField.__IS_OCCUPIED__.getName()).intValue(), Boolean.valueOf(true));
                supplys.add(supply);
            } 
        } 
    }
    
    /**
     * The finally block deletes the run log on success and on failure unless
     * IS_REALTIMERPT_SAVE_DETAILS is true.
     */
    private DataSet startMRPCalc(Algo algo, RowMeta meta, DynamicObject mrpPlan, DynamicObject bizPlan, Long orgId, Long mId, boolean showDem, boolean showSup, Long planScopeId, String innercoptype, DynamicObject manustrategy) {
        IMRPEnvProvider env = createEnv(mrpPlan, orgId);
        try {
            return startMRPCalcImpl(env, algo, meta, mrpPlan, bizPlan, orgId, mId, showDem, showSup, planScopeId, innercoptype, manustrategy);
        } finally {
            boolean isSaveDetails = ((Boolean)env.getCfgValue(EnvCfgItem.IS_REALTIMERPT_SAVE_DETAILS)).booleanValue();
            if (!isSaveDetails)
                ORM.create().delete(env.getRunLog()); 
        } 
    }
    
    /**
     * Passes the query settings to the runner as environment local params and reads the result
     * rows back from the same environment after the run.
     */
    private DataSet startMRPCalcImpl(IMRPEnvProvider env, Algo algo, RowMeta meta, DynamicObject mrpPlan, DynamicObject bizPlan, Long orgId, Long mId, boolean showDem, boolean showSup, Long planScopeId, String innercoptype, DynamicObject manustrategy) {
        env.initRuntimeEnv();
        env.putLocalParam("real_time_rpt_bizplan", bizPlan);
        env.putLocalParam("real_time_rpt_material_id", mId.toString());
        env.putLocalParam("real_time_rpt_is_showdemand", Boolean.valueOf(showDem));
        env.putLocalParam("real_time_rpt_is_showsupply", Boolean.valueOf(showSup));
        env.putLocalParam("real_time_rpt_planscope_id", planScopeId);
        env.putLocalParam("real_time_rpt_innercoptype", innercoptype);
        env.putLocalParam("real_time_rpt_queryorgid", orgId);
        boolean[] traceMatches = manustrategyResolve(manustrategy);
        env.putLocalParam("real_time_rpt_isshowtracknumber", Boolean.valueOf(traceMatches[0]));
        env.putLocalParam("real_time_rpt_isshowproject", Boolean.valueOf(traceMatches[1]));
        env.putLocalParam("real_time_rpt_isshowconfigrecode", Boolean.valueOf(traceMatches[2]));
        env.putLocalParam("immediately_save_collaborate_bills", Boolean.valueOf(false));
        env.putLocalParam("real_time_rpt_dataset_header", meta);
        try {
            (new RealTimeMRPRunner()).run(env);
        } catch (Throwable e) {
            // Errors are logged with their stack and rethrown as business errors; a message ending
            // in the full-width period loses that last character first.
            String msg = e.getMessage();
            logger.error(msg, e);
            if (msg != null && msg.endsWith("。"))
                msg = msg.substring(0, msg.length() - 1); 
            throw new KDBizException(e, new ErrorCode("", msg), new Object[0]);
        } 
        logger.info("mrpfinished!!!");
        DynamicObject runLog = QueryServiceHelper.queryOne("mrp_caculate_log", "id, calculatestatus", new QFilter[] { new QFilter("id", "=", Long.valueOf(env.getRunLog().getLong("id"))) });
        String status = runLog.getString("calculatestatus");
        // still running: wait once and query the status again
        if ("D".equals(status)) {
            try {
                Thread.sleep(1000L);
            } catch (Throwable e) {}
            runLog = QueryServiceHelper.queryOne("mrp_caculate_log", "id, calculatestatus", new QFilter[] { new QFilter("id", "=", Long.valueOf(env.getRunLog().getLong("id"))) });
            status = runLog.getString("calculatestatus");
            logger.info("requery mrpstatus!!!");
        } 
        if (!"A".equals(status))
            throw new KDBizException(new ErrorCode("", ResManager.loadKDString("查询失败，请查看日志进行问题排查", "SupplyDemandByConditionListQueryPlugin_1", "mmc-mrp-report", new Object[0])), new Object[0]); 
        // A missing result is treated as an empty report and logged with the org, plan scope and
        // plan ids.
        List<Object[]> resultRows = (List<Object[]>)env.getLocalParams("real_time_rpt_result_ds");
        if (resultRows == null) {
            resultRows = new ArrayList<>(0);
            logger.warn(String.format("mrprunner-realtimerpt-empty-result orgId:%s, planScopeId: %s, planId: %s, bizPlanId: %s", new Object[] { orgId, planScopeId, Long.valueOf(mrpPlan.getLong("id")), Long.valueOf(bizPlan.getLong("id")) }));
        } 
        try {
            return algo.createDataSet(resultRows.iterator(), meta);
        } finally {
            logger.info("recreate mrpdatas!!!");
        } 
    }
    
    /**
     * Returns {track number, project, configured code} flags, each true when a traceway entry of
     * the strategy points at that trace dimension. All three are false without a strategy.
     */
    private boolean[] manustrategyResolve(DynamicObject manustrategy) {
        boolean isTrackMatch = false;
        boolean isProjectMatch = false;
        boolean isConfigureCodeMatch = false;
        if (manustrategy != null) {
            // ids of the track number, project and configured code trace dimensions
            long traceDim = 1297144009797647360L;
            long projectDim = 1297144125837025280L;
            long configureCodeDim = 1721649779361985536L;
            DynamicObjectCollection traceway = manustrategy.getDynamicObjectCollection("traceway");
            for (DynamicObject trace : traceway) {
                Long id = Long.valueOf(trace.getLong("fbasedataid.id"));
                if (id.longValue() == traceDim)
                    isTrackMatch = true; 
                if (id.longValue() == projectDim)
                    isProjectMatch = true; 
                if (id.longValue() == configureCodeDim)
                    isConfigureCodeMatch = true; 
            } 
        } 
        return new boolean[] { isTrackMatch, isProjectMatch, isConfigureCodeMatch };
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        DynamicObject ctrlType = filter.getDynamicObject("innercoptype");
        String innercoptype = (ctrlType == null) ? "B" : ctrlType.getString("type");
        Map<String, Object> cParams = queryParam.getCustomParam();
        if (cParams == null) {
            cParams = new HashMap<>();
            queryParam.setCustomParam(cParams);
        } 
        Boolean isStatic = (Boolean)cParams.get("isStatic");
        for (AbstractReportColumn col : columns) {
            ReportColumn c = (ReportColumn)col;
            if ("useorg".equals(c.getFieldKey()) && "B".equals(innercoptype)) {
                c.setCaption(new LocaleString(ResManager.loadKDString("需求组织", "SupplyDemandByConditionListQueryPlugin_0", "mmc-mrp-report", new Object[0])));
                continue;
            } 
            if ("config_txt".equals(c.getFieldKey()))
                c.setHide((isStatic == null || !isStatic.booleanValue())); 
            if ("config".equals(c.getFieldKey()))
                c.setHide((isStatic != null && isStatic.booleanValue())); 
        } 
        return columns;
    }
}
