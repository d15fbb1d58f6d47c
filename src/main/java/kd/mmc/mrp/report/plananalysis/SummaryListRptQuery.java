/*
 * Builds the MRP summary-list report from one calculation log's detail entries (mrp_calcdetail),
 * filtered by material attribute, plan scope, organization, planner, material range and any
 * extension filters. query() reads the detail rows and keeps only the materials that pass the
 * material filters. It then inner-joins bd_material to get each base unit and hands the result to
 * mergeRowData. mergeData groups rows by the chosen key columns and sums supply, demand and newly
 * generated plan-order quantities into one column per bill type. getColumns must run afterwards on
 * the same thread, because it reads the column key lists that mergeData stored in a ThreadLocal
 * and builds the matching dynamic report columns.
 */
package kd.mmc.mrp.report.plananalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IgetCustomFilter;
import kd.mmc.mrp.business.custom.ext.getCustomFilterImpl;
import kd.mmc.mrp.common.util.CharacterEncodingConvert;

public class SummaryListRptQuery extends AbstractReportListDataPlugin {
	/**
	 * Class name used as the algo key for every QueryServiceHelper query and for Algo.create in
	 * getReturnData.
	 */
	private final String algoKey = this.getClass().getName();
	/**
	 * Passes the dynamic column keys from mergeData to getColumns on the same thread: supply list,
	 * demand list, new-order list and showkeycols, each as a string. getColumns clears it after
	 * reading.
	 */
	private static final ThreadLocal<List<String>> columnLists = new ThreadLocal<>();
	/**
	 * Set from the filter in query and read later in getColumns and addColumn to decide whether
	 * quantity columns show a summary total.
	 */
	private boolean calshowtotal = false;

