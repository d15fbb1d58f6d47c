/*
 * Builds the supply and demand detail rows for the materials chosen in the report filter, with a
 * running balance per item. query reads the selected materials and the range value into fields,
 * and loads the demand and supply data-source config ids from the range record. querySources,
 * getDemand, getSupply and getSource then read those fields, so query must run first. getSource
 * maps each config's dataset onto one shared column list and negates demand quantities.
 * querySources unions all sources and addBalance adds the running balance.
 */
package kd.mmc.mrp.report.supdem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.DataSourceUtil;

public class SupplyDemandListQueryPlugin extends AbstractReportListDataPlugin {

	private static final String MT = "keymaterial";
	private static final String RANGE = "range";
	private static final String TB_RANGE = "mrp_supdem_range";

	private static final String DEMAND_CONF = "demandconfig";
	private static final String SUPPLY_CONF = "supplyconfig";

	private static final String ENTRY_DEM = "demandentry";
	private static final String ENTRY_SUP = "supplyentry";

	// material master ids taken from the filter.
	private Set<Long> masterIdSet;
	/**
	 * Ids of the demand and supply data-source configs. LinkedHashSet drops duplicate ids and
	 * keeps entry order, which decides the order in which sources are unioned.
	 */
	private Set<Long> demConfig;
	private Set<Long> supConfig;

	private boolean showDem;
	private boolean showSup;

	@Override
	public DataSet query(ReportQueryParam queryParam, Object context) throws Throwable {
		FilterInfo filter = queryParam.getFilter();

		FilterItemInfo mtItem = filter.getFilterItem(MT);
		@SuppressWarnings("unchecked")
		List<DynamicObject> materials = (List<DynamicObject>) mtItem.getValue();
		// Duplicate master ids from several selected materials collapse into one entry.
		masterIdSet = new HashSet<>(materials.size());
		for (DynamicObject material : materials) {
			masterIdSet.add(material.getLong("masterid"));
		}

		FilterItemInfo rangeItem = filter.getFilterItem(RANGE);
		String range = rangeItem.getString();
		// Range "1" shows both sides, "2" only demand and "3" only supply. Any other value hides
		// both sides, and querySources then has no dataset to start from.
		showDem = "1".equals(range) || "2".equals(range);
		showSup = "1".equals(range) || "3".equals(range);

		// The filter "1 = 1" matches every range record, and loadSingle returns one of them. Only
		// the two config references of its entries are loaded.
		DynamicObject rangeRecord = BusinessDataServiceHelper.loadSingle(TB_RANGE,
				String.join(",", ENTRY_DEM + "." + DEMAND_CONF, ENTRY_SUP + "." + SUPPLY_CONF),
				new QFilter[] { new QFilter("1", "=", "1", true) });

		DynamicObjectCollection demEntries = rangeRecord.getDynamicObjectCollection(ENTRY_DEM);
		demConfig = new LinkedHashSet<>(demEntries.size());
		for (DynamicObject entry : demEntries) {
			// The "_id" suffix reads the id of the referenced config, here "demandconfig_id".
			demConfig.add(entry.getLong(DEMAND_CONF + "_id"));
		}

		DynamicObjectCollection supEntries = rangeRecord.getDynamicObjectCollection(ENTRY_SUP);
		supConfig = new LinkedHashSet<>(supEntries.size());
		for (DynamicObject entry : supEntries) {
			supConfig.add(entry.getLong(SUPPLY_CONF + "_id"));
		}

		return querySources();
	}

	private DataSet querySources() {

		List<DataSet> sources = new ArrayList<>(8);

		// get demand data
		if (showDem) {
			for (Long demConfigId : demConfig) {
				sources.add(getDemand(demConfigId));
			}
		}

		// get supply data
		if (showSup) {
			for (Long supConfigId : supConfig) {
				sources.add(getSupply(supConfigId));
			}
		}

		// Precondition: at least one config must be selected by the range and present in the range
		// record. Otherwise sources.get(0) throws.
		int size = sources.size();
		// Sources are unioned in list order: demand configs first, then supply configs.
		DataSet first = sources.get(0);

		for (int i = 1; i < size; i++) {

			DataSet next = sources.get(i);
			// union needs matching columns. getSource gives every source the same twelve mapped
			// columns in the same order, plus srctype, config and billtag.
			first = first.union(next);
		}

		return addBalance(first);
	}

	private DataSet addBalance(DataSet dataSet) {

		// Sorting puts rows with the same material, configured code, aux property, track number
		// and project next to each other, in bill date order. PreRowValue then only compares
		// neighbouring rows.
		DataSet ds = dataSet.orderBy(
				new String[] { "material", "configuredcode", "auxproperty", "tracknumber", "project", "billdate" });

		String[] fieldNames = ds.getRowMeta().getFieldNames();
		List<String> sels = new ArrayList<>(fieldNames.length + 1);
		Collections.addAll(sels, fieldNames);

		StringBuilder leftqty = new StringBuilder();
		// PreRowValue() without an argument is the previous row's leftqty, so this sums qty until
		// the key changes. For example, supply 100 and then demands -30 and -50 for one key give
		// leftqty 100, 70 and 20.
		leftqty.append(
				" case when PreRowValue(material) = material and PreRowValue(configuredcode) = configuredcode and PreRowValue(auxproperty) = auxproperty and PreRowValue(tracknumber) = tracknumber and PreRowValue(project) = project then PreRowValue() + qty ");
		leftqty.append(" else qty end as leftqty ");
		sels.add(leftqty.toString());

		return ds.select(sels.toArray(new String[0]));
	}

