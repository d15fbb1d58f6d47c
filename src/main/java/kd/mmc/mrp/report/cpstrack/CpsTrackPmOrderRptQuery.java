/*
 * Builds the purchase rows of a report by merging purchase-request entries and purchase-order
 * entries into one dataset. query keeps only the filters whose property starts with the pm_
 * prefix, rewrites them through CpsTrackRptUtil, and passes them to getAllData. getAllData unions
 * the two per-bill selects, each left-joined to mrp_cps_priority. When sales-order entry ids are
 * supplied, it keeps only the rows that can be traced through plan orders to those entries.
 * dealData then turns each row into a map, works out the open quantity, the overdue exception text
 * and the delivery-schedule flag, and getReturnData rebuilds a typed dataset; the collected where
 * expressions and CpsTrackRptUtil.sortAndFilter run last.
 */
package kd.mmc.mrp.report.cpstrack;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * query is the only non-private method, and it fixes the order of the steps: filter rewriting,
 * then getAllData, then dealData, then the where expressions, then sortAndFilter.
 */
public class CpsTrackPmOrderRptQuery extends AbstractReportListDataPlugin {
	private static final String BILL_PM_PURORDERBILL = "pm_purorderbill";
	private static final String BILL_PM_PURAPPLYBILL = "pm_purapplybill";
	private static final String BILL_MRP_PLANORDER = "mrp_planorder";
	private static final String BILL_SM_SALORDER = "sm_salorder";
	/**
	 * Custom-parameter key whose value, when present, is cast to a list of sales-order entry ids;
	 * it turns on the sales-order tracing in getAllData.
	 */
	private static final String SMENTRYID = "smentryid";
	/**
	 * Prefix that marks a filter property as belonging to this report; query drops each filter
	 * whose property lacks it, and CpsTrackRptUtil receives it when rewriting properties.
	 */
	private static final String BILL_PM_ = "pm_";

	private static final Log logger = LogFactory.getLog(CpsTrackPmOrderRptQuery.class);

	@Override
	public DataSet query(ReportQueryParam param, Object ext) throws Throwable {

		long starttime = System.currentTimeMillis();

		Map<String, Object> customParam = param.getCustomParam();

		List<QFilter> queryFilters = new ArrayList<>(customParam.size());
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_PM_PURAPPLYBILL);
		FilterInfo filter = param.getFilter();
		QFilter salorderFilter = null;
		// Without this key salorderFilter stays null, and getAllData then returns the plain union
		// with no tracing joins.
		if (customParam.get(SMENTRYID) != null) {
			List<Long> ids = (List<Long>) customParam.get(SMENTRYID);
			salorderFilter = new QFilter("billentry.id", "in", ids);
		}
		List<QFilter> qFilters = filter.getQFilters();

