/*
 * Builds the documents plan report. Calculation details are reduced to one resource per material
 * and joined with planning info and with defective, good and non-standard stock. They are then
 * folded into one row per supply material and supply org, whose date columns sum the demand, and
 * the rows are saved. The queries delegate to CalcProductionForecastUtils and
 * CalcStockForecastUtils. This class renames their quantity columns so the joins and the row
 * builder can tell them apart.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;

/**
 * 交单计划的计算：按供物料和供货组织汇总需求到日期列，并带出良品库、不良品库现存量和非标品数量
 */
public class CalcDocumentsPlanUtils {

	/**
	 * These are the fixed leading columns of each row, in the order createNewDataSet fills them.
	 * Date columns start at ENTRY_FIELDS.length, and index 9 is totalqty.
	 */
	private static final String[] ENTRY_FIELDS = {"material", "materialname", "modelnum", "supplyorg", "demandmodel",
			"operator", "goodprodinvqty", "defprodinvqty", "nonstandardqty", "totalqty"};

	public static DataSet queryMrpCalcDetail(String algoKey, String planNo, RptSchemeInfo rptSchemeInfo) {
		return CalcProductionForecastUtils.queryMrpCalcDetail(algoKey, planNo, rptSchemeInfo);
	}

	/**
	 * 物料加上资源类型去重：一个物料只取它最先出现的资源的明细
	 * @return supmaterial 供物料，supplyorg 供货组织，demanddate 需求日期，demandqty 需求数量
	 */
	public static DataSet dealDatasWithResource(DataSet detailDataSet) {
		// material is renamed supmaterial, so the joins can pair it with the material column of
		// the other datasets.
		return CalcStockForecastUtils.dealDatasWithResource(detailDataSet).select("entryentity.material supmaterial,"
				+ "entryentity.supplyorg supplyorg,entryentity.demanddate demanddate,entryentity.demandqty demandqty");
	}

	/**
	 * 不良品库现存量：计划方案的仓库
	 */
	public static DataSet queryMaterialInvQty(String algoKey, Set<Long> materialIds, Set<Long> storageorg,
			Set<Long> warehouse, Set<Long> location, RptSchemeInfo rptSchemeInfo) {
		// This differs from the good stock query only in its warehouse set and in naming invqty
		// defprodinvqty, so both quantities can sit on one row.
		return CalcProductionForecastUtils.queryMaterialInventory(algoKey, new QFilter("warehouse", "in", warehouse),
				materialIds, storageorg, null, location, rptSchemeInfo).select("material,org,invqty defprodinvqty");
	}

	/**
	 * 良品库现存量：计划方案的良品库
	 */
	public static DataSet queryMaterialGoodInvQty(String algoKey, Set<Long> materialIds, Set<Long> storageorg,
			Set<Long> goodwarehouse, Set<Long> location, RptSchemeInfo rptSchemeInfo) {
		return CalcProductionForecastUtils.queryMaterialInventory(algoKey, new QFilter("warehouse", "in", goodwarehouse),
				materialIds, storageorg, null, location, rptSchemeInfo).select("material,org,invqty goodprodinvqty");
	}

	/**
	 * 非标品总数：标为非标品的现存量
	 * @param orgId 库存组织，0为全部
	 */
	public static DataSet queryMaterialNoStandardQty(String algoKey, long orgId, Set<Long> materialIds) {
		// An orgId of 0 passes null instead of a one-element set. So 0 gives no org limit, and 101
		// limits the query to org 101.
		return CalcProductionForecastUtils.queryMaterialInventory(algoKey, new QFilter("nonstandard", "=", true),
				materialIds, orgId == 0L ? null : Collections.singleton(orgId), null, null, null)
				.select("material,org,invqty nonstandardqty");
	}

	public static DataSet queryMaterialPlanInfo(String algoKey, Set<Long> materialIds, Set<Long> supplyorgIds) {
		return CalcProductionForecastUtils.queryMaterialPlanInfo(algoKey, materialIds, supplyorgIds);
	}

