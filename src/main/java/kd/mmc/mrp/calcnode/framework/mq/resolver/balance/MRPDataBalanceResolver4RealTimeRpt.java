/*
 * Runs as one MRP step for the real-time supply-demand report. execute fills the requirement and
 * supply tables from the data resource configs of the run's plan program, balance pegs supplies to
 * demands, and resolveDatas turns the tables and pegs into fixed-position rows stored as
 * real_time_rpt_result_ds. resolveDatas is public so saved pegs can be rebuilt into rows with
 * isStatic set. Each row is built by row and then passed through balanceQty, which marks whether
 * it lies in the queried org and plan scope.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 物料供需查询的供需平衡：作为运算步骤，取计划方案的需求和供应数据，按日期先后按数量以供应满足需求，结果行放在本地参数
 * real_time_rpt_result_ds；也把已保存的平衡结果还原为报表行
 */
public class MRPDataBalanceResolver4RealTimeRpt implements IMRPStep {

	/**
	 * These localized labels also mark the row type in column 17, and execute tells demand rows
	 * apart by comparing with ROWTYPE_REQUIRE, so that check and this constant must stay in step.
	 */
	private static final String ROWTYPE_REQUIRE = ResManager.loadKDString("需求行", "MRPDataBalanceResolver4RealTimeRpt_2",
			"mmc-mrp-mservice-calcnode");
	private static final String ROWTYPE_SUPPLY = ResManager.loadKDString("供应行", "MRPDataBalanceResolver4RealTimeRpt_3",
			"mmc-mrp-mservice-calcnode");
	/** 即时库存：库存行 */
	private static final String INVENTORY = "im_inv_realbalance";

	private final IMRPEnvProvider ctx;

	public MRPDataBalanceResolver4RealTimeRpt(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	/**
	 * Both tables must be filled before balance runs, and balance must run before resolveDatas,
	 * which only reads finished pegs. The match flags are packed as project, track number,
	 * configuration code, the order pegKey passes on to row.
	 */
	@Override
	public void execute() {
		ctx.createMaterialTableDatas();
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		DynamicObject planProgram = BusinessDataServiceHelper.loadSingle(ctx.getRunLog().get("plangram"), "mrp_planprogram");
		IMRPDataFetcher fetcher = ctx.createDataFetcher();
		for (DynamicObject entry : planProgram.getDynamicObjectCollection("demandentry")) {
			load(fetcher, entry.getLong("demandconfig_id"), requireTbl);
		}
		for (DynamicObject entry : planProgram.getDynamicObjectCollection("supplyentry")) {
			load(fetcher, entry.getLong("supplyconfig_id"), supplyTbl);
		}
		// The header field count sizes every report row; row and balanceQty write up to column 31,
		// so it must be at least 32.
		int fieldCount = ((RowMeta) ctx.getLocalParams("real_time_rpt_dataset_header")).getFieldCount();
		Long planScopeId = (Long) ctx.getLocalParams("real_time_rpt_planscope_id");
		Long orgId = (Long) ctx.getLocalParams("real_time_rpt_queryorgid");
		boolean[] matches = {(Boolean) ctx.getLocalParams("real_time_rpt_isshowproject"),
				(Boolean) ctx.getLocalParams("real_time_rpt_isshowtracknumber"),
				(Boolean) ctx.getLocalParams("real_time_rpt_isshowconfigrecode")};
		List<Object[]> rows = resolveDatas(ctx, requireTbl, supplyTbl,
				balance(requireTbl, supplyTbl, fieldCount, planScopeId, orgId, matches), false, fieldCount, planScopeId,
				(String) ctx.getLocalParams("real_time_rpt_innercoptype"), matches[0], matches[1], matches[2], orgId);
		boolean showDemand = (Boolean) ctx.getLocalParams("real_time_rpt_is_showdemand");
		boolean showSupply = (Boolean) ctx.getLocalParams("real_time_rpt_is_showsupply");
		// Filtering after balancing means hidden rows still consumed or supplied quantity: demand
		// rows go when showing demands is off, all others when showing supplies is off.
		rows.removeIf(row -> ROWTYPE_REQUIRE.equals(row[17]) ? !showDemand : !showSupply);
		ctx.putLocalParam("real_time_rpt_result_ds", rows);
	}

	/**
	 * 数据资源配置的数据（运算物料的）填入需求或供应表：目标字段entryentity.x填入列x，日期存为毫秒数
	 */
	@SuppressWarnings("unchecked")
	private void load(IMRPDataFetcher fetcher, long configId, AbstractResModelDataTable table) {
		Set<Long> materialIds = (Set<Long>) ctx.getLocalParams(MtPlanInfoModel.MATERIAL_IDS);
		DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "mrp_resource_dataconfig");
		// Null columns and filter ask for every target field of the config with no source filter.
		DataSet dataSet = fetcher.queryDatas(String.valueOf(configId), null, null, false);
		String[] fields = dataSet.getRowMeta().getFieldNames();
		for (Row row : dataSet) {
			Object[] values = new Object[table.getColIdx().size()];
			for (String field : fields) {
				// Drops the prefix up to the first dot, so entryentity.qty fills column qty; a
				// name without a dot is used whole because indexOf gives -1, and fields with no
				// column are skipped.
				Integer colIdx = table.getColIdx().get(field.substring(field.indexOf('.') + 1));
				Object value = row.get(field);
				if (colIdx != null) {
					// Dates are kept as epoch milliseconds, the form balance sorts on and row
					// turns back into a Timestamp.
					values[colIdx] = value instanceof java.util.Date ? ((java.util.Date) value).getTime() : value;
				}
			}
			// Each row is tagged with the config's source bill and id; inventory rows are later
			// recognised by this bill entity, and row copies the id into column 15.
			values[table.getColIdx().get(RequireField.BILL_ENTITY.getName())] = config.getString("billfieldtransfer.srcbill");
			values[table.getColIdx().get(CommonField.__MODEL_NUMBER__.name())] = configId;
			if (materialIds.contains(MRPUtil.convert(values[table.getColIdx().get(RequireField.MATERIAL.getName())], 0L))) {
				table.fill(values);
			}
		}
	}

