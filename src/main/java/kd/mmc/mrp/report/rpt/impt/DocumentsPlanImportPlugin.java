/*
 * Imports per-date plan quantities from an Excel sheet into the plan stored for one calculation
 * number. It updates rows that already exist and inserts new ones. The sheet arrives as row
 * events: the third row gives the column layout, the first data row loads the stored plan and
 * checks that the sheet's date columns match it, and each later row is validated and keyed by
 * material number plus supply organization number. Keys already stored produce SQL parameter
 * arrays for changed totals, remarks and per-date values, while unseen keys are collected in maps
 * and written after parsing with newly generated ids. Any message left in errorMsg after parsing
 * stops every write.
 */
package kd.mmc.mrp.report.rpt.impt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.rpt.impt.util.AbstractForecastImportPlugin;
import kd.mmc.mrp.report.rpt.impt.util.ExcelEventParser;
import kd.mmc.mrp.report.rpt.impt.util.FctSheetContentHandler;
import kd.mmc.mrp.rpt.util.DecumentsPlanUtils;

/**
 * Import plugin whose dealData drives the whole run; the other methods build the queries, SQL text
 * and batch writes it uses.
 */
public class DocumentsPlanImportPlugin extends AbstractForecastImportPlugin {

	/**
	 * Largest number of parameter rows that batchUpdateSql sends in one DB.executeBatch call.
	 */
	private static final int BATCH_SIZE = 5000;
	/**
	 * Passed as the algo key of the dataset queries made here.
	 */
	private final String algoKey = this.getClass().getSimpleName();
	private static final Log log = LogFactory.getLog(DocumentsPlanImportPlugin.class);
	private static final BigDecimal MAX_QTY = new BigDecimal("1E+13");
	/**
	 * Entity holding the plan header, its entries and their per-date sub-entries; its metadata
	 * also supplies the DB route and the id generator for the direct SQL writes.
	 */
	private static final String ENTITYID = "mrp_rpt_decuments_datas";
	private static final String CAL_DETAIL_ENTITYID = "mrp_calcdetail";