	private DataSet getSupply(Long configId) {

		// The key is the source field and the value is the output column. LinkedHashMap keeps the
		// insertion order, which becomes the column order that union depends on.
		Map<String, String> supFieldMap = new LinkedHashMap<>(8);
		supFieldMap.put("entryentity.supplyorgunit", "org");
		supFieldMap.put("entryentity.material", "material");
		supFieldMap.put("entryentity.baseunit", "unit");
		supFieldMap.put("entryentity.billdate", "billdate");
		supFieldMap.put("entryentity.qty", "qty");
		supFieldMap.put("entryentity.billid", "billid");
		supFieldMap.put("entryentity.billnumber", "billnumber");
		supFieldMap.put("entryentity.billentryseq", "billentryseq");

		supFieldMap.put("entryentity.configuredcode", "configuredcode");
		supFieldMap.put("entryentity.tracknumber", "tracknumber");
		supFieldMap.put("entryentity.materialflexprops", "auxproperty");
		supFieldMap.put("entryentity.projectnumber", "project");

		// false keeps supply quantities positive.
		return getSource(configId, supFieldMap, false);
	}

	private DataSet getDemand(Long configId) {
		
		Map<String, String> demFieldMap = new LinkedHashMap<>(8);
		demFieldMap.put("entryentity.productionorgunit", "org");
		demFieldMap.put("entryentity.material", "material");
		demFieldMap.put("entryentity.baseunit", "unit");
		demFieldMap.put("entryentity.billdate", "billdate");
		demFieldMap.put("entryentity.demandqty", "qty");
		// 单据标识
		demFieldMap.put("entryentity.billid", "billid");
		demFieldMap.put("entryentity.billnumber", "billnumber");
		demFieldMap.put("entryentity.billentryseq", "billentryseq");

		// for tracking number
		demFieldMap.put("entryentity.configuredcode", "configuredcode");
		demFieldMap.put("entryentity.tracknumber", "tracknumber");
		demFieldMap.put("entryentity.materialflexprops", "auxproperty");
		demFieldMap.put("entryentity.projectnumber", "project");

		// true makes getSource negate demand quantities, so the running balance is supply minus
		// demand.
		return getSource(configId, demFieldMap, true);
	}

	private DataSet getSource(Long modelId, Map<String, String> fieldNeedMap, boolean isDemand) {

		// Reads the source bill of the config. Only the first column of the first row is used, as
		// the srctype label.
		DataSet ds = QueryServiceHelper.queryDataSet("MetaConsts.Metas.MRPResDataSource", "mrp_resource_dataconfig",
				"billfieldtransfer.srcbill", new QFilter[] { new QFilter("id", "=", modelId) }, null);

		String srcTypeName;
		try {
			srcTypeName = ds.iterator().next().getString(0);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		// ds is reassigned to the dataset that DataSourceUtil builds from the config id and the
		// selected master ids. Its field names decide which mapped fields this source really has.
		ds = DataSourceUtil.getDataSetByModel(modelId, masterIdSet);

		List<String> selFields = new ArrayList<>(8);

		Set<String> fields = new HashSet<>(8);
		Collections.addAll(fields, ds.getRowMeta().getFieldNames());

		Set<String> defaultZeroFields = getDefaultZeroCols();

		for (Map.Entry<String, String> entry : fieldNeedMap.entrySet()) {

			// 配置字段
			String destField = entry.getKey();
			String col = entry.getValue();

			// A missing field still gets its output column as a constant, so every source has the
			// same columns. For example, a source without entryentity.projectnumber selects "0L
			// project".
			if (!fields.contains(destField)) {

				if (defaultZeroFields.contains(col)) {
					// 手工添加默认字段,避免联合导致字段丢失
					selFields.add("0L " + col);
				} else {
					selFields.add("null " + col);
				}

			} else {

				// Renames the source field, for example "entryentity.qty AS qty".
				selFields.add(String.format("%s AS %s", destField, col));
			}
		}

		ds = ds.select(selFields.toArray(new String[0]));

		// set value for demand data.
		String[] fieldNames = ds.getRowMeta().getFieldNames();
		List<String> sels = new ArrayList<>(8);

		for (String fieldName : fieldNames) {

			if ("qty".equals(fieldName)) {

				if (isDemand) {
					// A demand of 40 becomes -40.
					sels.add("-1*qty as qty");
				} else {
					sels.add("qty");
				}

			} else {
				sels.add(fieldName);
			}
		}

		// Tags each row with the source bill as a string literal and the config id as a numeric
		// literal.
		sels.add("'" + srcTypeName + "' srctype");
		sels.add(modelId + " config");

		// 组合存储单据标识
		sels.add("billnumber + '_' + cast(billentryseq as String) billtag");

		return ds.select(sels.toArray(new String[0]));
	}

	/**
	 * These six columns get 0L instead of null when a source lacks them. Five of them are the keys
	 * addBalance sorts and compares on.
	 */
	private Set<String> getDefaultZeroCols() {
		Set<String> cols = new HashSet<>(8);
		cols.add("material");
		cols.add("org");
		cols.add("configuredcode");
		cols.add("tracknumber");
		cols.add("auxproperty");
		cols.add("project");
		return cols;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// Columns are returned unchanged.
		return columns;
	}
}