	/**
	 * 按数量以供应满足需求：参与平衡的需求按日期先后，从最早的（库存在前）、参与平衡且追溯维度相同的供应中取仍需的数量，
	 * 供应余下的数量留给后面的需求
	 * @param matches 是否追溯项目、跟踪号、配置号
	 */
	private static List<RSMapping> balance(RequirementDataTable requireTbl, SupplymentDataTable supplyTbl, int fieldCount,
			Long planScopeId, Long orgId, boolean[] matches) {
		// supplyKeys and rests are keyed by the table index i but read back through getRowIdx, so
		// fetchRow(i) must report index i.
		List<RowData> supplys = new ArrayList<>(supplyTbl.size());
		Map<Integer, List<Object>> supplyKeys = new HashMap<>(16);
		Map<Integer, BigDecimal> rests = new HashMap<>(16);
		for (int i = 0; i < supplyTbl.size(); i++) {
			RowData supply = supplyTbl.fetchRow(i);
			List<Object> key = pegKey(supply, fieldCount, planScopeId, orgId, matches, SupplyField.SUPPLYORGUNIT.getName(),
					SupplyField.QTY.getName());
			// Supplies outside the queried org or plan scope get no key and never enter the
			// pegging list.
			if (key != null) {
				supplys.add(supply);
				supplyKeys.put(i, key);
				rests.put(i, MRPUtil.convert(supply.get(SupplyField.QTY.getName()), BigDecimal.ZERO));
			}
		}
		// Inventory comes first because false sorts before true, then dates in milliseconds, so
		// older supply is used up before newer.
		supplys.sort(Comparator.comparing((RowData s) -> !INVENTORY.equals(s.get(SupplyField.BILL_ENTITY.getName())))
				.thenComparing(s -> MRPUtil.convert(s.get(SupplyField.DATE.getName()), 0L)));
		List<RequireRowData> requires = new ArrayList<>(requireTbl.size());
		for (int i = 0; i < requireTbl.size(); i++) {
			requires.add(requireTbl.fetchRow(i));
		}
		// Every demand gets a mapping, out-of-scope ones included, and demands are served earliest
		// date first.
		requires.sort(Comparator.comparing(r -> MRPUtil.convert(r.get(RequireField.DATE.getName()), 0L)));
		List<RSMapping> mappings = new ArrayList<>(requires.size());
		for (RequireRowData require : requires) {
			RSMapping mapping = new RSMapping();
			mapping.setRequire(require);
			mapping.setSupplys(new ArrayList<>(4));
			mapping.setSupplyQtys(new ArrayList<>(4));
			List<Object> key = pegKey(require, fieldCount, planScopeId, orgId, matches,
					RequireField.PRODUCTIONORGUNIT.getName(), RequireField.QTY.getName());
			// An out-of-scope demand needs zero, so the loop breaks before key.equals could meet a
			// null key; zero or negative quantities take nothing either.
			BigDecimal need = key == null ? BigDecimal.ZERO
					: MRPUtil.convert(require.get(RequireField.QTY.getName()), BigDecimal.ZERO);
			for (RowData supply : supplys) {
				if (need.signum() <= 0) {
					break;
				}
				BigDecimal rest = rests.get(supply.getRowIdx());
				// Example: need 10 against inventory with 4 left and a purchase with 8 left, same
				// key: 4 is taken, then 6, the purchase keeps 2, and the mapping holds both with
				// quantities 4 and 6.
				if (rest.signum() > 0 && key.equals(supplyKeys.get(supply.getRowIdx()))) {
					BigDecimal qty = need.min(rest);
					rests.put(supply.getRowIdx(), rest.subtract(qty));
					need = need.subtract(qty);
					mapping.getSupplys().add(supply);
					mapping.getSupplyQtys().add(qty);
				}
			}
			mappings.add(mapping);
		}
		return mappings;
	}