	/**
	 * Parses the whole sheet first and, only if errorMsg is still empty, applies the queued
	 * updates and then the inserts. Exceptions go to setExceptionStack instead of being rethrown,
	 * and datasets are closed in finally on every path.
	 */
	@Override
	protected void dealData(InputStream excelInputStream, long userId, List<String> errorMsg, String logid) {
		try {
			// 提前定义变量
			ORM orm = ORM.create();
			// Reused to build each row's material_organization key and cleared after every use.
			StringBuilder sb = new StringBuilder();
			// One timestamp for every row written by this import, so updated and inserted entries
			// share the same modify time.
			Date now = new Date(new java.util.Date().getTime());
			// Parameter rows for updateEntrySql, in the order remark, total, modifier, modify
			// time, entry id.
			List<Object[]> entryValues = new ArrayList<>();
			// Parameter rows for updateSubEntrySql: the new value, then the sub-entry id.
			List<Object[]> subentryValues = new ArrayList<>();
			// key = 物料编码 + '_' + 供应组织编码
			Map<String, Map<String, Object>> newDataMap = new HashMap<>(16);
			// Date-column lists for the keys in newDataMap, one map per column holding fieldkey,
			// fieldcaption, fieldvalue and sequence.
			Map<String, List<Map<String, Object>>> newEntryDataMap = new HashMap<>(16);
			// 计划运算号及交单计划id
			Map<String, Object> documentsPlanData = new HashMap<>(3);
			// endRow is called once per sheet row, in order, so the fields below carry header
			// positions and the loaded plan from earlier rows to later ones.
			new ExcelEventParser(excelInputStream).setHandler(new FctSheetContentHandler(123) {
				// Stays -1 until the header row names this column; initFirstRowInfo reports the
				// column as missing from that value.
				private int materialIndex = -1;
				private int supplyOrgIndex = -1;
				// 所有日期列的列名
				private List<String> dateCols;
				// 所有日期列的字段信息
				private List<Map<String, Object>> dateColsList;

				// 值为物料编码 + 供应组织编码
				private final Set<String> validateNumberSet = new HashSet<>();

				// 物料编码 + 供应组织编码 : 数据列表
				private Map<String, List<Map<String, Object>>> materialListMap;
				// Joined rows of the stored plan, one per sub-entry, loaded by initData.
				private DataSet documentsPlan = null;

				// Rows 0 and 1 are ignored, row 2 is the header, and later rows are data. Messages
				// use rowNum + 1, so rowNum 3 is reported as row 4.
				@Override
				public void endRow(int rowNum) {
					// 第一行
					if (rowNum == 0) {
						return;
					}
					// 第二行
					if (rowNum == 1) {
						return;
					}
					// 第三行
					if (rowNum == 2) {
						// 初始化第一行列名数据
						initFirstRowInfo();
						return;
					}

					// A row whose rows list is empty is skipped without any message.
					if (!rows.isEmpty()) {
						// isError is set when the header is unusable, which makes every later data
						// row do nothing.
						if (isError) {
							return;
						}

						// 初始化一次就行
						// The first data row that is not blank loads the plan, once.
						if (documentsPlanData.isEmpty() && errorMsg.isEmpty()) {
							// 初始化数据
							initData(rowNum + 1, logid);
						}
						// Stays null when initData failed or the stored plan had no rows, and then
						// no data row is processed.
						if (materialListMap == null) {
							return;
						}

						// rows holds the cell texts of the current row, indexed the same way as
						// colNames.
						String materialNumber = rows.get(materialIndex);
						if (StringUtils.isBlank(materialNumber)) {
							// 第%s行，物料编码为空。
							errorMsg.add(String.format(
									ResManager.loadKDString("第%s行，物料编码为空。", "DocumentsPlanImportPlugin_0",
											"mmc-mrp-report", new Object[] {}),
									rowNum + 1));
							return;
						}
						// The precision and rounding mode of the material's base unit decide how
						// every quantity in this row is scaled. A precision of 0 is treated as 2,
						// and an empty rounding mode as "1".
						QFilter materialFilter = new QFilter("number", "=", materialNumber);
						// 根据物料编码,获取物料小数位精度及保留方式
						DynamicObject materialDo = QueryServiceHelper.queryOne("bd_material",
								"baseunit.precision as precision,baseunit.precisionaccount as precisionaccount",
								materialFilter.toArray());
						// 用户传递物料编码不存在
						if (materialDo == null) {
							errorMsg.add(String.format(ResManager.loadKDString(
									"第%1$s行，物料编码“%2$s”不存在或为不可用、非已审核状态。",
									"DocumentsPlanImportPlugin_1", "mmc-mrp-report", new Object[] {}),
									rowNum + 1, materialNumber));
							return;
						}
						// 根据物料编码,获取物料小数位精度
						int precision = materialDo.getInt("precision") == 0 ? 2 : materialDo.getInt("precision");
						// 根据物料编码,获取物料小数位精度保留方式,默认给到1
						String precisionaccount = StringUtils.isEmpty(materialDo.getString("precisionaccount")) ? "1"
								: materialDo.getString("precisionaccount");
						// 数值相关进位处理
						int precisionRound = DecumentsPlanUtils.getRoundValue(precisionaccount);

						String supplyOrg = rows.get(supplyOrgIndex);
						if (StringUtils.isBlank(supplyOrg)) {
							// 第%s行，供应组织为空。
							errorMsg.add(String.format(
									ResManager.loadKDString("第%s行，供应组织为空。", "DocumentsPlanImportPlugin_2",
											"mmc-mrp-report", new Object[] {}),
									rowNum + 1));
							return;
						}
						// Only the existence of an organization with this number is checked here.
						QFilter orgFilter = new QFilter("number", "=", supplyOrg);
						// 校验供应组织是否存在
						if (!QueryServiceHelper.exists("bos_org", orgFilter.toArray())) {
							// 第%1$s行，供应组织“%2$s”不存在或为不可用、非已审核状态。
							errorMsg.add(String.format(ResManager.loadKDString(
									"第%1$s行，供应组织“%2$s”不存在或为不可用、非已审核状态。",
									"DocumentsPlanImportPlugin_3", "mmc-mrp-report", new Object[] {}),
									rowNum + 1, supplyOrg));
							return;
						}

						// Example: material M01 and organization O1 give the key M01_O1, the same
						// form initData uses when it groups the stored rows.
						sb.append(materialNumber).append('_').append(supplyOrg);
						String materialOrgKey = sb.toString();
						sb.setLength(0);

						List<Map<String, Object>> existingRows = materialListMap.get(materialOrgKey);
						// Stored rows for this key mean an update; each list element is one stored
						// sub-entry joined with its entry's fields. In both branches
						// validateNumberSet rejects a key already seen on an earlier sheet row, so
						// each pair may appear only once per sheet.
						if (existingRows != null) {
							// 更新数据
							if (!validateNumberSet.add(materialOrgKey)) {
								// 存在重复的物料编码“%1$s”和供应组织编码“%2$s”。
								errorMsg.add(String.format(ResManager.loadKDString(
										"存在重复的物料编码“%1$s”和供应组织编码“%2$s”。", "DocumentsPlanImportPlugin_4",
										"mmc-mrp-report", new Object[] {}), materialNumber, supplyOrg));
								return;
							}
							String remarks = rows.get(remarksIndex);
							// Summed from the unscaled cell values and compared with the stored
							// total before it is scaled.
							BigDecimal totalQty = BigDecimal.ZERO;
							// Maps the fieldkey of each date column to its scaled quantity; the
							// stored sub-entries are then matched against it by fieldkey.
							Map<String, BigDecimal> dateMap = new HashMap<>();
							boolean isEntryUpdate = false;
							// Columns from qtyStartIndex onward are quantities. dateColsList.get(j
							// - qtyStartIndex) gives the stored column at the same position, whose
							// caption validateDateCol has already compared with this header.
							for (int j = qtyStartIndex; j < colNames.size(); j++) {
								String colName = colNames.get(j);
								BigDecimal qty;
								try {
									qty = convertNumberValueByF(rows.get(j));
								} catch (Exception e) {
									// 第%1$s行，物料编码“%2$s”，时间列“%3$s”值类型不为数值。
									errorMsg.add(String.format(ResManager.loadKDString(
											"第%1$s行，物料编码“%2$s”，时间列“%3$s”值类型不为数值。",
											"DocumentsPlanImportPlugin_5", "mmc-mrp-report", new Object[] {}),
											rowNum + 1, materialNumber, colName));
									// A non-numeric cell is reported and the rest of the row is
									// skipped. The import aborts later, because errorMsg is then
									// non-empty.
									return;
								}
								Map<String, Object> colMap = dateColsList.get(j - qtyStartIndex);
								totalQty = totalQty.add(qty);

								qty = DecumentsPlanUtils.getScaleBigdecimal(qty, precision, precisionRound);
								dateMap.put(colMap.get("fieldkey").toString(), qty);
							}
							Object[] entryValue = new Object[5];
							// isEntryNotQueued lets at most one entry update be queued per sheet
							// row, using the entryId of the stored row being examined when a
							// difference is found.
							boolean isEntryNotQueued = true;

							// Example: a stored total of 10 with remark "a" against a sheet total
							// of 10 with remark "a" queues nothing for the entry, yet a stored
							// value of 4 against a sheet value of 5 for one date still queues that
							// sub-entry.
							for (Map<String, Object> row : existingRows) {
								if (isEntryNotQueued) {
									// -----------------组装主数据start----------------
									BigDecimal oldTotalQty = convertNumberValueByF(row.get("totalqty").toString());
									String oldRemark = row.get("remark").toString();
									if (!StringUtils.equals(oldRemark, remarks)) {
										isEntryUpdate = true;
									}
									if (oldTotalQty.compareTo(totalQty) != 0) {
										isEntryUpdate = true;
									}

									// totalQty is scaled only when it is queued; the comparison
									// above used the unscaled sum.
									if (isEntryUpdate) {
										// 组装主数据
										entryValue[0] = remarks;
										// 根据物料的精度及保留方式处理数值
										totalQty = DecumentsPlanUtils.getScaleBigdecimal(totalQty, precision,
												precisionRound);
										entryValue[1] = totalQty; // 总量
										entryValue[2] = userId;
										entryValue[3] = now;
										entryValue[4] = row.get("entryId");
										entryValues.add(entryValue);
										isEntryNotQueued = false;
									}
								}
								// -----------------组装子数据start----------------
								Object[] subentryValue = new Object[2];
								// fieldkey ties this stored sub-entry to the dateMap value of the
								// sheet column at the same position.
								String fieldkey = row.get("fieldkey").toString();
								BigDecimal oldQty = convertNumberValueByF(row.get("fieldvalue").toString());
								BigDecimal qty = convertNumberValueByF(dateMap.get(fieldkey).toString());
								// Only changed values are queued, so unchanged date cells cause no
								// SQL.
								if (oldQty.compareTo(qty) != 0) {
									subentryValue[0] = dateMap.get(fieldkey);
									subentryValue[1] = row.get("subEntrityId");
									subentryValues.add(subentryValue);
								}
							}

						} else {
							// 新增数据
							if (!validateNumberSet.add(materialOrgKey)) {
								// 存在重复的物料编码“%1$s”和供应组织编码“%2$s”。
								errorMsg.add(String.format(ResManager.loadKDString(
										"存在重复的物料编码“%1$s”和供应组织编码“%2$s”。", "DocumentsPlanImportPlugin_4",
										"mmc-mrp-report", new Object[] {}), materialNumber, supplyOrg));
								return;
							}
							// For a new key, the remark, the numbers and the calculation number go
							// to newDataMap and the per-column list goes to newEntryDataMap;
							// addNewData later reads both by the same key.
							Map<String, Object> data = newDataMap.computeIfAbsent(materialOrgKey,
									k -> Maps.newHashMapWithExpectedSize(3));
							String remarks = rows.get(remarksIndex);
							data.put("remark", remarks);
							data.put("materialNumber", materialNumber);
							data.put("supplyOrgNumber", supplyOrg);
							data.put("caculatelog", logid);
							BigDecimal totalQty = BigDecimal.ZERO;
							List<Map<String, Object>> dateList = new ArrayList<>();
							// Unlike the update branch, a non-numeric cell here is reported and
							// the loop moves on to the next column. One row can therefore report
							// several such cells, and those columns are left out of dateList.
							for (int j = qtyStartIndex; j < colNames.size(); j++) {
								Map<String, Object> dateMap = new HashMap<>();
								String colName = colNames.get(j);
								BigDecimal qty;
								try {
									qty = convertNumberValueByF(rows.get(j));
								} catch (Exception e) {
									// 第%1$s行，物料编码“%2$s”，时间列“%3$s”值类型不为数值。
									errorMsg.add(String.format(ResManager.loadKDString(
											"第%1$s行，物料编码“%2$s”，时间列“%3$s”值类型不为数值。",
											"DocumentsPlanImportPlugin_5", "mmc-mrp-report", new Object[] {}),
											rowNum + 1, materialNumber, colName));
									continue;
								}
								totalQty = totalQty.add(qty);
								// 根据物料的精度及保留方式处理数值
								qty = DecumentsPlanUtils.getScaleBigdecimal(qty, precision, precisionRound);
								// The past-date column gets the fixed fieldkey pasedate and
								// sequence 0. Every other column copies the stored column's map
								// and replaces only fieldvalue.
								if (StringUtils.equals(
										ResManager.loadKDString("过去日期", "DocumentsPlanImportPlugin_6",
												"mmc-mrp-report", new Object[] {}),
										colName)) {
									dateMap.put("fieldkey", "pasedate");
									dateMap.put("fieldcaption", colName);
									dateMap.put("fieldvalue", qty);
									// 将历史日期的序列号给到0
									dateMap.put("sequence", 0);
								} else {
									// 每行使用独立的副本，避免多行共用同一列信息
									dateMap = new HashMap<>(dateColsList.get(j - qtyStartIndex));
									dateMap.put("fieldvalue", qty);
								}
								dateList.add(dateMap);
							}
							newEntryDataMap.put(materialOrgKey, dateList);
							// 根据物料的精度及保留方式处理数值
							totalQty = DecumentsPlanUtils.getScaleBigdecimal(totalQty, precision, precisionRound);
							data.put("totalqty", totalQty);
						}

						// Runs on every 1024th row index (1024, 2048, ...), adding 2 to the
						// progress and capping it at 99 while parsing.
						if ((rowNum & 1023) == 0) {
							// 进度条递增2,递增刷新
							progress += 2;
							if (progress >= 100) {
								progress = 99;
							}
							setProgress(progress);
							setTip(String.format(
									ResManager.loadKDString("正在解析%d条", "DocumentsPlanImportPlugin_7", "mmc-mrp-report",
											new Object[] {}),
									rowNum));
						}
					}

				}

				// Loads everything the data rows are checked against, using logid; rowNum is
				// already the one-based sheet row used in messages. A failure either adds to
				// errorMsg, which stops endRow from calling this method again, or throws.
				private void initData(int rowNum, String logid) {
					// 根据计划运算号获取交单计划信息
					Map<String, Object> decumentsPlanInfo = getDecumentsPlanInfo(orm, logid);

					// The plan header must exist; only its id is read from it.
					if (decumentsPlanInfo == null || decumentsPlanInfo.size() == 0) {
						// 第%d行的计划运算号“%s” 尚未生成交单计划。
						errorMsg.add(String.format(ResManager.loadKDString(
								"第%d行的计划运算号“%s” 尚未生成交单计划。", "DocumentsPlanImportPlugin_8", "mmc-mrp-report", new Object[] {}),
								rowNum, logid));
						return;
					}
					// 根据计划运算号获取计划方案
					QFilter filter = new QFilter("number", "=", logid);

					// The import goes on only if a calculation log with this number exists.
					DynamicObject mrpPlan = QueryServiceHelper.queryOne("mrp_caculate_log", "plangram",
							filter.toArray());
					if (mrpPlan == null) {
						throw new KDBizException(
								ResManager.loadKDString("该计划运算号对应的计划方案不存在。", "DocumentsPlanImportPlugin_9",
										"mmc-mrp-report", new Object[] {}));
					}

					documentsPlan = getFilterData(orm, logid);

					// dateCols stays empty when the stored plan has no rows, and validateDateCol
					// then reports every date-like header column as not existing.
					dateCols = new ArrayList<>();
					if (!documentsPlan.isEmpty()) {
						// The first row is read from a copy, which leaves documentsPlan itself
						// unread for the grouping loop below; only that first entry's sub-entries
						// define the expected date columns.
						Row firstRow = documentsPlan.copy().next();
						Long entryId = firstRow.getLong("entryId");
						DataSet dateSet = getDateData(logid, entryId);
						if (!dateSet.isEmpty()) {
							RowMeta dateRowMeta = dateSet.getRowMeta();
							dateColsList = new ArrayList<>();
							// Rows arrive ordered by sequence and then caption; each row adds its
							// caption to dateCols and its full field map to dateColsList at the
							// same index.
							for (Row dateRow : dateSet) {
								dateCols.add(dateRow.getString("fieldcaption"));

								Map<String, Object> dateMap = new HashMap<>();
								dateColsList.add(dateMap);
								dateRowMeta.toMap(dateRow, dateMap);
							}
						}
					}
					validateDateCol();
					if (!errorMsg.isEmpty()) {
						return;
					}
					// 表单主键id
					documentsPlanData.put("logNumber", logid);
					// Filling documentsPlanData marks the plan as loaded, so endRow does not call
					// initData again.
					documentsPlanData.put("id", Long.parseLong(decumentsPlanInfo.get("id").toString()));
					// 物料编码、供应组织、时间，获取数据
					if (!documentsPlan.isEmpty()) {
						RowMeta rowMeta = documentsPlan.getRowMeta();
						// Groups the stored sub-entry rows under the material number and supply
						// organization number, in the same key form that endRow builds.
						materialListMap = new HashMap<>(16);
						for (Row row : documentsPlan) {
							String materialNumber = row.getString("materialNumber");
							String supplyOrg = row.getString("supplyorgNumber");
							Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(7);
							List<Map<String, Object>> list = materialListMap
									.computeIfAbsent(materialNumber + "_" + supplyOrg,
											k -> Lists.newArrayListWithExpectedSize(2));
							rowMeta.toMap(row, rowMap);
							list.add(rowMap);
						}
					}

				}

				// Header columns that contain "/" or equal the past-date caption must match
				// dateCols position by position, starting at the first such column. dateLength is
				// the number of header columns from there to the end.
				private void validateDateCol() {
					// A date-like column is one whose caption contains "/" or equals the localized
					// past-date caption. qtyStartIndex is taken from the first such column, and
					// only if it is still -1.
					for (int i = 0; i < colNames.size(); i++) {
						String colName = colNames.get(i);
						if (StringUtils.contains(colName, "/") || StringUtils.equals(colName,
								ResManager.loadKDString("过去日期", "DocumentsPlanImportPlugin_6", "mmc-mrp-report",
										new Object[] {}))) {
							if (qtyStartIndex == -1) {
								qtyStartIndex = i;
							}
							// A sheet column beyond the stored list is reported by its own
							// caption; a mismatch is reported by the stored caption expected at
							// that position.
							if (i - qtyStartIndex >= dateCols.size()) {
								// 第[%s]列不存在。
								errorMsg.add(String.format(ResManager.loadKDString("第[%s]列不存在。",
										"DocumentsPlanImportPlugin_10", "mmc-mrp-report", new Object[] {}), colName));
							} else if (!StringUtils.equals(colName, dateCols.get(i - qtyStartIndex))) {
								// 第[%s]列不存在。
								errorMsg.add(String.format(ResManager.loadKDString("第[%s]列不存在。",
										"DocumentsPlanImportPlugin_10", "mmc-mrp-report", new Object[] {}),
										dateCols.get(i - qtyStartIndex)));
							}
						}
					}
					int dateLength = qtyStartIndex == -1 ? 0 : colNames.size() - qtyStartIndex;

					// For example, a plan with 10 stored date columns and a sheet with 8 from the
					// start index gives "missing 2", and the list holds the names of the last 2
					// stored columns. Columns past the stored ones are reported above.
					if (dateCols.size() > dateLength) {
						StringBuilder sb = new StringBuilder();
						int startSize = dateCols.size() - dateLength;
						if (startSize > 0) {
							// The listed names start at index dateLength: these are the stored
							// columns that no sheet column reaches.
							for (int i = dateLength; i < dateCols.size(); i++) {
								if (sb.length() == 0) {
									sb.append(dateCols.get(i));
								} else {
									sb.append(",").append(dateCols.get(i));
								}
							}
						}
						// 时间列缺少%d列,列名是[%s]
						errorMsg.add(String.format(
								ResManager.loadKDString("时间列缺少%d列,列名是[%s]", "DocumentsPlanImportPlugin_11",
										"mmc-mrp-report", new Object[] {}),
								dateCols.size() - dateLength, sb.toString()));
					}

				}

				// Copies the header captions into colNames and records where the material, supply
				// organization and remark columns sit, matched by localized caption. If a caption
				// repeats, the last occurrence wins.
				private void initFirstRowInfo() {
					// An empty header row sets isError, so every data row is ignored.
					if (rows.isEmpty()) {
						// 导入文件中暂无数据，或第一行为空行。
						errorMsg.add(ResManager.loadKDString("导入文件中暂无数据，或第一行为空行。", "DocumentsPlanImportPlugin_12",
								"mmc-mrp-report", new Object[] {}));
						isError = true;
						return;
					}
					colNames = new ArrayList<>(rows);
					for (int i = 0; i < colNames.size(); i++) {
						String colName = colNames.get(i);
						if (ResManager.loadKDString("物料编码", "DocumentsPlanImportPlugin_13", "mmc-mrp-report",
								new Object[] {}).equals(colName)) {
							materialIndex = i;
						} else if (ResManager.loadKDString("供应组织", "DocumentsPlanImportPlugin_14", "mmc-mrp-report",
								new Object[] {}).equals(colName)) {
							supplyOrgIndex = i;
						} else if (ResManager.loadKDString("备注", "DocumentsPlanImportPlugin_15", "mmc-mrp-report",
								new Object[] {}).equals(colName)) {
							remarksIndex = i;
						}
					}
					if (materialIndex == -1) {
						// “物料编码”列不存在。
						errorMsg.add(ResManager.loadKDString("“物料编码”列不存在。", "DocumentsPlanImportPlugin_16", "mmc-mrp-report",
								new Object[] {}));
					}
					if (supplyOrgIndex == -1) {
						// “供应组织”列不存在。
						errorMsg.add(ResManager.loadKDString("“供应组织”列不存在。", "DocumentsPlanImportPlugin_17", "mmc-mrp-report",
								new Object[] {}));
					}
					if (remarksIndex == -1) {
						// [备注]列不存在。
						errorMsg.add(ResManager.loadKDString("[备注]列不存在。", "DocumentsPlanImportPlugin_18", "mmc-mrp-report",
								new Object[] {}));
					}
					// A missing required column also sets isError, for the same effect.
					if (!errorMsg.isEmpty()) {
						isError = true;
					}

				}
			}).parse();

			// All validation ends before any write, so a single bad row leaves the database
			// unchanged.
			if (!errorMsg.isEmpty()) {
				return;
			}

			// Entry updates are sent before sub-entry updates, and both are sent before new keys
			// are inserted.
			if (!entryValues.isEmpty()) {
				// 更新主表
				batchUpdateSql(updateEntrySql(), entryValues);
			}

			if (!subentryValues.isEmpty()) {
				batchUpdateSql(updateSubEntrySql(), subentryValues);
			}

			if (!newDataMap.isEmpty()) {
				// 检测出%d条新增记录, 正在处理...
				setTip(
						String.format(
								ResManager.loadKDString("检测出%d条新增记录, 正在处理...",
										"DocumentsPlanImportPlugin_19", "mmc-mrp-report", new Object[] {}),
								newDataMap.size()));
				// 计划运算号
				String calcNo = documentsPlanData.get("logNumber").toString();
				Long documentsPlanId = Long.parseLong(documentsPlanData.get("id").toString());
				// addNewData reads its material, organization and inventory columns from the
				// returned rows; nothing is inserted when null is returned.
				DataSet newData = DecumentsPlanUtils.importSaveData(calcNo, newDataMap, newEntryDataMap, now, userId);
				if (newData != null) {
					addNewData(documentsPlanId, newData, newDataMap, newEntryDataMap, now, userId);
				}
			}
			setCompleted();
		} catch (Exception e) {
			setExceptionStack(e);
			return;
		} finally {
			// Closes the datasets opened during the run, such as documentsPlan, which is not
			// closed anywhere else.
			Algo.closeAllDataSet();
		}
	}