	/**
	 * Builds the filters and loads the detail rows. It narrows them to the allowed materials,
	 * joins base units and returns the merged, sorted report data set.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
		// The proxy wraps getCustomFilterImpl and plugins registered under this key. The filters
		// it yields are applied to the detail query below.
		PluginProxy<IgetCustomFilter> pluginProxy = PluginProxy.create(new getCustomFilterImpl(),
				IgetCustomFilter.class, "MRP_SUMMARYLIST_RPT_QFILTER", null);
		FilterInfo filterInfo = reportQueryParam.getFilter();
		StringBuilder selectStr = new StringBuilder();
		// The aliases chosen here (exceptionnumber, operator and so on) are the names that
		// joinData.select and mergeData read back.
		selectStr.append("caculatelog caculatelog,");
		selectStr.append("entryentity.material material,");
		selectStr.append("entryentity.materialattr materialattr,");
		selectStr.append("entryentity.bomversion bomversion,");
		selectStr.append("entryentity.ishandle ishandle,");
		selectStr.append("entryentity.supplyqty supplyqty,");
		selectStr.append("entryentity.demandqty demandqty,");
		selectStr.append("entryentity.exception exceptionnumber,");
		selectStr.append("entryentity.demandbilltype demandbilltype,");
		selectStr.append("entryentity.supplybillf7 supplybillf7,");
		selectStr.append("entryentity.supplybilltype supplybilltype,");
		selectStr.append("entryentity.requireoperator operator,");
		selectStr.append("entryentity.adjustsuggest adjustsuggest,");
		selectStr.append("entryentity.configuredcode configuredcode,");
		selectStr.append("entryentity.demandplanscope demandplanscope,");
		selectStr.append("entryentity.supplyplanscope supplyplanscope,");
		selectStr.append("entryentity.tracknumber tracknumber,");
		selectStr.append("entryentity.suptracknumber suptracknumber,");
		selectStr.append("entryentity.demandproject demandproject,");
		selectStr.append("entryentity.supplyproject supplyproject,");
		selectStr.append("entryentity.demandauxpty demandauxpty,");
		selectStr.append("entryentity.supplyauxpty supplyauxpty,");
		selectStr.append("entryentity.supplyorg supplyorg,");
		selectStr.append("entryentity.requireorg requireorg");

		// The calclogno filter field must be set; a null object here throws before any query runs.
		QFilter qFilter = new QFilter("caculatelog", "=",
				filterInfo.getDynamicObject("calclogno").getString("number"));

		// 物料属性过滤
		QFilter materialAttrQF = null;
		// Each ticked attribute checkbox adds its materialattr code as an OR alternative. If none
		// is ticked the filter stays null and no attribute restriction is added.
		materialAttrQF = orQFilter(filterInfo, "fabricatedpart", materialAttrQF, "entryentity.materialattr", "=",
				"10030");
		materialAttrQF = orQFilter(filterInfo, "externalprocessinpart", materialAttrQF, "entryentity.materialattr",
				"=", "10050");
		materialAttrQF = orQFilter(filterInfo, "purchasedpart", materialAttrQF, "entryentity.materialattr", "=",
				"10040");
		materialAttrQF = orQFilter(filterInfo, "storagepart", materialAttrQF, "entryentity.materialattr", "=",
				"10060");

		if (materialAttrQF != null) {
			qFilter = qFilter.and(materialAttrQF);
		}

		// 需求/供给计划范围
		QFilter qFilterPlanScope = null;
		// A row matches the chosen plan scope when either its demand side or its supply side uses
		// it.
		DynamicObject filter_planscope = filterInfo.getDynamicObject("filter_planscope");
		if (filter_planscope != null) {
			qFilterPlanScope = new QFilter("entryentity.demandplanscope", "=", filter_planscope.getPkValue());
			qFilterPlanScope.or(new QFilter("entryentity.supplyplanscope", "=", filter_planscope.getPkValue()));
		}

		DynamicObject filter_org = filterInfo.getDynamicObject("filter_org");
		// 需求/供给组织
		QFilter qFilterOrg = null;
		if (filter_org != null) {
			qFilterOrg = new QFilter("entryentity.supplyorg", "=", filter_org.getPkValue());
			qFilterOrg.or(new QFilter("entryentity.requireorg", "=", filter_org.getPkValue()));
		}

		//计划员
		QFilter qFilterOperator=null;
		// An empty or missing planner selection adds no planner restriction.
		DynamicObjectCollection filter_operator = filterInfo.getDynamicObjectCollection("filter_operator");
		if (filter_operator!=null && !filter_operator.isEmpty()){
			List<Object> operators = new ArrayList<>(filter_operator.size());
			for (DynamicObject operator : filter_operator) {
				operators.add(operator.getPkValue());
			}
			qFilterOperator=new QFilter("entryentity.requireoperator","in",operators);
		}

		//扩展 过滤运算明细参数
		List<QFilter> results = pluginProxy.callReplaceIfPresent(customFilter -> customFilter.getQFilter());
		for (QFilter qf : results) {
			qFilter.and(qf);
		}

		// 取计算明细分录数据集--------------------------------------------------------------------------------------
		DataSet calDataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_calcdetail", selectStr.toString(),
				new QFilter[]{qFilter, qFilterPlanScope, qFilterOrg,qFilterOperator}, null);
		Set<Long> allMids = new HashSet<>(16);
		// Iterating a copy leaves calDataSet unread for the join below, while collecting the
		// distinct material ids in the detail rows.
		try (DataSet copyDataSet = calDataSet.copy()) {
			for (Row row : copyDataSet) {
				allMids.add(row.getLong("material"));
			}
		}
//--------------------------------------过滤物料
		QFilter materialQF = null;
		// Builds an AND chain over material group detail: standard, group range and material
		// range. Each begin side may hold several picks.
		materialQF = andQFilterByDynamicObject(filterInfo, "materialstandar", "id", materialQF, "standard.id", "=");
		// 起始物料分组
		materialQF = andQFilterByMultDynamicObject(filterInfo, "materialgroupbegins", "number", materialQF, "group.number", ">=");
		// 结束物料分组
		materialQF = andQFilterByDynamicObject(filterInfo, "materialgroupend", "number", materialQF, "group.number", "<=");
		// 起始物料
		materialQF = andQFilterByMultDynamicObject(filterInfo, "materialbegins", "number", materialQF, "material.number", ">=");
		// 结束物料
		materialQF = andQFilterByDynamicObject(filterInfo, "materialend", "number", materialQF, "material.number", "<=");

		// Only when some material filter is set are the detail materials intersected with those
		// found in bd_materialgroupdetail. Otherwise every detail material is kept.
		if (materialQF != null) {
			// 物料参数过滤后的结果集
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialgroupdetail", "id,material.id materialid",
					new QFilter[]{materialQF}, null)) {
				Set<Long> groupMaterialIds = new HashSet<>(16);
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					groupMaterialIds.add(row.getLong("materialid"));
				}
				allMids.retainAll(groupMaterialIds);
			}
		}
		// From here materialQF is just the surviving id set. If the set is empty the material
		// query returns nothing and the inner join leaves no rows.
		materialQF=new QFilter("id","in",allMids);
//--------物料过滤结束
		// 展示关键字
		String showkeycols = filterInfo.getString("showkeycols");

		calshowtotal = filterInfo.getBoolean("calshowtotal");

		DataSet materialDataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_material", "id material1,baseunit unit",
				new QFilter[]{materialQF}, null);

		// The inner join on material = material1 drops detail rows whose material was filtered
		// out, and adds unit from the material's baseunit.
		JoinDataSet joinData = calDataSet.join(materialDataSet, JoinType.INNER);
		joinData.select(new String[]{"caculatelog", "material", "materialattr","unit", "bomversion", "ishandle", "supplyqty",
				"demandqty", "exceptionnumber", "demandbilltype", "supplybilltype", "operator","requireorg","supplybillf7","supplyorg",
				"configuredcode", "tracknumber", "suptracknumber", "demandproject", "supplyproject", "demandplanscope",
				"supplyplanscope", "demandauxpty", "supplyauxpty"});
		calDataSet = joinData.on("material", "material1").finish();

		return mergeRowData(calDataSet,showkeycols);
	}

	/**
	 * Adds property qcp value as an OR alternative only when the boolean filter field propertyName
	 * is true. The filter passed in is returned unchanged otherwise, including null.
	 */
	private QFilter orQFilter(FilterInfo filterInfo, String propertyName, QFilter filter, String property,
							  String qcp, Object value) {
		if (filterInfo.getBoolean(propertyName)) {
			if (filter == null) {
				filter = new QFilter(property, qcp, value);
			} else {
				filter.or(new QFilter(property, qcp, value));
			}
		}
		return filter;
	}

