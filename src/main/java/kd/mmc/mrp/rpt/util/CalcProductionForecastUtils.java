/*
 * Builds the planned production forecast report for one plan run. The run's demand details are
 * joined with material names, planner and demand model, and on-hand stock. createNewDataSet then
 * folds them into one row per material and supply org, with a quantity per date column, netting
 * stock against the earliest columns first, and createForecastDatas saves the rows. getPlanInfos
 * supplies the stock scope sets that queryMaterialInventory filters by. createNewDataSet and
 * createForecastDatas must receive the same params map from RptUtils.createParams, so row widths
 * match the column list.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;

/**
 * 计划生产预测的计算：按物料和供应组织汇总需求，先用现存量冲减，余下的按日期列分布
 */
public class CalcProductionForecastUtils {

	/**
	 * Fixed report columns in row order. createNewDataSet writes index 3 (isdemandmaterial) and
	 * index 7 (qty) by position, and the array length is where the date columns begin, so
	 * reordering or adding a field shifts every date column.
	 */
	private static final String[] ENTRY_FIELDS = {"offeringid", "offeringno", "offeringname", "isdemandmaterial",
			"supplyorg", "demandmodel", "operator", "qty"};

	/**
	 * 计划方案的库存范围
	 * @return storageorg 库存组织、warehouse 仓库（不良品库）、location 库位、goodwarehouse 良品库的id，未设置时为空集合
	 */
	public static Map<String, Set<Long>> getPlanInfos(String algoKey, long planId) {
		// Each key is put with an empty set before the query, so callers can read all four even
		// when the plan has no entries.
		String[] keys = {"storageorg", "warehouse", "location", "goodwarehouse"};
		Map<String, Set<Long>> planInfos = new HashMap<>(4);
		for (String key : keys) {
			planInfos.put(key, new HashSet<>(8));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_planprogram",
				"entryentity.storageorg storageorg,entryentity.warehouse warehouse,entryentity.location location,"
						+ "entryentity.goodwarehouse goodwarehouse",
				new QFilter[] {new QFilter("id", "=", planId)}, null);
		for (Row row : dataSet) {
			for (String key : keys) {
				Long id = row.getLong(key);
				// Null and zero ids are left out, so an unset column on an entry adds nothing to
				// the stock scope.
				if (id != null && id != 0L) {
					planInfos.get(key).add(id);
				}
			}
		}
		return planInfos;
	}

	/**
	 * 计划运算需求跟踪表：计划运算号的全部明细
	 */
	public static DataSet queryMrpCalcDetail(String algoKey, String planNo, RptSchemeInfo rptSchemeInfo) {
		String fields = "caculatelog,entryentity.material,entryentity.supplyorg,entryentity.demanddate,"
				+ "entryentity.supplyresource,entryentity.demandqty,entryentity.supplyqty,entryentity.supplybillf7,"
				+ "entryentity.adjustsuggest";
		// Ordered by entry id. createNewDataSet keeps the first row's names and plan info for each
		// material and org, so this order decides which row that is.
		return QueryServiceHelper.queryDataSet(algoKey, "mrp_calcdetail", fields,
				new QFilter[] {new QFilter("caculatelog", "=", planNo)}, "entryentity.id");
	}

	/**
	 * 物料基础资料
	 * @param filter 另加的条件，可为null
	 */
	public static DataSet queryMaterialBaseInfo(String algoKey, QFilter filter, Set<Long> materialIds) {
		// The aliases material, materialnumber and materialname match the names the joins in
		// createRefrenceDataSet read from the right side.
		return QueryServiceHelper.queryDataSet(algoKey, "bd_material",
				"id material,number materialnumber,name materialname,modelnum,materialtype",
				new QFilter[] {new QFilter("id", "in", materialIds), filter}, null);
	}