	/**
	 * Sends the slice values[startIndex, endIndex) as one batch.
	 */
	private void executeBatch(DBRoute dbRoute, String updateSql, List<Object[]> values, int startIndex, int endIndex) {
		DB.executeBatch(dbRoute, updateSql, values.subList(startIndex, endIndex));
	}

	/**
	 * 获取交单计划信息
	 *
	 * @param orm
	 * @param calcNo
	 * @return
	 */
	private Map<String, Object> getDecumentsPlanInfo(ORM orm, String calcNo) {
		// 查询交单计划
		QFilter[] filters = new QFilter("planid", "=", calcNo).toArray();
		// Limited to one row; a null return means no plan exists for this calculation number.
		try (DataSet dataSet = orm.queryDataSet(algoKey, ENTITYID, "id", filters, null, 1)) {
			if (dataSet.hasNext()) {
				Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
				RowMeta rowMeta = dataSet.getRowMeta();
				rowMeta.toMap(dataSet.next(), map);
				return map;
			}
		}
		return null;
	}

	/**
	 * 物料编码、供应组织、时间，获取数据
	 *
	 * @param orm
	 * @param calcNo 计划运算号
	 */
	private DataSet getFilterData(ORM orm, String calcNo) {
		QFilter filter = new QFilter("planid", "=", calcNo);
		QFilter[] filters = filter.toArray();
		// One row per sub-entry, with its entry's id, material, organization, remark and total
		// repeated on each. No order is requested, and the returned dataset stays open.
		String selectFields = "entryentity.id as entryId," + "entryentity.material.number as materialNumber, "
				+ "entryentity.supplyorg.number as supplyorgNumber," + "entryentity.remark as remark,"
				+ "entryentity.totalqty as totalqty," + "entryentity.subentryentity.id as subEntrityId,"
				+ "entryentity.subentryentity.fieldkey as fieldkey,"
				+ "entryentity.subentryentity.fieldcaption as fieldcaption,"
				+ "entryentity.subentryentity.fieldvalue as fieldvalue,"
				+ "entryentity.subentryentity.sequence as sequence";
		return orm.queryDataSet(algoKey, ENTITYID, selectFields, filters);
	}