	/**
	 * @param filterInfo
	 * @param propertyName 报表字段名称
	 * @param valueKey     动态对象属性名称
	 * @param materialQF
	 * @param property     qfilter的属性名称
	 * @param qcp
	 * @return
	 */
	private QFilter andQFilterByDynamicObject(FilterInfo filterInfo, String propertyName, String valueKey,
											  QFilter materialQF, String property, String qcp) {
		// When the filter field is empty, materialQF is returned as is. Otherwise the value is
		// read from the picked object by valueKey and ANDed in.
		DynamicObject data = filterInfo.getDynamicObject(propertyName);
		if (data != null) {
			if (materialQF == null) {
				materialQF = new QFilter(property, qcp, data.get(valueKey));
			} else {
				materialQF.and(new QFilter(property, qcp, data.get(valueKey)));
			}
		}
		return materialQF;
	}

	/**
	 * For a multi-select filter field: one pick compares by valueKey with the given operator.
	 * Several picks switch to an id IN list.
	 */
	private QFilter andQFilterByMultDynamicObject(FilterInfo filterInfo, String propertyName, String valueKey,
												  QFilter materialQF, String property, String qcp) {
		DynamicObjectCollection data = filterInfo.getDynamicObjectCollection(propertyName);
		if (data != null && !data.isEmpty()) {
			Object value;
			// Example: two groups picked for group.number >= become group.id in [id1, id2]. The
			// range operator is dropped and the picks are matched exactly.
			if (data.size()>1) {
				property=property.replaceAll(".number", ".id");
				qcp="in";
				List<Object> ids = new ArrayList<>(data.size());
				for (DynamicObject d : data) {
					ids.add(d.getPkValue());
				}
				value=ids;
			}else {
				value=data.get(0).get(valueKey);
			}
			if (materialQF == null) {
				materialQF = new QFilter(property, qcp, value);
			} else {
				materialQF.and(new QFilter(property, qcp, value));
			}
		}
		return materialQF;
	}