	/**
	 * 物料计划信息：物料、组织的计划员，及制造策略组中优先级最高的制造策略的需求模型
	 */
	public static DataSet queryMaterialPlanInfo(String algoKey, Set<Long> materialIds, Set<Long> supplyorgIds) {
		// One row comes back per strategy entry, sorted by strategy priority descending, so the
		// first row seen for a material and org carries the highest-priority demand model.
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_materialplan",
				"masterid material,createorg org,planner operator,"
						+ "manufacturegroup.entryentity.strategynumber.demandmodel demandmodel",
				new QFilter[] {new QFilter("masterid", "in", materialIds), new QFilter("createorg", "in", supplyorgIds)},
				"manufacturegroup.entryentity.priority desc");
		Map<String, Object[]> plans = new LinkedHashMap<>(16);
		for (Row row : dataSet) {
			// putIfAbsent keeps only that first row per material_org key, and the LinkedHashMap
			// keeps the query order in the built data set.
			plans.putIfAbsent(row.getLong("material") + "_" + row.getLong("org"), new Object[] {row.getLong("material"),
					row.getLong("org"), row.getLong("operator"), row.getString("demandmodel")});
		}
		// The result is rebuilt in memory with a fixed meta, so the join in createRefrenceDataSet
		// sees exactly material, org, operator and demandmodel, with one row per pair.
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(
				new String[] {"material", "org", "operator", "demandmodel"},
				new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType}));
		plans.values().forEach(builder::append);
		return builder.build();
	}

	/**
	 * 物料现存量：计划方案的库存组织、仓库、库位内，按物料和库存组织合计基本数量
	 * @param filter 另加的条件，可为null
	 * @return material 物料，org 库存组织，invqty 现存量
	 */
	public static DataSet queryMaterialInventory(String algoKey, QFilter filter, Set<Long> materialIds,
			Set<Long> storageorg, Set<Long> warehouse, Set<Long> location, RptSchemeInfo rptSchemeInfo) {
		// A null or empty scope set yields no condition for that dimension, so stock is then
		// summed across all orgs, warehouses or locations.
		QFilter[] filters = {new QFilter("material", "in", materialIds), filter,
				storageorg == null || storageorg.isEmpty() ? null : new QFilter("org", "in", storageorg),
				warehouse == null || warehouse.isEmpty() ? null : new QFilter("warehouse", "in", warehouse),
				location == null || location.isEmpty() ? null : new QFilter("location", "in", location)};
		// Summing baseqty per material and org gives one invqty row per pair, so the later left
		// join adds at most one stock value to each detail row.
		return QueryServiceHelper.queryDataSet(algoKey, "im_inv_realbalance", "material,org,baseqty", filters, null)
				.groupBy(new String[] {"material", "org"}).sum("baseqty", "invqty").finish();
	}

	/**
	 * 需求明细关联物料、计划信息和现存量
	 */
	public static DataSet createRefrenceDataSet(DataSet detailDataSet, DataSet materialBaseDataSet,
			DataSet materialPlanDataSet, DataSet materialInvDataSet) {
		// on holds left/right field pairs. The material base join uses just the first pair because
		// base data has no org, while plan info and stock match on both material and supply org.
		// Details without a match keep null in the added fields.
		String[] on = {"entryentity.material", "material", "entryentity.supplyorg", "org"};
		DataSet dataSet = RptUtils.leftJoin(detailDataSet, materialBaseDataSet, new String[] {on[0], on[1]},
				"materialnumber", "materialname");
		dataSet = RptUtils.leftJoin(dataSet, materialPlanDataSet, on, "operator", "demandmodel");
		return RptUtils.leftJoin(dataSet, materialInvDataSet, on, "invqty");
	}

	/**
	 * 报表行：供应类型内的需求按物料和供应组织汇总到日期列，该组织的现存量从最早的日期列起冲减
	 * @param source 供应类型，为空时不限
	 */
	public static DataSet createNewDataSet(String algoKey, Map<String, Object> params, DataSet dataSet,
			List<Long> source) {
		Map<String, Object[]> rows = new LinkedHashMap<>(16);
		Map<String, BigDecimal> invQtys = new HashMap<>(16);
		for (Row row : dataSet) {
			// source must be non-null. An empty list keeps every detail; otherwise only details
			// whose supply resource is listed are counted.
			if (!source.isEmpty() && !source.contains(row.getLong("entryentity.supplyresource"))) {
				continue;
			}
			String key = row.getLong("entryentity.material") + "_" + row.getLong("entryentity.supplyorg");
			// The first detail of a key fixes names, demand model, operator and starting stock for
			// that row; later details only add quantities.
			Object[] values = rows.computeIfAbsent(key, k -> {
				// Stock missing after the join counts as zero.
				invQtys.put(k, row.getBigDecimal("invqty") == null ? BigDecimal.ZERO : row.getBigDecimal("invqty"));
				return RptUtils.newRow(new Object[] {row.getLong("entryentity.material"), row.getString("materialnumber"),
						row.getString("materialname"), Boolean.FALSE, row.getLong("entryentity.supplyorg"),
						row.getString("demandmodel"), row.getLong("operator"), BigDecimal.ZERO}, params);
			});
			BigDecimal demandQty = row.getBigDecimal("entryentity.demandqty");
			// Only positive demand quantities are added. isdemandmaterial turns true once any of
			// them lands in a date column, so a row with only zero, negative or undated demand
			// stays false with all-zero columns.
			if (demandQty != null && demandQty.signum() > 0 && RptUtils.addToDateColumn(values, ENTRY_FIELDS.length,
					params, row.getDate("entryentity.demanddate"), demandQty)) {
				values[3] = Boolean.TRUE;
			}
		}
		// Netting pass: stock is used up column by column from the earliest date. Example: stock
		// 30 and columns 10, 25, 5 give 0 (20 left), 5 (0 left) and 5, so qty is 10.
		for (Map.Entry<String, Object[]> row : rows.entrySet()) {
			Object[] values = row.getValue();
			BigDecimal invQty = invQtys.get(row.getKey());
			BigDecimal total = BigDecimal.ZERO;
			for (int i = ENTRY_FIELDS.length; i < values.length; i++) {
				BigDecimal qty = (BigDecimal) values[i];
				// Net is what the column's demand exceeds the remaining stock by, never below
				// zero. The next line lowers stock by the part of this column it covered.
				BigDecimal netQty = qty.subtract(invQty).max(BigDecimal.ZERO);
				invQty = invQty.subtract(qty.subtract(netQty));
				total = total.add(netQty);
				values[i] = netQty;
			}
			// qty holds the sum of the net quantities over all date columns.
			values[7] = total;
		}
		return RptUtils.buildDataSet(algoKey, ENTRY_FIELDS, new DataType[] {DataType.LongType, DataType.StringType,
				DataType.StringType, DataType.BooleanType, DataType.LongType, DataType.StringType, DataType.LongType,
				DataType.BigDecimalType}, params, rows.values());
	}

	/**
	 * 保存计划生产预测结果表
	 */
	public static void createForecastDatas(DataSet dataSet, String planNo, Map<String, Object> params) {
		// ENTRY_FIELDS names both the data set columns and the saved entry fields, so the two must
		// stay equal.
		RptUtils.saveRptDatas("mrp_rpt_production_datas", dataSet, planNo, params, ENTRY_FIELDS);
	}
}