		//后置过滤条件
		List<String> exprs = new ArrayList<>(qFilters.size());
		// wheres is the list handed to setWhereFilter; its expressions are applied to the
		// processed dataset after dealData, not to the database queries.
		List<String> wheres = new ArrayList<>(qFilters.size());
		// An explicit iterator is used so that filters can be removed from the list while walking
		// it.
		for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext();) {

			QFilter qFilter = iterator.next();
			String property = qFilter.getProperty();
			// For example, a filter on sm_billno is removed here, while one on pm_billno is kept
			// and rewritten.
			if (!property.startsWith(BILL_PM_)) {
				iterator.remove();
				continue;
			}
			//处理过滤条件，有可能是明细的字段
			analysisDealQFilter(qFilter,exprs, dataEntityType, wheres);
			CpsTrackRptUtil.setProperty(qFilter, dataEntityType, BILL_PM_);
			// Nested filters get the same where-collection and property rewrite, so conditions
			// combined with and/or are handled like top-level ones.
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			for (QFilter.QFilterNest qFilterNest : nests) {
				QFilter nestFilter = qFilterNest.getFilter();
				analysisDealQFilter(nestFilter, exprs, dataEntityType, wheres);
				//修改简单属性e.j. id=100，变为billentry.id=xxx，这样才能关联出来明细的id
				CpsTrackRptUtil.setProperty(nestFilter, dataEntityType, BILL_PM_);
			}
		}

		// Only the prefixed, rewritten filters reach the queries; the status filters are appended
		// later by the two bill getters.
		queryFilters.addAll(qFilters);

		// The same list is passed for both bill types, and getApplyOrderData runs before
		// getPurOrderData, so the purchase-order query also sees every filter appended before it.
		DataSet allData = getAllData(queryFilters,queryFilters, exprs,salorderFilter);
		DataSet dealData = dealData(allData);

		// Each expression narrows the previous result, so together they act as an AND over the
		// dataset rows.
		for (String expr : wheres) {
			dealData = dealData.where(expr);
		}

		long endtime = System.currentTimeMillis();

		// The elapsed time covers the filter rewriting, both queries, the tracing joins and
		// dealData.
		logger.info("查询采购单据耗时" + (endtime - starttime) + "ms");

		// Sorting and the final report-level filtering are delegated, keyed by the mrp_cps_tracks
		// entity and the purchase-request bill.
		return CpsTrackRptUtil.sortAndFilter(param, dealData, "mrp_cps_tracks", BILL_PM_PURAPPLYBILL);
	}

	private void analysisDealQFilter(QFilter qFilter, List<String> exprs, MainEntityType dataEntityType, List<String> whereFilters) {
		// The where expressions are built against the purchase-request metadata even for
		// purchase-order columns, because both selects share the same pm_ column names.
		CpsTrackRptUtil.setWhereFilter(qFilter, BILL_PM_, whereFilters, dataEntityType);
	}

	/**
	 * Reads every row into a map, keyed by entry id, adding the derived columns; then marks the
	 * purchase-order entries that have delivery-schedule rows and rebuilds a dataset through
	 * getReturnData.
	 */
	@SuppressWarnings("unused")
	private DataSet dealData(DataSet dataSet) {
		// Insertion order keeps the dataset row order, and keying by entry id lets the
		// delivery-schedule handler find a row; a repeated entry id replaces the earlier map but
		// keeps its first position.
		LinkedHashMap<Long, Map<String,Object>> rowsByEntryId = new LinkedHashMap<>();
		// Only purchase-order entry ids are collected, since only they are looked up in
		// t_pm_purorderdeliverentry.
		List<Long> orderEntryIds = new ArrayList<>();
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String,Object> map = new HashMap<>(28);

				//处理保证空指针问题
				BigDecimal applyqty = row.getBigDecimal("pm_applyqty") != null ? row.getBigDecimal("pm_applyqty") : BigDecimal.ZERO;
				BigDecimal qty = row.getBigDecimal("pm_qty") != null ? row.getBigDecimal("pm_qty") : BigDecimal.ZERO;
				BigDecimal joinqty = row.getBigDecimal("pm_joinqty") != null ? row.getBigDecimal("pm_joinqty") : BigDecimal.ZERO;
				BigDecimal receiveqty = row.getBigDecimal("pm_receiveqty") != null ? row.getBigDecimal("pm_receiveqty") : BigDecimal.ZERO;
				BigDecimal orderqty = row.getBigDecimal("pm_orderqty") != null ? row.getBigDecimal("pm_orderqty") : BigDecimal.ZERO;

				String billname = row.getString("pm_billname");
				Long pmentryid = row.getLong("pmentryid");
				map.put("pmid", row.getLong("pmid"));
				map.put("pmentryid", pmentryid);
				map.put("pm_billname",billname);
				map.put("pm_billname.name",row.getString("pm_billname.name"));
				map.put("pm_billno", row.getString("pm_billno"));
				map.put("pm_billtype", row.getString("pm_billtype"));
				map.put("pm_billtype.name", row.getString("pm_billtype.name"));
				map.put("pm_biztype", row.get("pm_biztype"));
				map.put("pm_biztype.name", row.get("pm_biztype.name"));
				map.put("pm_biztime", row.getDate("pm_biztime"));
				map.put("pm_billstatus", row.getString("pm_billstatus"));
				map.put("pm_org", row.get("pm_org"));
				map.put("pm_org.name", row.getString("pm_org.name"));
				map.put("pm_dept", row.get("pm_dept"));
				map.put("pm_dept.name", row.getString("pm_dept.name"));
				map.put("pm_bizuser", row.getLong("pm_bizuser"));
				map.put("pm_bizuser.name", row.getString("pm_bizuser.name"));
				map.put("pm_supplier", row.getLong("pm_supplier"));
				map.put("pm_supplier.name", row.getString("pm_supplier.name"));
				map.put("pm_entryreqorg", row.getLong("pm_entryreqorg"));
				map.put("pm_entryreqorg.name", row.getString("pm_entryreqorg.name"));
				map.put("pm_entryrecorg", row.getLong("pm_entryrecorg"));
				map.put("pm_entryrecorg.name", row.getString("pm_entryrecorg.name"));
				map.put("pm_ownertype", row.getString("pm_ownertype"));
				map.put("pm_owner", row.get("pm_owner"));
				map.put("pm_owner.name", row.getString("pm_owner.name"));
				map.put("pm_material", row.getLong("pm_material"));
				map.put("pm_material.number", row.getString("pm_material.number"));
				map.put("pm_auxpty", row.getLong("pm_auxpty"));
				map.put("pm_unit", row.getLong("pm_unit"));
				map.put("pm_unit.name", row.getString("pm_unit.name"));
				map.put("pm_applyqty", applyqty);
				map.put("pm_qty", qty);
				map.put("pm_joinqty", joinqty);
				map.put("pm_reqdate", row.getDate("pm_reqdate"));
				map.put("pm_receiveqty", receiveqty);
				map.put("pm_orderqty", orderqty);
				// For a request, orderqty is its joinqty, so qty 50 with joinqty 30 gives 20. For
				// a purchase order, joinqty is the entry quantity and orderqty is invqty minus
				// returnqty, so 100 - (70 - 10) gives 40.
				if (BILL_PM_PURAPPLYBILL.equals(billname)) {
					map.put("pm_unorderqty", qty.subtract(orderqty));
				} else if (BILL_PM_PURORDERBILL.equals(billname)) {
					map.put("pm_unorderqty", joinqty.subtract(orderqty));
					orderEntryIds.add(pmentryid);
				}
				map.put("pm_project", row.getLong("pm_project"));
				map.put("pm_project.name", row.getString("pm_project.name"));
				map.put("pm_configuredcode", row.getLong("pm_configuredcode"));
				map.put("pm_configuredcode.number", row.getString("pm_configuredcode.number"));
				map.put("pm_tracknumber", row.getLong("pm_tracknumber"));
				map.put("pm_tracknumber.number", row.getString("pm_tracknumber.number"));
				// Both dates pass through getCompDate before the comparison, and today is read
				// again for every row.
				Date now = new Date();
				now = CpsTrackRptUtil.getCompDate(now);
				Date reqdate = row.getDate("pm_reqdate");
				reqdate = CpsTrackRptUtil.getCompDate(reqdate);
				// The text is set only when the required date is strictly before today and the
				// quantity is still open; equal quantities, a null date or a date not yet passed
				// leave pm_excutexception null.
				if (BILL_PM_PURAPPLYBILL.equals(billname)) {
					if (reqdate != null && now.compareTo(reqdate) > 0) {
						if (qty.compareTo(orderqty) > 0) {
							map.put("pm_excutexception", ResManager.loadKDString("未完全采购", "CpsTrackPmOrderRptQuery_0", "mmc-mrp-report", new Object[0]));
						}
					}
				} else if (BILL_PM_PURORDERBILL.equals(billname)) {
					if (reqdate != null &&  now.compareTo(reqdate) > 0 ) {
						if (	joinqty.compareTo(orderqty) > 0){
							map.put("pm_excutexception",  ResManager.loadKDString("未完全到货", "CpsTrackPmOrderRptQuery_1", "mmc-mrp-report", new Object[0]));
						}
					}
				}
				// A null priority, as left by the left join when mrp_cps_priority has no matching
				// record, becomes 100.
				Integer priority = row.getInteger("pm_priority");
				if (priority == null) {
					map.put("pm_priority", 100);
				} else {
					map.put("pm_priority", priority);
				}
				// The map is stored only after all derived values are set, so the handler below
				// adds to complete rows.
				rowsByEntryId.put(pmentryid,map);
			}
		} finally {
			// The source dataset is closed in finally, so it is released even if a row read
			// throws.
			dataSet.close();
		}
		// The placeholder list grows with the ids: three ids give "(?, ?, ?)". It is built even
		// when the list is empty, but it is only run below when there is at least one id.
		StringBuilder sql = new StringBuilder("select fentryid, FDetailID from t_pm_purorderdeliverentry where fentryid in (?");
		for (int i = 1; i < orderEntryIds.size(); i++) {
			sql. append(", ?");
		}
		sql.append(")");
		if (!orderEntryIds.isEmpty()) {
			// Runs on the scm route with the entry ids as parameters; the handler's return value
			// is ignored, and the work happens by changing the row maps.
			DB.query(new DBRoute("scm"), sql.toString(), orderEntryIds.toArray(), new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws Exception {
					while (rs.next()){
						// Several schedule rows for one entry write the same text again, so the
						// flag is the same no matter how many rows exist.
						Long id = rs.getLong("fentryid");
						// Every fentryid returned comes from the ids taken out of rowsByEntryId, so the
						// lookup finds a row map for each one.
						Map<String,Object> map = rowsByEntryId.get(id);
						map.put("pm_deliveryschedule",ResManager.loadKDString("已维护", "CpsTrackPmOrderRptQuery_2", "mmc-mrp-report", new Object[0]));
					}
					return "";
				}
			});
		}
		// Rows keep the order of the map, which follows the pm_billno sorting inside each part of
		// the union.
		return  getReturnData(rowsByEntryId.values());
	}

	/**
	 * Builds an in-memory dataset whose column order and types come only from the fields list; a
	 * map key not in the list is not carried, and a listed name missing from a map becomes null.
	 */
	private DataSet getReturnData(Collection<Map<String,Object>> rows) {

		ArrayList<Field> fields = new ArrayList<>();
		fields.add(new Field("pmid", DateType.LongType, true));
		fields.add(new Field("pmentryid", DateType.LongType, true));
		fields.add(new Field("pm_billname", DateType.StringType, true));
		fields.add(new Field("pm_billname.name", DateType.StringType, true));
		fields.add(new Field("pm_billno", DateType.StringType, true));
		fields.add(new Field("pm_billtype", DateType.StringType, true));
		fields.add(new Field("pm_billtype.name", DateType.StringType, true));
		fields.add(new Field("pm_biztype", DateType.LongType, true));
		fields.add(new Field("pm_biztype.name", DateType.StringType, true));
		fields.add(new Field("pm_biztime", DateType.DateType, true));
		fields.add(new Field("pm_billstatus", DateType.StringType, true));
		fields.add(new Field("pm_org", DateType.LongType, true));
		fields.add(new Field("pm_org.name", DateType.StringType, true));
		fields.add(new Field("pm_dept", DateType.LongType, true));
		fields.add(new Field("pm_dept.name", DateType.StringType, true));
		fields.add(new Field("pm_bizuser", DateType.LongType, true));
		fields.add(new Field("pm_bizuser.name", DateType.StringType, true));
		fields.add(new Field("pm_supplier", DateType.LongType, true));
		fields.add(new Field("pm_supplier.name", DateType.StringType, true));
		fields.add(new Field("pm_entryreqorg", DateType.LongType, true));
		fields.add(new Field("pm_entryreqorg.name", DateType.StringType, true));
		fields.add(new Field("pm_entryrecorg", DateType.LongType, true));
		fields.add(new Field("pm_entryrecorg.name", DateType.StringType, true));
		fields.add(new Field("pm_ownertype", DateType.StringType, true));
		fields.add(new Field("pm_owner", DateType.LongType, true));
		fields.add(new Field("pm_owner.name", DateType.StringType, true));
		fields.add(new Field("pm_material", DateType.LongType, true));
		fields.add(new Field("pm_material.number", DateType.StringType, true));
		fields.add(new Field("pm_auxpty", DateType.LongType, true));
		fields.add(new Field("pm_unit", DateType.LongType, true));
		fields.add(new Field("pm_unit.name", DateType.StringType, true));
		fields.add(new Field("pm_applyqty", DateType.BigDecimalType, true));
		fields.add(new Field("pm_qty", DateType.BigDecimalType, true));
		fields.add(new Field("pm_joinqty", DateType.BigDecimalType, true));
		fields.add(new Field("pm_reqdate", DateType.DateType, true));
		fields.add(new Field("pm_receiveqty", DateType.BigDecimalType, true));
		fields.add(new Field("pm_orderqty", DateType.BigDecimalType, true));
		fields.add(new Field("pm_unorderqty", DateType.BigDecimalType, true));
		fields.add(new Field("pm_excutexception", DateType.StringType, true));

		fields.add(new Field("pm_project", DateType.LongType, true));
		fields.add(new Field("pm_project.name", DateType.StringType, true));
		fields.add(new Field("pm_deliveryschedule", DateType.StringType, true));
		fields.add(new Field("pm_tracknumber", DateType.LongType, true));
		fields.add(new Field("pm_tracknumber.number", DateType.StringType, true));

		fields.add(new Field("pm_priority", DateType.IntegerType, true));

		RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
		// The Algo context is named after this class, as the ORM queries are.
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		for (Map<String, Object> row : rows) {
			//添加数据
			Object[] values = new Object[fields.size()];
			// Values are filled in rowMeta field order, which is the order in which the fields
			// were added above.
			Field[] rowFields = rowMeta.getFields();
			for(int i = 0 ; i < rowFields.length ; i++) {
				values[i] = row.get(rowFields[i].getName());
			}
			builder.append(values);
		}
		return builder.build();
	}

	/**
	 * 合并数据
	 * @param applyQfFilters
	 * @param purQfFilters
	 * @param exprs
	 * @param salorderFilter
	 * @return
	 */
	private DataSet getAllData(List<QFilter> applyQfFilters, List<QFilter> purQfFilters, List<String> exprs,QFilter salorderFilter) {
		// Both selects produce the same column list in the same order, which the union relies on.
		// The union reads a copy, so purdataSet stays usable for the join below.
		DataSet applydataSet = getApplyOrderData(applyQfFilters);
		// getApplyOrderData runs first; it appends its status filters to the shared list, which
		// getPurOrderData then reads.
		DataSet purdataSet = getPurOrderData(purQfFilters);
		DataSet dataSet = applydataSet.union(purdataSet.copy());
		// These expressions filter the merged rows before any tracing join, so the traced
		// purchase-order rows added later do not pass through them.
		for (String expr : exprs) {
			dataSet = dataSet.where(expr);
		}
		if (salorderFilter == null) {
			return dataSet;
		}
		// srcbillid copies pm_srcbillid so that direct rows and traced rows share one column for
		// the plan-order join.
		dataSet = dataSet.addField("pm_srcbillid", "srcbillid");

		// All request entries are read without a filter, giving each entry id its source bill id.
		DataSet applyorderRows = ORM.create().queryDataSet(this.getClass().getName(),
				BILL_PM_PURAPPLYBILL,
				"billentry.id pmapplyid, billentry.srcbillentryid smentryid,billentry.srcbillid srcbillid",
				null);
		// Gives each purchase-order row whose source entry is a request entry that request's
		// source bill id. For example, an order entry sourced from request entry 5, whose source
		// bill is plan order 9, yields a row with srcbillid 9.
		DataSet tracedPurRows = purdataSet.join(applyorderRows, JoinType.INNER)
				.on("pm_srcbillentryid", "pmapplyid")
				.select(purdataSet.getRowMeta().getFieldNames(), new String[]{"srcbillid"})
				.finish();
		// A purchase order can now appear twice, once with its own source bill id and once with
		// its request's source bill id, so either path can meet a plan order.
		dataSet = dataSet.union(tracedPurRows);

		//通过计划订单关联到来源销售订单分录
		DataSet planorderRows = ORM.create().queryDataSet(this.getClass().getName(),
				BILL_MRP_PLANORDER,
				"id planid,demandbillid,demandbillentryid",
				new QFilter[]{new QFilter("demandbillentity","=", BILL_SM_SALORDER)});

		// The entry id is selected as text with to_char, which is how it is compared with
		// demandbillentryid in the last join.
		DataSet salorderRows = ORM.create().queryDataSet(this.getClass().getName(),
				BILL_SM_SALORDER,
				"id smid, to_char(billentry.id) smentryid",
				new QFilter[]{salorderFilter});


		// The inner join drops every row whose srcbillid is not a plan order whose demand comes
		// from a sales order.
		dataSet = dataSet.join(planorderRows, JoinType.INNER)
				.on("srcbillid", "planid")
				.select(dataSet.getRowMeta().getFieldNames(), planorderRows.getRowMeta().getFieldNames())
				.finish();

		// Only rows whose plan-order demand entry is among the sales-order entries chosen by
		// salorderFilter remain.
		dataSet = dataSet.join(salorderRows, JoinType.INNER)
				.on("demandbillentryid", "smentryid")
				.select(dataSet.getRowMeta().getFieldNames(), salorderRows.getRowMeta().getFieldNames())
				.finish();

		return dataSet;
	}

	/**
	 * 获取采购订单中的数据
	 * @param purQfFilters
	 * @return
	 */
	private DataSet getPurOrderData(List<QFilter> purQfFilters) {
		// The entity's display name is written into the select as a constant string for
		// pm_billname.name.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_PM_PURORDERBILL);

		StringBuilder sql = new StringBuilder();
		// The column names and order must match getApplyOrderData exactly, because getAllData
		// unions the two results.
		sql.append("id pmid,");
		sql.append("'").append(BILL_PM_PURORDERBILL).append("' pm_billname,");
		sql.append("'").append(dataEntityType.getDisplayName().getLocaleValue()).append("' pm_billname.name,");
		sql.append("billno pm_billno,");
		sql.append("billtype pm_billtype,");
		sql.append("billtype.name pm_billtype.name,");
		sql.append("biztype pm_biztype,");
		sql.append("biztype.name pm_biztype.name,");
		sql.append("billstatus pm_billstatus,");
		sql.append("biztime pm_biztime,");
		sql.append("org pm_org,");
		sql.append("org.name pm_org.name,");
		sql.append("dept pm_dept,");
		sql.append("dept.name pm_dept.name,");
		sql.append("operator.operatorid pm_bizuser,");
		sql.append("operator.operatorid.name pm_bizuser.name,");
		sql.append("supplier pm_supplier,");
		sql.append("supplier.name pm_supplier.name,");
		sql.append("billentry.entryreqorg pm_entryreqorg,");
		sql.append("billentry.entryreqorg.name pm_entryreqorg.name,");
		sql.append("billentry.entryrecorg pm_entryrecorg,");
		sql.append("billentry.entryrecorg.name pm_entryrecorg.name,");
		sql.append("billentry.srcbillid pm_srcbillid,");
		sql.append("billentry.ownertype pm_ownertype,");
		sql.append("billentry.owner pm_owner,");
		sql.append("billentry.owner.name pm_owner.name,");
		sql.append("billentry.material.masterid pm_material,");
		sql.append("billentry.material.masterid.number pm_material.number,");
		sql.append("billentry.auxpty pm_auxpty,");
		sql.append("billentry.id pmentryid,");
		sql.append("billentry.unit pm_unit,");
		sql.append("billentry.unit.name pm_unit.name,");
		// A purchase order has no request quantities, so these are zero; pm_joinqty holds the
		// entry quantity, which dealData compares with pm_orderqty.
		sql.append("0 pm_applyqty,");
		sql.append("0 pm_qty,");
		sql.append("billentry.qty pm_joinqty,");//采购数量
		sql.append("billentry.deliverdate pm_reqdate,");//要求到货日期
		sql.append("billentry.receiveqty pm_receiveqty,");
		// The invoiced quantity minus the returned quantity is what dealData treats as done for a
		// purchase order.
		sql.append("(billentry.invqty-billentry.returnqty) pm_orderqty,");
		sql.append("billentry.project pm_project,");
		sql.append("billentry.project.name pm_project.name,");
		sql.append("billentry.configuredcode pm_configuredcode,");
		sql.append("billentry.configuredcode.number pm_configuredcode.number,");
		sql.append("billentry.tracknumber pm_tracknumber,");
		sql.append("billentry.tracknumber.number pm_tracknumber.number,");
		sql.append("billentry.srcbillentryid pm_srcbillentryid");
		// Only entries whose rowclosestatus and rowterminatestatus both equal "A" are returned.
		purQfFilters.add(new QFilter("billentry.rowclosestatus","=", "A"));
		purQfFilters.add(new QFilter("billentry.rowterminatestatus","=", "A"));

		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BILL_PM_PURORDERBILL,
				sql.toString(), purQfFilters.toArray(new QFilter[0]), null);
		// The rows are sorted by bill number before the priority join, and the later maps follow
		// this order.
		dataSet = dataSet.orderBy(new String[]{"pm_billno"});

		// The whole priority table is read, and the rows are matched in the join below.
		DataSet priorityRows = ORM.create().queryDataSet(this.getClass().getName(),
				"mrp_cps_priority",
				"orderid,orderentryid,billentity,priority pm_priority",
				null);
		// The left join keeps every order row; pm_priority is null unless order id, entry id and
		// bill name all match.
		dataSet = dataSet.join(priorityRows, JoinType.LEFT)
				.on("pmid", "orderid")
				.on("pmentryid","orderentryid")
				.on("pm_billname", "billentity")
				.select(dataSet.getRowMeta().getFieldNames(), priorityRows.getRowMeta().getFieldNames())
				.finish();

		return dataSet;
	}

	/**
	 * 查询采购申请的数据
	 * @param applyQfFilters
	 * @return
	 */
	private DataSet getApplyOrderData(List<QFilter> applyQfFilters) {
		// The metadata supplies the display name used as the constant pm_billname.name.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BILL_PM_PURAPPLYBILL);

		StringBuilder sql = new StringBuilder();
		sql.append("id pmid,");
		sql.append("'").append(BILL_PM_PURAPPLYBILL).append("' pm_billname,");
		sql.append("'").append(dataEntityType.getDisplayName().getLocaleValue()).append("' pm_billname.name,");
		sql.append("billno pm_billno,");
		sql.append("billtype pm_billtype,");
		sql.append("billtype.name pm_billtype.name,");
		sql.append("biztype pm_biztype,");
		sql.append("biztype.name pm_biztype.name,");
		sql.append("billstatus pm_billstatus,");
		sql.append("biztime pm_biztime,");
		sql.append("org pm_org,");
		sql.append("org.name pm_org.name,");
		sql.append("dept pm_dept,");
		sql.append("dept.name pm_dept.name,");
		sql.append("bizuser pm_bizuser,");
		sql.append("bizuser.name pm_bizuser.name,");
		sql.append("billentry.supplier pm_supplier,");
		sql.append("billentry.supplier.name pm_supplier.name,");
		sql.append("billentry.entryreqorg pm_entryreqorg,");
		sql.append("billentry.entryreqorg.name pm_entryreqorg.name,");
		sql.append("billentry.entryrecorg pm_entryrecorg,");
		sql.append("billentry.entryrecorg.name pm_entryrecorg.name,");
		sql.append("billentry.srcbillid pm_srcbillid,");
		// A request has no owner fields, so typed constants fill these columns to keep the union
		// aligned with the purchase-order select.
		sql.append("'' pm_ownertype,");
		sql.append("0L pm_owner,");
		sql.append("'' pm_owner.name,");
		sql.append("billentry.material.masterid pm_material,");
		sql.append("billentry.material.masterid.number pm_material.number,");
		sql.append("billentry.auxpty pm_auxpty,");
		sql.append("billentry.id pmentryid,");
		sql.append("billentry.unit pm_unit,");
		sql.append("billentry.unit.name pm_unit.name,");
		sql.append("billentry.applyqty pm_applyqty,");//采购申请
		sql.append("billentry.qty pm_qty,");
		sql.append("billentry.joinqty pm_joinqty,");
		sql.append("billentry.reqdate pm_reqdate,");//要求到货日期
		// Requests have no received quantity, and pm_orderqty reuses joinqty, so dealData's open
		// quantity is qty minus joinqty.
		sql.append("0 pm_receiveqty,");
		sql.append("billentry.joinqty pm_orderqty,");
		sql.append("billentry.project pm_project,");
		sql.append("billentry.project.name pm_project.name,");
		sql.append("billentry.configuredcode pm_configuredcode,");
		sql.append("billentry.configuredcode.number pm_configuredcode.number,");
		sql.append("billentry.tracknumber pm_tracknumber,");
		sql.append("billentry.tracknumber.number pm_tracknumber.number,");
		sql.append("billentry.srcbillentryid pm_srcbillentryid");
		// These status filters match the ones added in getPurOrderData, and they go onto the same
		// shared list.
		applyQfFilters.add(new QFilter("billentry.rowclosestatus","=", "A"));
		// Without these filters, closed or terminated request entries would also reach the union.
		applyQfFilters.add(new QFilter("billentry.rowterminatestatus","=", "A"));


		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BILL_PM_PURAPPLYBILL,
				sql.toString(), applyQfFilters.toArray(new QFilter[0]), null);
		// The bill-number sort makes request rows come out in bill-number order within their part
		// of the union.
		dataSet = dataSet.orderBy(new String[]{"pm_billno"});

		// The same priority table is matched on pm_billname, so a request and an order with equal
		// ids cannot share a priority.
		DataSet priorityRows = ORM.create().queryDataSet(this.getClass().getName(),
				"mrp_cps_priority",
				"orderid,orderentryid,billentity,priority pm_priority",
				null);
		// As with orders, the left join keeps every request row; any request without a priority
		// match gets 100 later in dealData.
		dataSet = dataSet.join(priorityRows, JoinType.LEFT)
				.on("pmid", "orderid")
				.on("pmentryid","orderentryid")
				.on("pm_billname", "billentity")
				.select(dataSet.getRowMeta().getFieldNames(), priorityRows.getRowMeta().getFieldNames())
				.finish();

		return dataSet;
	}

}