	/**
	 * Runs mergeData to fill rowMaps and the three column key lists, turns them into a data set,
	 * then sorts it.
	 */
	private DataSet mergeRowData(DataSet dataSet,String showkeycols) {
		// 需求、供给、新建建议计划订单,合并单元格分组
		List<String> supplyList = new ArrayList<>(), requireList = new ArrayList<>(), thisGenList = new ArrayList<>();
		Map<String, Map<String, Object>> rowMaps = new HashMap<>(16);
		mergeData(dataSet, supplyList, requireList, thisGenList, rowMaps,showkeycols);
		DataSet res = getReturnData(supplyList, requireList, thisGenList, rowMaps, showkeycols);
		List<String> allShowkeycols = getAllShowkeycols();
		List<String> orderBys = new ArrayList<>();
		orderBys.add("material");
		orderBys.add("materialattr");
		orderBys.add("bomversion");
		orderBys.add("configuredcode");
		orderBys.add("tracknumber");
		orderBys.add("project");
		orderBys.add("planscope");
		orderBys.add("auxpty");
		orderBys.add("project");

		// Optional key columns that were not chosen have no field in the built data set, so they
		// are removed from the sort. Both project entries go when project is not shown.
		for (Iterator<String> iterator = orderBys.iterator(); iterator.hasNext();) {
			String orderBy = iterator.next();
			if(allShowkeycols.contains(orderBy)&&!showkeycols.contains(orderBy)){
				iterator.remove();
			}
		}

		return res.orderBy(orderBys.toArray(new String[0]));
	}

	/**
	 * Builds the result schema: fixed fields, the optional key fields named in showkeycols, then
	 * one decimal field per dynamic supply, demand and new-order key in list order.
	 */
	private DataSet getReturnData(List<String> supplyList, List<String> requireList, List<String> thisGenList,
								  Map<String, Map<String, Object>> rowMaps, String showkeycols) {
		ArrayList<Field> fields = new ArrayList<>();
		fields.add(new Field("light", DateType.BooleanType, true));
		fields.add(new Field("ishandle", DateType.BooleanType, true));
		fields.add(new Field("material", DateType.StringType, true));
		fields.add(new Field("unit", DateType.StringType, true));
		fields.add(new Field("materialattr", DateType.IntegerType, true));
		fields.add(new Field("operator", DateType.StringType, true));

		if(showkeycols.contains("bomversion")){
			fields.add(new Field("bomversion", DateType.LongType, true));
		}
		fields.add(new Field("useqty", DateType.BigDecimalType, true));
		if(showkeycols.contains("planscope")){
			fields.add(new Field("planscope", DateType.LongType, true));
		}
		fields.add(new Field("org", DateType.LongType, true));
		if(showkeycols.contains("configuredcode")){
			fields.add(new Field("configuredcode", DateType.LongType, true));
		}
		if(showkeycols.contains("tracknumber")){
			fields.add(new Field("tracknumber", DateType.LongType, true));
		}
		fields.add(new Field("project", DateType.LongType, true));
		if(showkeycols.contains("auxpty")){
			fields.add(new Field("auxpty", DateType.LongType, true));
		}

		fields.add(new Field("group1", DateType.IntegerType, true));
		fields.add(new Field("group2", DateType.IntegerType, true));
		fields.add(new Field("group3", DateType.IntegerType, true));
		fields.add(new Field("group4", DateType.IntegerType, true));
		fields.add(new Field("group5", DateType.IntegerType, true));
		fields.add(new Field("group6", DateType.IntegerType, true));

		// 需求、供给、新建建议计划订单,合并单元格分组
		Map<String, String> unicode2Key = new HashMap<>(supplyList.size() + requireList.size()+thisGenList.size());
		for (String key : supplyList) {
			String unicode = CharacterEncodingConvert.chineseToUnicode(key);
			unicode2Key.put(unicode, key);
			fields.add(new Field(unicode, DateType.BigDecimalType, true));
		}
		for (String key : requireList) {
			String unicode = CharacterEncodingConvert.chineseToUnicode(key);
			unicode2Key.put(unicode, key);
			fields.add(new Field(unicode, DateType.BigDecimalType, true));
		}
		for (String key : thisGenList){
			String unicode = CharacterEncodingConvert.chineseToUnicode(key);
			unicode2Key.put(unicode,key);
			fields.add(new Field(unicode,DateType.BigDecimalType,true));
		}

		RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
		Algo algo = Algo.create(algoKey);
		DataSetBuilder builder = algo.createDataSetBuilder(metas);
		// Each merged group becomes one row. A field with no matching rowMap entry, such as light
		// or group1 to group6, is left null.
		for (Map.Entry<String, Map<String, Object>> entry : rowMaps.entrySet()) {
			Object[] values = new Object[fields.size()];
			Map<String, Object> rowMap = entry.getValue();
			Field[] field = metas.getFields();
			for (int i = 0; i < field.length; i++) {
				values[i] = rowMap.get(unicode2Key.getOrDefault(field[i].getName(), field[i].getName()));
			}
			builder.append(values);
		}
		return builder.build();
	}