	/**
	 * 参与平衡的行的追溯维度（配置号、跟踪号、项目，不追溯的为0）；不参与平衡的行为空
	 */
	private static List<Object> pegKey(RowData data, int fieldCount, Long planScopeId, Long orgId, boolean[] matches,
			String orgField, String qtyField) {
		// Builds the key from a report row, so a flag turned off yields 0 in its column and that
		// dimension always matches.
		Object[] row = balanceQty(row(data, fieldCount, false, matches[0], matches[1], matches[2], orgField, qtyField),
				planScopeId, orgId);
		// balanceQty leaves column 31 null for rows outside the queried org or plan scope, and
		// those get no key; with all flags off every in-scope key is [0, 0, 0].
		return row[31] == null ? null : Arrays.asList(row[8], row[9], row[11]);
	}

	/**
	 * 需求和供应的报表行（需求数量为负、供应为正；需求行的行类型为“需求行”；库存行的isinvrow为0，日期为运算日期，排在前面，
	 * 其余按项目、跟踪号、日期）；组织、计划范围与查询的不同的行不参与平衡，结存为空；剩余数量为需求未被满足、供应未被取用的数量
	 * @param isStatic 由已保存的运算明细还原：数据来源为文本
	 * @param fieldCount 报表行的列数
	 */
	public static List<Object[]> resolveDatas(IMRPEnvProvider env, RequirementDataTable requireTbl,
			SupplymentDataTable supplyTbl, Collection<RSMapping> mappings, boolean isStatic, int fieldCount,
			Long planScopeId, String innercoptype, boolean isProjectMatch, boolean isTrackMatch,
			boolean isConfigureCodeMatch, Long orgId) {
		// demandsOfSupply and takenQtys are keyed by supply row index, supplysOfDemand and metQtys
		// by demand row index; requires keeps mapping order, which the stable final sort preserves
		// among ties.
		Map<Integer, List<RowData>> demandsOfSupply = new HashMap<>(16);
		Map<Integer, RequireRowData> requires = new LinkedHashMap<>(16);
		Map<Integer, List<RowData>> supplysOfDemand = new HashMap<>(16);
		Map<Integer, BigDecimal> metQtys = new HashMap<>(16);
		Map<Integer, BigDecimal> takenQtys = new HashMap<>(16);
		for (RSMapping mapping : mappings) {
			int requireIdx = mapping.getRequire().getRowIdx();
			requires.put(requireIdx, mapping.getRequire());
			List<RowData> supplys = mapping.getSupplys() == null ? new ArrayList<>(0) : mapping.getSupplys();
			supplysOfDemand.put(requireIdx, supplys);
			for (int j = 0; j < supplys.size(); j++) {
				RowData supply = supplys.get(j);
				// 已保存的运算明细中，供应数量即满足该需求的数量
				BigDecimal qty = mapping.getSupplyQtys() == null
						? MRPUtil.convert(supply.get(SupplyField.QTY.getName()), BigDecimal.ZERO) : mapping.getSupplyQtys().get(j);
				// A supply pegged to several demands sums them; e.g. 6 and 2 give takenQtys 8.
				demandsOfSupply.computeIfAbsent(supply.getRowIdx(), k -> new ArrayList<>(2)).add(mapping.getRequire());
				metQtys.merge(requireIdx, qty, BigDecimal::add);
				takenQtys.merge(supply.getRowIdx(), qty, BigDecimal::add);
			}
		}
		// Only demands present in mappings become rows, while every supply table row does.
		List<Object[]> rows = new ArrayList<>(requires.size() + supplyTbl.size());
		for (RequireRowData require : requires.values()) {
			Object[] row = row(require, fieldCount, isStatic, isProjectMatch, isTrackMatch, isConfigureCodeMatch,
					RequireField.PRODUCTIONORGUNIT.getName(), RequireField.QTY.getName());
			List<RowData> supplys = supplysOfDemand.get(require.getRowIdx());
			BigDecimal supplyQty = metQtys.getOrDefault(require.getRowIdx(), BigDecimal.ZERO);
			// Demands show negative; balanceQty runs after this, so an in-scope demand's balance
			// column carries the negated quantity too.
			row[4] = ((BigDecimal) row[4]).negate();
			row[17] = ROWTYPE_REQUIRE;
			row[18] = row[0];
			row[21] = require.get(RequireField.MATERIALATTR.getName()) == null ? null
					: String.valueOf(require.get(RequireField.MATERIALATTR.getName()));
			row[24] = 1;
			// Remaining demand is quantity minus met quantity, floored at zero: 10 with 4 met
			// gives 6, with 12 met gives 0.
			row[29] = row[4] == null ? null : ((BigDecimal) row[4]).negate().subtract(supplyQty).max(BigDecimal.ZERO);
			row[30] = billNumbers(supplys, SupplyField.BILLNUMBER.getName());
			rows.add(balanceQty(row, planScopeId, orgId));
		}
		for (int i = 0; i < supplyTbl.size(); i++) {
			RowData supply = supplyTbl.fetchRow(i);
			Object[] row = row(supply, fieldCount, isStatic, isProjectMatch, isTrackMatch, isConfigureCodeMatch,
					SupplyField.SUPPLYORGUNIT.getName(), SupplyField.QTY.getName());
			List<RowData> demands = demandsOfSupply.getOrDefault(i, new ArrayList<>(0));
			row[17] = ROWTYPE_SUPPLY;
			// With inner co-op type B, a pegged supply shows its first demand's production org;
			// otherwise its own org.
			row[18] = "B".equals(innercoptype) && !demands.isEmpty() ? demands.get(0).get(RequireField.PRODUCTIONORGUNIT.getName())
					: row[0];
			row[24] = INVENTORY.equals(row[14]) ? 0 : 1;
			if (row[3] == null && INVENTORY.equals(row[14])) {
				// 库存在运算日期可用
				row[3] = new Timestamp(env.getRunLog().getDate("startdate").getTime());
			}
			// Remaining supply is quantity minus what demands took, e.g. 8 with 6 taken leaves 2;
			// unlike the demand side it is not floored.
			row[29] = ((BigDecimal) row[4]).subtract(takenQtys.getOrDefault(i, BigDecimal.ZERO));
			row[30] = billNumbers(demands, RequireField.BILLNUMBER.getName());
			rows.add(balanceQty(row, planScopeId, orgId));
		}
		// 库存行在前，其余按项目、跟踪号（日、周、月的结存按跟踪号累计）、日期
		rows.sort(Comparator.comparing((Object[] row) -> (Integer) row[24]).thenComparing(row -> (Long) row[11])
				.thenComparing(row -> (Long) row[9])
				.thenComparing(row -> (Timestamp) row[3], Comparator.nullsFirst(Comparator.naturalOrder())));
		return rows;
	}

