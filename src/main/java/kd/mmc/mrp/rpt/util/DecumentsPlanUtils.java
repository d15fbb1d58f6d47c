/*
 * Helpers for an import: unit rounding settings are turned into RoundingMode values and applied to
 * numbers. importSaveData resolves newly added material and supply org numbers to ids, finds the
 * plan run's stock scope, and joins plan info and three stock quantities onto each new row.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 交单计划导入的公共方法
 */
public class DecumentsPlanUtils {

	/**
	 * 计量单位的舍入方式：1 四舍五入，2 舍位，3 进位
	 */
	public static int getRoundValue(String precisionaccount) {
		// Returns a RoundingMode ordinal, which getScaleBigdecimal turns back into the enum. "2"
		// gives DOWN (ordinal 1), "3" gives UP (0), and any other value, "1" included, gives
		// HALF_UP (4). A null argument throws in the string switch.
		switch (precisionaccount) {
			case "2":
				return RoundingMode.DOWN.ordinal();
			case "3":
				return RoundingMode.UP.ordinal();
			default:
				return RoundingMode.HALF_UP.ordinal();
		}
	}

	/**
	 * 按精度和舍入方式处理数值
	 */
	public static BigDecimal getScaleBigdecimal(BigDecimal value, int precision, int roundMode) {
		// roundMode must be a valid RoundingMode ordinal, such as one from getRoundValue, and
		// value must be non-null. Example: 2.345 at precision 2 becomes 2.35 with HALF_UP and 2.34
		// with DOWN.
		return value.setScale(precision, RoundingMode.values()[roundMode]);
	}

	/**
	 * 新增行（物料编码_供应组织编码）的物料、供应组织、计划信息，以及良品库（baseqty1）、不良品库（baseqty2）现存量和非标品数量（baseqty3）
	 * @param planNumber 计划运算号
	 * @return 每个新增行一行，没有新增行时为null
	 */
	public static DataSet importSaveData(String planNumber, Map<String, Map<String, Object>> newDataMap,
			Map<String, List<Map<String, Object>>> newEntryDataMap, Date now, long userId) {
		// No new rows means nothing to query and a null result, which callers must handle.
		if (newDataMap.isEmpty()) {
			return null;
		}
		String algoKey = DecumentsPlanUtils.class.getName();
		// Numbers are gathered into sets so each material and org is queried once.
		Set<String> materialNumbers = new HashSet<>(16);
		Set<String> orgNumbers = new HashSet<>(16);
		for (Map<String, Object> data : newDataMap.values()) {
			materialNumbers.add((String) data.get("materialNumber"));
			orgNumbers.add((String) data.get("supplyOrgNumber"));
		}
		Map<String, Row> materials = new HashMap<>(16);
		for (Row row : QueryServiceHelper.queryDataSet(algoKey, "bd_material", "id,number,name,modelnum",
				new QFilter[] {new QFilter("number", "in", materialNumbers)}, null)) {
			materials.put(row.getString("number"), row);
		}
		Map<String, Long> orgs = new HashMap<>(16);
		for (Row row : QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,number",
				new QFilter[] {new QFilter("number", "in", orgNumbers)}, null)) {
			orgs.put(row.getString("number"), row.getLong("id"));
		}
		Set<Long> materialIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(
				new String[] {"supmaterial", "materialNumber", "name", "modelnum", "supplyorg", "supplyOrgNumber"},
				new DataType[] {DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,
						DataType.LongType, DataType.StringType}));
		// Every material and supply org number must exist in the queried data, since the lookups
		// are used without null checks.
		for (Map<String, Object> data : newDataMap.values()) {
			Row material = materials.get(data.get("materialNumber"));
			Long org = orgs.get(data.get("supplyOrgNumber"));
			materialIds.add(material.getLong("id"));
			orgIds.add(org);
			builder.append(new Object[] {material.getLong("id"), material.getString("number"), material.getString("name"),
					material.getString("modelnum"), org, data.get("supplyOrgNumber")});
		}
		// The plan number leads to its calculation log, whose plan program gives the stock scope;
		// the log must exist.
		DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log", "plangram",
				new QFilter[] {new QFilter("number", "=", planNumber)});
		Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(algoKey, log.getLong("plangram"));
		// The new rows are joined with plan info and three stock measures. The plan's warehouse
		// set goes to queryMaterialInvQty and its goodwarehouse set to queryMaterialGoodInvQty,
		// both within the plan's storage orgs and locations.
		DataSet dataSet = CalcDocumentsPlanUtils.relateDataSet(builder.build(),
				CalcDocumentsPlanUtils.queryMaterialPlanInfo(algoKey, materialIds, orgIds),
				CalcDocumentsPlanUtils.queryMaterialInvQty(algoKey, materialIds, planInfo.get("storageorg"),
						planInfo.get("warehouse"), planInfo.get("location"), null),
				CalcDocumentsPlanUtils.queryMaterialGoodInvQty(algoKey, materialIds, planInfo.get("storageorg"),
						planInfo.get("goodwarehouse"), planInfo.get("location"), null),
				CalcDocumentsPlanUtils.queryMaterialNoStandardQty(algoKey, 0L, materialIds));
		// The good, defective and non-standard quantities are renamed baseqty1, baseqty2 and
		// baseqty3 for the import rows.
		return dataSet.select("supmaterial,materialNumber,name,modelnum,supplyorg,supplyOrgNumber,operator,demandmodel,"
				+ "goodprodinvqty baseqty1,defprodinvqty baseqty2,nonstandardqty baseqty3");
	}
}