	/**
	 * 物料编码、供应组织、时间，获取日期字段信息
	 *
	 * @param calcNo 计划运算号
	 * @param entryId      单据体id
	 */
	private DataSet getDateData(String calcNo, Long entryId) {
		QFilter filter = new QFilter("planid", "=", calcNo);
		// Restricted to one entry and ordered by sequence and then caption, which gives the order
		// in which dateCols is built.
		filter.and("entryentity.id", "=", entryId);
		QFilter[] filters = filter.toArray();
		String selectFields = "entryentity.subentryentity.id as subEntrityId,"
				+ "entryentity.subentryentity.fieldkey as fieldkey,"
				+ "entryentity.subentryentity.fieldcaption as fieldcaption,"
				+ "entryentity.subentryentity.fieldvalue as fieldvalue,"
				+ "entryentity.subentryentity.sequence as sequence";
		return QueryServiceHelper.queryDataSet(algoKey, ENTITYID, selectFields, filters,
				"entryentity.id,entryentity.subentryentity.sequence,entryentity.subentryentity.fieldcaption");
	}

	/**
	 * Runs one SQL statement over many parameter rows on the route of ENTITYID. Up to BATCH_SIZE
	 * rows go in a single call, and larger lists are split. Example: 12000 rows give 3 calls of
	 * 5000, 5000 and 2000 rows, with progress 41, 83 and 100.
	 */
	private void batchUpdateSql(String updateSql, List<Object[]> values) {
		int totalCount = values.size();
		// 进度条
		setProgress(1);
		setTip(ResManager.loadKDString("正在处理...", "DocumentsPlanImportPlugin_20", "mmc-mrp-report", new Object[] {}));
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITYID);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());

		if (totalCount > BATCH_SIZE) {
			int times = calculateBatchTimes(totalCount, BATCH_SIZE);
			int finishCount = 0;
			for (int seq = 0; seq < times; seq++) {
				int startIndex = seq * BATCH_SIZE;
				int endIndex = Math.min(startIndex + BATCH_SIZE, totalCount);
				finishCount += (endIndex - startIndex);

				executeBatch(dbRoute, updateSql, values, startIndex, endIndex);
				setProgress(finishCount * 100 / totalCount);
				setTip(String.format(ResManager.loadKDString("正在处理%1$d/%2$d条", "DocumentsPlanImportPlugin_21",
						"mmc-mrp-report", new Object[] {}), finishCount, totalCount));
			}
		} else {
			DB.executeBatch(dbRoute, updateSql, values);
		}
	}

	/**
	 * Ceiling division: 12000 and 5000 give 2, plus 1 for the remainder, so 3; a count of 0 gives
	 * 0.
	 */
	public static int calculateBatchTimes(int count, int batchSize) {
		int times = count / batchSize;
		if (count % batchSize != 0) {
			times++;
		}
		return times;
	}

	/**
	 * Placeholders follow entryValue in dealData: remark, total, modifier, modify time, entry id.
	 */
	private String updateEntrySql() {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE t_mrp_decuments_datafix SET ");
		sb.append("fremark = ?, ");
		sb.append("ftotalqty = ?, ");
		sb.append("fmodifierfield = ?, ");
		sb.append("fentry_modifytime = ? ");
		sb.append("WHERE FEntryId = ?");
		return sb.toString();
	}

	/**
	 * Placeholders: the new value, then the sub-entry id, as queued in subentryValues.
	 */
	private String updateSubEntrySql() {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE t_mrp_decuments_datasub SET ");
		sb.append("ffieldvalue = ? ");
		sb.append("WHERE FDetailID = ?");
		return sb.toString();
	}

	/**
	 * The 16 placeholders follow entryObject in addNewData index by index, with fid taking the
	 * plan id and FEntryID the new entry id.
	 */
	private String saveEntrySql() {
		StringBuilder sb = new StringBuilder();
		sb.append("insert  into  t_mrp_decuments_datafix ( ");
		sb.append("fmaterial,").append("fmaterialname,").append("fmodelnum,").append("fsupplyorg,")
				.append("fdemandmodel,").append("foperator,").append("fgoodprodinvqty,");
		sb.append("fdefprodinvqty,").append("fnonstandardqty,").append("fremark,").append("fmodifierfield,")
				.append("fentry_modifytime,").append("freleasestatus,");
		sb.append("fid , ").append("FEntryID,ftotalqty )  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		return sb.toString();
	}

	/**
	 * Six placeholders in subEntryObject order: key, caption, value, sequence, parent entry id,
	 * new sub-entry id.
	 */
	private String saveSubEntrySql() {
		StringBuilder sb = new StringBuilder();
		sb.append("insert  into  t_mrp_decuments_datasub ( ");
		sb.append("ffieldkey,").append("ffieldcaption,").append("ffieldvalue,").append("fsequence,");
		sb.append("FEntryID,").append("FDetailID )").append("  values (?,?,?,?,?,?)");
		return sb.toString();
	}

	/**
	 * Blank text gives zero, commas are removed and negatives become zero, so "1,234.5" gives
	 * 1234.5 and "-3" gives 0. Text that is still not a number throws NumberFormatException, which
	 * the sheet-cell callers turn into a row message.
	 */
	protected BigDecimal convertNumberValueByF(String value) {
		if (StringUtils.isBlank(value)) {
			return BigDecimal.ZERO;
		}
		value = value.replace(",", "");
		BigDecimal qty = new BigDecimal(value);
		return qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
	}

	/**
	 * 添加新数据
	 *
	 * @param documentsPlanId
	 * @param newRows
	 * @param newDataMap
	 * @param now
	 * @param userId
	 */
	private void addNewData(Long documentsPlanId, DataSet newRows, Map<String, Map<String, Object>> newDataMap,
			Map<String, List<Map<String, Object>>> newEntryDataMap, Date now, long userId) {
		// Inserts one entry per row of newRows and one sub-entry for each date map stored under
		// that row's key.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITYID);
		// Entry ids are reserved at twice the number of new keys, and sub-entry ids at twice the
		// total number of date maps times the number of keys. Example: 3 keys with 10 columns each
		// reserve 6 entry ids and 180 sub-entry ids.
		int totalSize = newDataMap.size() << 1;
		ORM orm = ORM.create();
		// 生成单据体id
		long[] entryIds = orm.genLongIds(entityType, totalSize);

		// 计算子单据体数量
		int entrySize = 0;
		for (List<Map<String, Object>> list : newEntryDataMap.values()) {
			entrySize += list.size();
		}
		entrySize *= newDataMap.size();
		entrySize <<= 1;
		long[] subEntryIds = orm.genLongIds(entityType, entrySize);
		int count = 0;
		int subCount = 0;

		List<Object[]> entryData = new ArrayList<>(newDataMap.size());
		List<Object[]> subEntryData = new ArrayList<>(entrySize);
		while (newRows.hasNext()) {
			// 主数据集
			Object[] entryObject = new Object[16];
			// 获取物料数据
			Row row = newRows.next();
			// The ids come from the supmaterial and supplyorg columns of newRows, while the row's
			// materialNumber and supplyOrgNumber rebuild the key under which dealData stored the
			// remark, total and date list.
			Long materialId = row.getLong("supmaterial");
			Long supplyorg = row.getLong("supplyorg");

			entryObject[0] = materialId;// 物料
			entryObject[1] = row.getString("name");// 物料名称
			entryObject[2] = row.getString("modelnum");// 物料规格
			entryObject[3] = supplyorg;// 供应组织
			// A blank demand model is stored as an empty string.
			entryObject[4] = StringUtils.isBlank(row.getString("demandmodel")) ? ""
					// 需求规格 不能为空
					: row.getString("demandmodel");

			// Null values in the three inventory quantity columns that follow are written as zero.
			entryObject[5] = row.getLong("operator"); // 跟单员
			// 保存良品在库数量
			entryObject[6] = row.getBigDecimal("baseqty1") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty1");
			// 保存缺陷品在库数量
			entryObject[7] = row.getBigDecimal("baseqty2") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty2");
			// 保存非标品在库数量
			entryObject[8] = row.getBigDecimal("baseqty3") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty3");

			// 取到物料编码+供应组织
			String materialOrgKey = row.getString("materialNumber") + "_" + row.getString("supplyOrgNumber");
			// 获取当前行数据map
			Map<String, Object> entryMap = newDataMap.get(materialOrgKey);

			// 给主单据体一行数据做准备
			entryObject[9] = entryMap.get("remark");// 备注
			entryObject[10] = userId; // 修改人
			entryObject[11] = now;// 单据体修改时间
			// Every new entry gets release status A.
			entryObject[12] = "A";// 发布状态
			entryObject[13] = documentsPlanId;// 父亲主键id
			// 主键ID
			Long entryId = entryIds[count++];
			// Ids are taken in order from the reserved arrays, and each sub-entry below uses this
			// entry id as its parent.
			entryObject[14] = entryId;// 主键ID
			entryObject[15] = entryMap.get("totalqty");// 总量
			List<Map<String, Object>> dateList = newEntryDataMap.get(materialOrgKey);
			for (Map<String, Object> dateMap : dateList) {
				Object[] subEntryObject = new Object[6];
				subEntryObject[0] = dateMap.get("fieldkey");
				subEntryObject[1] = dateMap.get("fieldcaption");
				subEntryObject[2] = dateMap.get("fieldvalue");
				subEntryObject[3] = dateMap.get("sequence");
				subEntryObject[4] = entryId;
				subEntryObject[5] = subEntryIds[subCount++];
				subEntryData.add(subEntryObject);
			}
			entryData.add(entryObject);
		}
		// Entries are inserted before their sub-entries.
		if (entryData.size() > 0) {
			// 保存主表
			batchUpdateSql(saveEntrySql(), entryData);
		}

		if (subEntryData.size() > 0) {
			// 保存子表
			batchUpdateSql(saveSubEntrySql(), subEntryData);
		}

	}

}