	/**
	 * 需求或供应行的公共列：列的顺序为报表行的32列
	 */
	private static Object[] row(RowData data, int fieldCount, boolean isStatic, boolean isProjectMatch,
			boolean isTrackMatch, boolean isConfigureCodeMatch, String orgField, String qtyField) {
		// Callers fill columns 17, 18, 21, 24, 29 and 30, balanceQty fills 31, and 20, 26 and 27
		// stay null.
		Object[] row = new Object[fieldCount];
		Object model = data.get(CommonField.__MODEL_NUMBER__.name());
		// Shared columns are read by RequireField names from both tables; only the org and
		// quantity names vary by caller.
		Object date = data.get(RequireField.DATE.getName());
		Long billDate = date == null ? null : MRPUtil.convert(date, 0L);
		row[0] = MRPUtil.convert(data.get(orgField), 0L);
		row[1] = MRPUtil.convert(data.get(RequireField.MATERIAL.getName()), 0L);
		row[2] = MRPUtil.convert(data.get(RequireField.BASEUNIT.getName()), 0L);
		row[3] = billDate == null ? null : new Timestamp(billDate);
		row[4] = MRPUtil.convert(data.get(qtyField), BigDecimal.ZERO);
		row[5] = MRPUtil.convert(data.get(RequireField.BILLID.getName()), 0L);
		row[6] = data.get(RequireField.BILLNUMBER.getName());
		row[7] = MRPUtil.convert(data.get(RequireField.BILLENTRYSEQ.getName()), 0L).intValue();
		// A dimension not traced is fixed at 0, so it splits neither pegging keys nor the report
		// sort.
		row[8] = isConfigureCodeMatch ? MRPUtil.convert(data.get(RequireField.CONFIGUREDCODE.getName()), 0L) : 0L;
		row[9] = isTrackMatch ? MRPUtil.convert(data.get(RequireField.TRACKNUMBER.getName()), 0L) : 0L;
		row[10] = MRPUtil.convert(data.get(RequireField.MATERIALFLEXPROPS.getName()), 0L);
		row[11] = isProjectMatch ? MRPUtil.convert(data.get(RequireField.PROJECTNUMBER.getName()), 0L) : 0L;
		row[12] = MRPUtil.convert(data.get(RequireField.PLANSCOPE.getName()), 0L);
		row[13] = MRPUtil.convert(data.get(RequireField.WAREHOUSE.getName()), 0L);
		row[14] = data.get(RequireField.BILL_ENTITY.getName()) == null ? null : String.valueOf(data.get(RequireField.BILL_ENTITY.getName()));
		// A live run stores the config id as a number in column 15; a restored row stores the
		// model value as text in column 25 instead.
		row[15] = isStatic ? null : MRPUtil.convert(model, 0L);
		// Bill number and entry sequence, e.g. A and 3 give A_3.
		row[16] = row[6] + "_" + row[7];
		row[19] = MRPUtil.convert(data.get(RequireField.SUPPLIER.getName()), 0L);
		row[22] = MRPUtil.convert(data.get(RequireField.ONWORKQTY.getName()), BigDecimal.ZERO);
		row[23] = MRPUtil.convert(data.get(RequireField.PICKEDQTY.getName()), BigDecimal.ZERO);
		row[25] = isStatic && model != null ? String.valueOf(model) : null;
		row[28] = BigDecimal.ZERO;
		return row;
	}

	/**
	 * 参与平衡的行（组织为查询组织、计划范围为查询的计划范围）结存取数量，其他为空
	 */
	private static Object[] balanceQty(Object[] row, Long planScopeId, Long orgId) {
		// A null or zero org or plan scope means no limit; query org 100 against row org 200
		// leaves column 31 null.
		boolean sameOrg = orgId == null || orgId == 0L || orgId.equals(row[0]);
		boolean samePlanScope = planScopeId == null || planScopeId == 0L || planScopeId.equals(row[12]);
		row[31] = sameOrg && samePlanScope ? row[4] : null;
		return row;
	}

	/**
	 * Joins distinct non-empty bill numbers in first-seen order: A, B, A and an empty one give
	 * A,B; no rows give an empty string.
	 */
	private static String billNumbers(List<? extends RowData> rows, String billNumberField) {
		StringJoiner numbers = new StringJoiner(",");
		Set<Object> seen = new HashSet<>(4);
		rows.stream().map(r -> r.get(billNumberField)).filter(n -> n != null && !n.toString().isEmpty() && seen.add(n)).forEach(n -> numbers.add(n.toString()));
		return numbers.toString();
	}
}