	/**
	 * Groups detail rows by the merge key into rowMaps and fills the three column key lists. It always
	 * closes dataSet, including on failure.
	 */
	private void mergeData(DataSet dataSet, List<String> supplyList, List<String> requireList, List<String> thisGenList,
						   Map<String, Map<String, Object>> rowMaps, String showkeycols) {

		// Holds four entries: the string forms of supplyList, requireList and thisGenList, then
		// showkeycols. getColumns parses them back in that order.
		List<String> columnList = new ArrayList<>(2);
		Set<String> supplySet = new HashSet<>(16);
		Set<String> requireSet = new HashSet<>(16);
		Set<String> thisGenSet = new HashSet<>(16);

		// The chosen key columns, in the order they appear in showkeycols, decide the merge key
		// for each row.
		String[] showkeycolStrs = showkeycols.split(",");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long tracknumber = row.getLong("tracknumber");
				// For project, plan scope, org and aux property the demand-side value is used,
				// falling back to the supply side when the demand side is 0.
				Long project = row.getLong("demandproject") == 0 ? row.getLong("supplyproject")
						: row.getLong("demandproject");
				Long planscope = row.getLong("demandplanscope") == 0 ? row.getLong("supplyplanscope")
						: row.getLong("demandplanscope");
				Long org = row.getLong("requireorg") == 0 ? row.getLong("supplyorg")
						: row.getLong("requireorg");
				Long auxpty = row.getLong("demandauxpty") == 0 ? row.getLong("supplyauxpty")
						: row.getLong("demandauxpty");

				// The merge key concatenates the chosen column values with no separator. Example:
				// showkeycols material,tracknumber with material 101 and track 7 gives "1017".
				StringBuilder sb = new StringBuilder();
				for (String showkeycolStr : showkeycolStrs) {
					if (!StringUtils.isBlank(showkeycolStr)) {
						if ("tracknumber".equals(showkeycolStr)) {
							sb.append(tracknumber);
						} else if ("org".equals(showkeycolStr)) {
							sb.append(org);
						} else if ("planscope".equals(showkeycolStr)) {
							sb.append(planscope);
						} else if ("auxpty".equals(showkeycolStr)) {
							sb.append(auxpty);
						} else if ("project".equals(showkeycolStr)) {
							sb.append(project);
						} else {
							sb.append(row.get(showkeycolStr));
						}
					}
				}
				String key = sb.toString();


				BigDecimal supplyQty = row.get("supplyqty") == null ? BigDecimal.ZERO
						: row.getBigDecimal("supplyqty");

				BigDecimal requireQty = row.get("demandqty") == null ? BigDecimal.ZERO
						: row.getBigDecimal("demandqty");
				// Supply quantity is capped at demand when demand is positive and not above
				// supply. Demand 5 and supply 8 give 5; demand 10 and supply 8 give 8; demand 0
				// and supply 8 give 8.
				BigDecimal qty = BigDecimal.ZERO;
				if (requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0) {
					qty = requireQty ;
				} else {
					qty = supplyQty ;
				}
                //数量为0且存在异常信息时不汇总
				if ((BigDecimal.ZERO.compareTo(qty) != 0) || (row.get("exceptionnumber") == null
                        || "".equals(row.getString("exceptionnumber").trim()))) {
					// Demand is stored negative so that useqty = sumsupply + sumrequire + sumgen
					// acts as a net figure.
					requireQty = BigDecimal.ZERO.subtract(requireQty);
					String demandbilltype = (row.getString("demandbilltype")).trim();
					// 库存水位需求的需求类型不显示
					if (this.isInvLevelEmptyRequire(demandbilltype)) {
						demandbilltype = "";
					}
					// Demand keys are wrapped in (), supply keys in [] and new-order keys in {}.
					// The same type name therefore lands in separate columns, and addColumn strips
					// the wrapper for the caption.
					String requireKey = this.getRequirePutKey(demandbilltype);
					String supplybilltype = (row.getString("supplybilltype")).trim();
					String supplybillf7 = row.getString("supplybillf7");
					String supplyKey = this.getSupplyPutKey(supplybilltype);

					// A supply that is a newly generated plan or collaborative order is counted
					// under its {} key instead of the [] supply key.
					boolean isThisGen = this.isNewPlanOrderSupply(supplybilltype,supplybillf7);
					String thisGenKey = getThisGenPutKey(supplybilltype);

					// The supply side is skipped both for a blank bill type and for a new-order
					// supply, so a new order never adds to sumsupply.
					boolean supplyTypeIsNull = StringUtils.isBlank(supplybilltype) || isThisGen;
					boolean requireTypeIsNull = StringUtils.isBlank(demandbilltype);
					if (!supplyTypeIsNull) {
						supplySet.add(supplyKey);
					}
					if (!requireTypeIsNull) {
						requireSet.add(requireKey);
					}
					if(isThisGen){
						thisGenSet.add(thisGenKey);
					}
					// The first row of a group copies its descriptive fields and starts its sums.
					// Later rows with the same key only add quantities and keep these first
					// values.
					if (rowMaps.get(key) == null) {
						Map<String, Object> rowMap = new HashMap<>(16);
						rowMap.put("ishandle", row.get("ishandle"));
						rowMap.put("material", row.get("material"));
						rowMap.put("unit",row.get("unit"));
						rowMap.put("materialattr", row.get("materialattr"));
						rowMap.put("operator", row.get("operator"));
						rowMap.put("bomversion", row.get("bomversion"));
						rowMap.put("planscope", planscope);
						rowMap.put("org", org);
						rowMap.put("tracknumber", tracknumber);
						rowMap.put("project", project);
						rowMap.put("auxpty", auxpty);
						rowMap.put("configuredcode", row.get("configuredcode"));
						rowMap.put("sumrequire", BigDecimal.ZERO);
						rowMap.put("sumsupply", BigDecimal.ZERO);
						rowMap.put("sumgen", BigDecimal.ZERO);
						rowMap.put("useqty", BigDecimal.ZERO);
						if (!requireTypeIsNull) {
							rowMap.put(requireKey, requireQty);
							rowMap.put("sumrequire", requireQty);
						} else {
							// A side with no bill type writes an empty-string key with zero. No
							// report field or column uses that key.
							rowMap.put("", BigDecimal.ZERO);
							rowMap.put("sumrequire", BigDecimal.ZERO);
						}
						if (!supplyTypeIsNull) {
							rowMap.put(supplyKey, qty);
							rowMap.put("sumsupply", qty);
						} else {
							rowMap.put("", BigDecimal.ZERO);
							rowMap.put("sumsupply", BigDecimal.ZERO);
						}
						if(isThisGen){
							rowMap.put(thisGenKey, qty);
							rowMap.put("sumgen", qty);
						}else {
							rowMap.put("", BigDecimal.ZERO);
							rowMap.put("sumgen", BigDecimal.ZERO);
						}
						// Example: demand 5 and supply 8, both typed, give sumrequire -5,
						// sumsupply 5 and sumgen 0, so useqty is 0.
						rowMap.put("useqty", ((BigDecimal)rowMap.get("sumsupply")).add((BigDecimal)rowMap.get("sumrequire"))
								.add((BigDecimal)rowMap.get("sumgen")));
						rowMaps.put(key, rowMap);

					} else {
						// A missing per-type entry starts from this row's quantity; an existing
						// one is added to. The totals and useqty are then recomputed.
						Map<String, Object> rowMap = rowMaps.get(key);
						if (!requireTypeIsNull) {
							rowMap.put(requireKey,
									rowMap.get(requireKey) == null ? requireQty : requireQty.add((BigDecimal) rowMap.get(requireKey)));
							rowMap.put("sumrequire", ((BigDecimal) rowMap.get("sumrequire")).add(requireQty));
						}
						if (!supplyTypeIsNull) {
							rowMap.put(supplyKey,
									rowMap.get(supplyKey) == null ? qty : qty.add((BigDecimal) rowMap.get(supplyKey)));
							rowMap.put("sumsupply", ((BigDecimal) rowMap.get("sumsupply")).add(qty));
						}
						if(isThisGen){
							rowMap.put(thisGenKey,
									rowMap.get(thisGenKey) == null ? qty : qty.add((BigDecimal) rowMap.get(thisGenKey)));
							rowMap.put("sumgen", ((BigDecimal) rowMap.get("sumgen")).add(qty));
						}
						rowMap.put("useqty", ((BigDecimal)rowMap.get("sumsupply")).add((BigDecimal)rowMap.get("sumrequire"))
								.add((BigDecimal)rowMap.get("sumgen")));
					}
				}
			}
			// Keys come in HashSet order and the sum key is appended last, so each group's total
			// column appears after its type columns.
			if (!supplySet.isEmpty()) {
				supplyList.addAll(supplySet);
				supplyList.add("sumsupply");
			}
			if (!requireSet.isEmpty()) {
				requireList.addAll(requireSet);
				requireList.add("sumrequire");
			}
			if (!thisGenSet.isEmpty()) {
				thisGenList.addAll(thisGenSet);
				thisGenList.add("sumgen");
			}
			// List toString gives forms like "[[A], [B], sumsupply]". An empty list gives "[]",
			// which getColumns turns into one blank key that addColumn skips.
			columnList.add(supplyList.toString());
			columnList.add(requireList.toString());
			columnList.add(thisGenList.toString());
			columnList.add(showkeycols);
			// Left for getColumns on this thread, which must run after query to see the columns
			// built here.
			columnLists.set(columnList);
		} finally {
			// Closes the joined data set whether grouping finishes or throws.
			dataSet.close();
		}
	}

	/**
	 * 是否为新计划订单供给
	 * @param  supplybilltype 供给单据类型
	 * @param supplybillf7 供给单据f7
	 * @return boolean
	 */
	private boolean isNewPlanOrderSupply(String supplybilltype, String supplybillf7) {
		// Both conditions must hold: the supply bill is a plan or collaborative order, and its
		// type starts with one of the two localized new-order prefixes.
		boolean isPlanOrder = StringUtils.equals(supplybillf7,"mrp_planorder") ||StringUtils.equals(supplybillf7,"mrp_collaborativeorder");
		return isPlanOrder &&(StringUtils.startsWith(supplybilltype, ResManager.loadKDString("新建", "SummaryListRptQuery_0", "mmc-mrp-report", new Object[0])) || StringUtils.startsWith(supplybilltype, ResManager.loadKDString("新创建", "SummaryListRptQuery_1", "mmc-mrp-report", new Object[0])));

	}

	private boolean isInvLevelEmptyRequire(String dType) {
		// Compared with the already trimmed demand type; a match makes mergeData treat the demand
		// type as blank.
		return dType.equals(ResManager.loadKDString("库存水位", "SummaryListRptQuery_3", "mmc-mrp-report", new Object[0]));
	}

	/**
	 * The wrapper characters are removed again by addColumn, which drops the first and last
	 * character to build the caption.
	 */
	private String getRequirePutKey(String type) {
		return String.format("(%s)", type);
	}

	private String getSupplyPutKey(String type) {
		return String.format("[%s]", type);
	}

	private String getThisGenPutKey(String type) {
		return String.format("{%s}", type);
	}

	/**
	 * Takes the configured columns, then fills the require, supply and thisgen groups with one
	 * column per key that mergeData recorded. Unselected optional key columns are removed.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

		List<AbstractReportColumn> cols = super.getColumns(columns);
		// Null when query did not run on this thread. The configured columns are then returned
		// without dynamic children.
		List<String> columnList = columnLists.get();

		if (columnList != null) {
			if (columnList.size() > 2) {
				String supply = columnList.get(0);
				// Strips the outer brackets and splits on commas. Example: "[[A], sumsupply]"
				// becomes "[A]" and " sumsupply", which addColumn trims.
				String[] supplyArr = supply.substring(1, supply.length() - 1).split(",");
				String require = columnList.get(1);
				String[] requireArr = require.substring(1, require.length() - 1).split(",");
				String thisGen  = columnList.get(2);
				String[] thisGenArr = thisGen.substring(1, thisGen.length() - 1).split(",");
				String showkeycols = columnList.get(3);

				for (Iterator<AbstractReportColumn> iterator = cols.iterator();iterator.hasNext();) {
					AbstractReportColumn column = iterator.next();
					if (column instanceof DecimalReportColumn) {
						DecimalReportColumn qtyColumn = (DecimalReportColumn) column;
						// Static quantity columns follow the same total setting as the dynamic
						// ones.
						if (calshowtotal) {
							setQtyFieldSummary(qtyColumn);
						}
					}
					if (column instanceof ReportColumnGroup) {
						ReportColumnGroup group = (ReportColumnGroup) column;
						String key = group.getFieldKey();
						// Group field keys select which parsed key array fills them. Other groups
						// are left untouched.
						switch (key) {
							case "require":
								this.addColumn(group, requireArr, "sumrequire");
								break;
							case "supply":
								this.addColumn(group, supplyArr, "sumsupply");
								break;
							case "thisgen":
								this.addColumn(group, thisGenArr, "sumgen");
								break;
							default:
								break;
						}
					}else if (column instanceof ReportColumn){
						ReportColumn reportColumn = (ReportColumn) column;
						String key = reportColumn.getFieldKey();
						List<String> allShowkeycols = getAllShowkeycols();
						// Removing through the iterator keeps the loop valid. Only columns in the
						// optional key list that are absent from showkeycols are dropped.
						if(allShowkeycols.contains(key)&&!showkeycols.contains(key)){
							iterator.remove();
						}
					}
				}

			}
		}
		// Cleared on every call so a later request on the same thread does not reuse these column
		// keys.
		columnLists.remove();
		return cols;
	}

	/**
	 * The key columns the user may show or hide. They are used both to drop unselected columns and
	 * to trim the sort order.
	 */
	private List<String> getAllShowkeycols(){
		List<String> allShowkeycols = new ArrayList<>();
		allShowkeycols.add("material");
		allShowkeycols.add("materialattr");
		allShowkeycols.add("bomversion");
		allShowkeycols.add("configuredcode");
		allShowkeycols.add("tracknumber");
		allShowkeycols.add("planscope");
		allShowkeycols.add("org");
		allShowkeycols.add("auxpty");
		allShowkeycols.add("project");
		return allShowkeycols;
	}

	/**
	 * Adds one right-aligned quantity column per non-blank key, using unit as its measure unit.
	 */
	private void addColumn(ReportColumnGroup group, String[] keys, String sumKey) {
		for (String key : keys) {
			if (!"".equals(key.trim())) {
				DecimalReportColumn qtyColumn = new DecimalReportColumn();
				// The sum key keeps its plain name as field key, matching the rowMap entry and its
				// data set field. It gets the localized total caption.
				if (sumKey.equals(key.trim())) {
					qtyColumn.setCaption(new LocaleString(ResManager.loadKDString("合计", "SummaryListRptQuery_2", "mmc-mrp-report", new Object[0]))) ;
					qtyColumn.setFieldKey(sumKey);
				} else {
					// Example: "[A]" gets caption A and field key chineseToUnicode("[A]"), the
					// same conversion getReturnData used for the field name.
					qtyColumn.setCaption(new LocaleString(key.trim().substring(1, key.trim().length() - 1)));
					qtyColumn.setFieldKey(CharacterEncodingConvert.chineseToUnicode(key.trim()));
				}
				qtyColumn.setWidth(new LocaleString("100px"));
				qtyColumn.setFieldType("qty");
				qtyColumn.setMeasureUnitField("unit");
				qtyColumn.setZeroShow(true);
				if (calshowtotal) {
					setQtyFieldSummary(qtyColumn);
				}
				ColumnStyle style = new ColumnStyle();
				style.setTextAlign("right");
				qtyColumn.setStyle(style);
				group.getChildren().add(qtyColumn);
			}
		}
	}

	/**
	 * Marks a quantity column for a summary total. Subclasses may override it to change how the
	 * total is set.
	 */
	protected void setQtyFieldSummary(DecimalReportColumn qtyColumn) {
		qtyColumn.setSummary(1);
	}

}
