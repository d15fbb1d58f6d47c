/*
 * Builds the material stocking forecast for one plan run. Demand details can be cut to one supply
 * resource per material, then are joined with material type, planner and demand model, on-hand
 * stock (threeqty), stock-supplied quantity (invqty), the same run's weekly and monthly release
 * quantities, and quantities suggested for cancellation (dullqty). dealPbomDatas can replace
 * on-hand stock for product family parents through the pbomDatas map. createNewDataSet reads that
 * map while folding details into one row per material and supply org with demand per date column,
 * and createStockDatas saves those rows under the run's number.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;

/**
 * 备料预测的计算：按物料和供应组织汇总需求到日期列，并带出周、月下达量，库存和呆滞数量
 */
public class CalcStockForecastUtils {

	/**
	 * Fixed report columns, where position matters. Fields 0 to 4 are identity fields set one by
	 * one, 5 to 9 are quantities read from joined fields of the same name, and index 8 (threeqty)
	 * can be replaced by the PBOM value. The length marks where the date columns start.
	 */
	private static final String[] ENTRY_FIELDS = {"material", "isserviceuse", "supplyorg", "demandmodel", "operator",
			"weekqty", "invqty", "monthqty", "threeqty", "dullqty"};

	/**
	 * Join pairs linking detail material to material and detail supply org to org, the shape every
	 * per-org source below is renamed to.
	 */
	private static final String[] ON_MATERIAL_ORG = {"entryentity.material", "material", "entryentity.supplyorg", "org"};

	/**
	 * 毛需求明细：计划运算号的全部明细
	 */
	public static DataSet queryMrpCalcDetail(String algoKey, String planNo, RptSchemeInfo rptSchemeInfo) {
		return CalcProductionForecastUtils.queryMrpCalcDetail(algoKey, planNo, rptSchemeInfo);
	}