	/**
	 * 明细关联计划信息、不良品库、良品库现存量和非标品数量
	 */
	public static DataSet relateDataSet(DataSet calDetailDataSet, DataSet materialPlanDataSet,
			DataSet materialInvDataSet, DataSet materialGoodDataSet, DataSet materialNoStandardDataSet) {
		// Pairs detail supmaterial with material and supplyorg with org in each right dataset.
		// Each join adds only the fields named after the key pairs.
		String[] on = {"supmaterial", "material", "supplyorg", "org"};
		DataSet dataSet = RptUtils.leftJoin(calDetailDataSet, materialPlanDataSet, on, "operator", "demandmodel");
		dataSet = RptUtils.leftJoin(dataSet, materialInvDataSet, on, "defprodinvqty");
		dataSet = RptUtils.leftJoin(dataSet, materialGoodDataSet, on, "goodprodinvqty");
		return RptUtils.leftJoin(dataSet, materialNoStandardDataSet, on, "nonstandardqty");
	}

	/**
	 * 报表行：需求按供物料和供货组织汇总到日期列，合计为总量
	 */
	public static DataSet createNewDataSet(String algoKey, Map<String, Object> params, DataSet dataSet) {
		Map<Long, Row> materials = new HashMap<>(16);
		Set<Long> materialIds = new HashSet<>(16);
		// Iterates a copy to collect material ids, so dataSet can still be read in the loop below.
		for (Row row : dataSet.copy()) {
			materialIds.add(row.getLong("supmaterial"));
		}
		for (Row row : CalcProductionForecastUtils.queryMaterialBaseInfo(algoKey, null, materialIds)) {
			materials.put(row.getLong("material"), row);
		}
		Map<String, Object[]> rows = new LinkedHashMap<>(16);
		for (Row row : dataSet) {
			// The key is supmaterial_supplyorg, for example 10_20. The first detail for a key
			// creates the row from its base, plan and stock data, and later details only add
			// quantities. LinkedHashMap keeps the rows in first-seen order.
			Object[] values = rows.computeIfAbsent(row.getLong("supmaterial") + "_" + row.getLong("supplyorg"), k -> {
				Row material = materials.get(row.getLong("supmaterial"));
				return RptUtils.newRow(new Object[] {row.getLong("supmaterial"), material.getString("materialname"),
						material.getString("modelnum"), row.getLong("supplyorg"), row.getString("demandmodel"),
						row.getLong("operator"), row.getBigDecimal("goodprodinvqty"), row.getBigDecimal("defprodinvqty"),
						row.getBigDecimal("nonstandardqty"), BigDecimal.ZERO}, params);
			});
			// The total grows only when addToDateColumn reports that the date fell into a column,
			// so totalqty is the sum of the date columns. For example, demands of 5 and 3 in range
			// and 4 out of range give 8.
			if (RptUtils.addToDateColumn(values, ENTRY_FIELDS.length, params, row.getDate("demanddate"),
					row.getBigDecimal("demandqty"))) {
				values[9] = ((BigDecimal) values[9]).add(row.getBigDecimal("demandqty"));
			}
		}
		// Each data type matches ENTRY_FIELDS at the same position; params add the date columns
		// after them.
		return RptUtils.buildDataSet(algoKey, ENTRY_FIELDS, new DataType[] {DataType.LongType, DataType.StringType,
				DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType,
				DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType}, params, rows.values());
	}

	/**
	 * 保存交单计划结果表
	 */
	public static void createDocumentsDatas(DataSet dataSet, String planNo, Map<String, Object> params) {
		// Saves the rows under planNo, using the same fixed fields as the row builder.
		RptUtils.saveRptDatas("mrp_rpt_decuments_datas", dataSet, planNo, params, ENTRY_FIELDS);
	}
}