	/**
	 * 物料加上资源类型去重：一个物料只取它最先出现的资源的明细
	 */
	public static DataSet dealDatasWithResource(DataSet detailDataSet) {
		// Remembers the first supply resource seen for each material, in input order.
		Map<Long, Long> materialResources = new HashMap<>(16);
		String[] fields = detailDataSet.getRowMeta().getFieldNames();
		DataSetBuilder builder = Algo.create(CalcStockForecastUtils.class.getName())
				.createDataSetBuilder(detailDataSet.getRowMeta());
		// Reads a copy so the passed data set stays unread. Kept rows are copied field by field
		// into a new in-memory set with the same meta.
		for (Row row : detailDataSet.copy()) {
			Long resource = materialResources.computeIfAbsent(row.getLong("entryentity.material"),
					k -> row.getLong("entryentity.supplyresource"));
			// Example: material M with rows on resources A, B, A keeps both A rows and drops the B
			// row. Each other material is judged by its own first resource.
			if (resource.equals(row.getLong("entryentity.supplyresource"))) {
				Object[] values = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					values[i] = row.get(fields[i]);
				}
				builder.append(values);
			}
		}
		return builder.build();
	}

	/**
	 * 物料现存量（计划方案的库存范围内）
	 * @return material 物料，org 库存组织，threeqty 现存量
	 */
	public static DataSet queryMaterialInventory(String algoKey, Set<Long> materialIds, Set<Long> storageorg,
			Set<Long> warehouse, Set<Long> location, RptSchemeInfo rptSchemeInfo) {
		// Calls the shared query with no extra filter. Renaming invqty to threeqty keeps it apart
		// from the stock-supplied invqty joined later.
		return CalcProductionForecastUtils.queryMaterialInventory(algoKey, null, materialIds, storageorg, warehouse,
				location, rptSchemeInfo).select("material,org,invqty threeqty");
	}

	/**
	 * 库存可用量：明细中由即时库存供应的数量
	 */
	public static DataSet getInvQtyDataSet(DataSet detailDataSet) {
		// Only details supplied from the real-time inventory entity count. supplyqty is summed per
		// material and supply org, and the keys are renamed to material and org to fit
		// ON_MATERIAL_ORG.
		return detailDataSet.copy().filter("entryentity.supplybillf7 = 'im_inv_realbalance'")
				.groupBy(new String[] {"entryentity.material", "entryentity.supplyorg"})
				.sum("entryentity.supplyqty", "invqty").finish()
				.select("entryentity.material material,entryentity.supplyorg org,invqty");
	}

	/**
	 * 呆滞数量：明细中建议取消的供应数量
	 */
	public static DataSet getDullQtyDataSet(DataSet detailDataSet) {
		// Matches the suggestion text exactly; the summed supplyqty per material and org becomes
		// dullqty.
		return detailDataSet.copy().filter("entryentity.adjustsuggest = '建议取消'")
				.groupBy(new String[] {"entryentity.material", "entryentity.supplyorg"})
				.sum("entryentity.supplyqty", "dullqty").finish()
				.select("entryentity.material material,entryentity.supplyorg org,dullqty");
	}

	public static DataSet queryMaterialBaseInfo(String algoKey, Set<Long> materialIds) {
		// No extra filter is passed to the shared query.
		return CalcProductionForecastUtils.queryMaterialBaseInfo(algoKey, null, materialIds);
	}

	public static DataSet queryMaterialPlanInfo(String algoKey, Set<Long> materialIds, Set<Long> supplyorgIds) {
		return CalcProductionForecastUtils.queryMaterialPlanInfo(algoKey, materialIds, supplyorgIds);
	}

	/**
	 * 周下达量：各计划运算号（单号）的周下达单按物料合计
	 */
	public static DataSet queryWeekQty(String algoKey, RptSchemeInfo rptSchemeInfo) {
		return querySendQty(algoKey, "mrp_weeksendorder", "weekqty");
	}

	/**
	 * 月下达量：各计划运算号（单号）的月下达单按物料合计
	 */
	public static DataSet queryMonthQty(String algoKey, RptSchemeInfo rptSchemeInfo) {
		return querySendQty(algoKey, "mrp_monthsendorder", "monthqty");
	}

	private static DataSet querySendQty(String algoKey, String entityName, String qtyField) {
		// No filter is set, so every bill is read. Grouping by billno and material lets
		// relateDataSet match each detail's plan number to billno and take only that run's
		// quantity.
		return QueryServiceHelper.queryDataSet(algoKey, entityName,
				"billno,entryentity.material material,entryentity.qty " + qtyField, null, null)
				.groupBy(new String[] {"billno", "material"}).sum(qtyField).finish();
	}

	/**
	 * 以明细为中心关联物料、计划信息、现存量、库存可用量、本计划运算号的周月下达量和呆滞数量
	 */
	public static DataSet relateDataSet(DataSet calDetailDataSet, DataSet materialBaseDataSet,
			DataSet materialPlanDataSet, DataSet materialInvDataSet, DataSet invQtyDataSet, DataSet weekQtyDataSet,
			DataSet monthQtyDataSet, DataSet dullQtyDataSet) {
		// Release quantities join on plan number and material only, not org, so every supply org
		// of a material gets the same weekqty and monthqty.
		String[] onSend = {"caculatelog", "billno", "entryentity.material", "material"};
		// Base data adds only materialtype, used to flag service materials. Unmatched joins leave
		// nulls, which createNewDataSet turns into zero.
		DataSet dataSet = RptUtils.leftJoin(calDetailDataSet, materialBaseDataSet,
				new String[] {"entryentity.material", "material"}, "materialtype");
		dataSet = RptUtils.leftJoin(dataSet, materialPlanDataSet, ON_MATERIAL_ORG, "operator", "demandmodel");
		dataSet = RptUtils.leftJoin(dataSet, materialInvDataSet, ON_MATERIAL_ORG, "threeqty");
		dataSet = RptUtils.leftJoin(dataSet, invQtyDataSet, ON_MATERIAL_ORG, "invqty");
		dataSet = RptUtils.leftJoin(dataSet, weekQtyDataSet, onSend, "weekqty");
		dataSet = RptUtils.leftJoin(dataSet, monthQtyDataSet, onSend, "monthqty");
		return RptUtils.leftJoin(dataSet, dullQtyDataSet, ON_MATERIAL_ORG, "dullqty");
	}

	/**
	 * PBOM：需求模型不是MTS、STO的物料若有产品族子项，现存量取子项在供应组织内的现存量
	 * @param pbomDatas 物料_供应组织 -> threeqty 子项现存量
	 */
	public static DataSet dealPbomDatas(String algoKey, DataSet dataSet, Set<Long> supplyorgIds,
			Map<String, Map<String, Object>> pbomDatas) {
		Map<Long, Set<Long>> items = new HashMap<>(16);
		for (Row row : dataSet.copy()) {
			// Any demand model other than MTS or STO, a missing one included, makes the material a
			// candidate; its set is filled from the product family query below.
			if (!"MTS".equals(row.getString("demandmodel")) && !"STO".equals(row.getString("demandmodel"))) {
				items.put(row.getLong("entryentity.material"), new HashSet<>(8));
			}
		}
		DataSet families = QueryServiceHelper.queryDataSet(algoKey, "mds_productfamily", "materielpbom,materielitem",
				new QFilter[] {new QFilter("materielpbom", "in", items.keySet())}, null);
		Set<Long> itemIds = new HashSet<>(16);
		// Family rows are filtered to candidate parents, so the get finds a set. itemIds gathers
		// every child for one inventory query.
		for (Row row : families) {
			items.get(row.getLong("materielpbom")).add(row.getLong("materielitem"));
			itemIds.add(row.getLong("materielitem"));
		}
		Map<String, BigDecimal> itemQtys = new HashMap<>(16);
		// Child stock is read with the supply orgs as storage orgs and no warehouse or location
		// limit, keyed by child_org.
		for (Row row : CalcProductionForecastUtils.queryMaterialInventory(algoKey, null, itemIds, supplyorgIds, null,
				null, null)) {
			itemQtys.put(row.getLong("material") + "_" + row.getLong("org"), row.getBigDecimal("invqty"));
		}
		// Example: parent P in org O with children X and Y stores stock(X,O) + stock(Y,O) as
		// threeqty under P_O, and children without stock count as zero. Candidates without family
		// rows are skipped and keep their own stock.
		for (Row row : dataSet.copy()) {
			Set<Long> rowItems = items.getOrDefault(row.getLong("entryentity.material"), Collections.emptySet());
			if (!rowItems.isEmpty()) {
				BigDecimal qty = BigDecimal.ZERO;
				for (Long item : rowItems) {
					qty = qty.add(itemQtys.getOrDefault(item + "_" + row.getLong("entryentity.supplyorg"), BigDecimal.ZERO));
				}
				pbomDatas.computeIfAbsent(row.getLong("entryentity.material") + "_" + row.getLong("entryentity.supplyorg"),
						k -> new HashMap<>(2)).put("threeqty", qty);
			}
		}
		// The data set comes back unread; this step's output is in pbomDatas.
		return dataSet;
	}

	/**
	 * 报表行：需求按物料和供应组织汇总到日期列
	 */
	public static DataSet createNewDataSet(String algoKey, Map<String, Object> params, DataSet dataSet,
			Map<String, Map<String, Object>> pbomDatas) {
		Map<String, Object[]> rows = new LinkedHashMap<>(16);
		for (Row row : dataSet) {
			String key = row.getLong("entryentity.material") + "_" + row.getLong("entryentity.supplyorg");
			Object[] values = rows.computeIfAbsent(key, k -> {
				// The first detail of each key supplies all fixed values; later details only add
				// demand to date columns.
				Object[] fixValues = new Object[ENTRY_FIELDS.length];
				fixValues[0] = row.getLong("entryentity.material");
				// 物料类型9为服务用料
				fixValues[1] = "9".equals(row.getString("materialtype")) ? "Y" : "N";
				fixValues[2] = row.getLong("entryentity.supplyorg");
				fixValues[3] = row.getString("demandmodel");
				fixValues[4] = row.getLong("operator");
				// Quantities come from the joined fields of the same name, and nulls from
				// unmatched joins become zero. They are taken from that first detail, not summed
				// over later ones.
				for (int i = 5; i < ENTRY_FIELDS.length; i++) {
					BigDecimal qty = row.getBigDecimal(ENTRY_FIELDS[i]);
					fixValues[i] = qty == null ? BigDecimal.ZERO : qty;
				}
				// A PBOM entry replaces the on-hand stock for this material and org with its
				// children's total.
				if (pbomDatas.containsKey(k)) {
					fixValues[8] = pbomDatas.get(k).get("threeqty");
				}
				return RptUtils.newRow(fixValues, params);
			});
			// addToDateColumn skips null dates or quantities; any other quantity is added whatever
			// its sign.
			RptUtils.addToDateColumn(values, ENTRY_FIELDS.length, params, row.getDate("entryentity.demanddate"),
					row.getBigDecimal("entryentity.demandqty"));
		}
		return RptUtils.buildDataSet(algoKey, ENTRY_FIELDS, new DataType[] {DataType.LongType, DataType.StringType,
				DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType,
				DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType}, params, rows.values());
	}

	/**
	 * 保存备料预测结果表
	 */
	public static void createStockDatas(DataSet dataSet, String planNo, Map<String, Object> params) {
		// Saved entries use ENTRY_FIELDS as field names, matching the built data set.
		RptUtils.saveRptDatas("mrp_rpt_stock_datas", dataSet, planNo, params, ENTRY_FIELDS);
	}
}
