/*
 * Builds a report of stock forecast entries for one plan run. query() turns the header filter
 * fields into QFilters, with a plan required, and reads entry rows and their sub-entry field/value
 * rows from mrp_rpt_stock_datas. It hands them to RptUtils.getNewDataSet together with the fixed
 * field lists and COLUMNMAP. A second query totals each entry's sub-entry values into sumqty and
 * joins it back by entry id; sorting, table-head filters and a drop of rows without a material
 * follow. getColumns reads the COLUMNMAP that query filled, so query must run first on the same
 * instance.
 */
package kd.mmc.mrp.report.rpt;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.util.RptUtils;
import org.apache.commons.lang3.time.DateUtils;

public class StockForecastQueryPlugin extends AbstractReportListDataPlugin {
	public static final Log logger = LogFactory.getLog(StockForecastQueryPlugin.class);

	/**
	 * Instance state shared by query and getColumns: query replaces it with a new empty map on
	 * every call and passes it to RptUtils.getNewDataSet, and getColumns then reads it as field
	 * key to caption, in insertion order.
	 */
	protected Map<String, String> COLUMNMAP;

	/**
	 * Matched by position with FIXFIELDSTYPE, and both hold 26 entries. Every name is an alias in
	 * query's select string, so adding a fixed field means adding it at the same index in both
	 * arrays and to that string.
	 */
	protected static String[] FIXFIELDS = { "entryid", "planno", "material", "unit", "materialname", "modelnum",
			"materialgroup", "isserviceuse", "supplyorgno", "supplyorg", "demandmodel", "operatorno", "operator",
			"releasestatus", "releaser", "releasetime", "firstreleaser", "firstreleasetime", "modifier", "modifytime",
			"remark", "weekqty", "invqty", "monthqty", "threeqty", "dullqty" };
	/**
	 * unit is LongType because the select reads the base unit reference itself, not its name. The
	 * release, first release and modify times are dates, and the five quantities are decimals.
	 */
	protected static DataType[] FIXFIELDSTYPE = { DataType.LongType, DataType.StringType, DataType.StringType,
			DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.DateType, DataType.StringType, DataType.DateType,
			DataType.StringType, DataType.DateType, DataType.StringType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType };

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object preparedData) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		List<QFilter> qFilterList = new ArrayList<QFilter>(8);

		// The plan is mandatory: without it the method throws before any query runs. With it, rows
		// are limited to the bill whose billno equals the plan's number.
		DynamicObject head_plan = filterInfo.getDynamicObject("head_plan");
		if (head_plan != null) {
			qFilterList.add(new QFilter("billno", "=", head_plan.getString("number")));
		} else {
			throw new KDBizException(ResManager.loadKDString("请填写计划运算号。", "StockForecastQueryPlugin_0", "mmc-mrp-report", new Object[0]));
		}
		DynamicObject head_material = filterInfo.getDynamicObject("head_material");
		if (head_material != null) {
			// Reference filters compare by the selected object's id, while the text filters below
			// are added only when not blank.
			qFilterList.add(new QFilter("entryentity.material", "=", Long.valueOf(head_material.getLong("id"))));
		}
		String head_model = filterInfo.getString("head_model");
		if (StringUtils.isNotBlank(head_model)) {
			qFilterList.add(new QFilter("entryentity.material.modelnum", "=", head_model));
		}
		DynamicObject head_supplyorg = filterInfo.getDynamicObject("head_supplyorg");
		if (head_supplyorg != null) {
			qFilterList.add(new QFilter("entryentity.supplyorg", "=", Long.valueOf(head_supplyorg.getLong("id"))));
		}
		String head_demandmodel = filterInfo.getString("head_demandmodel");
		if (StringUtils.isNotBlank(head_demandmodel)) {
			qFilterList.add(new QFilter("entryentity.demandmodel", "=", head_demandmodel));
		}
		DynamicObject head_operator = filterInfo.getDynamicObject("head_operator");
		if (head_operator != null) {
			qFilterList.add(new QFilter("entryentity.operator", "=", Long.valueOf(head_operator.getLong("id"))));
		}
		String head_releasestatus = filterInfo.getString("head_releasestatus");
		if (StringUtils.isNotBlank(head_releasestatus)) {
			qFilterList.add(new QFilter("entryentity.releasestatus", "=", head_releasestatus));
		}
		DynamicObject head_releaser = filterInfo.getDynamicObject("head_releaser");
		if (head_releaser != null) {
			qFilterList.add(new QFilter("entryentity.releaser", "=", Long.valueOf(head_releaser.getLong("id"))));
		}
		Date head_releasetime_startdate = filterInfo.getDate("head_releasetime_startdate");
		if (head_releasetime_startdate != null) {
			qFilterList.add(new QFilter("entryentity.releasetime", ">=", head_releasetime_startdate));
		}
		// The end date is an inclusive upper bound: release times before the next day pass. Either
		// bound can be given without the other.
		Date head_releasetime_enddate = filterInfo.getDate("head_releasetime_enddate");
		if (head_releasetime_enddate != null) {
			qFilterList.add(new QFilter("entryentity.releasetime", "<", DateUtils.addDays(head_releasetime_enddate, 1)));
		}

		COLUMNMAP = new LinkedHashMap<String, String>(8);
		DataSet returnDs = null;
		DataSet reportDataSet = null;
		// The same filter array feeds both the detail query and the total query, so sumqty is
		// computed over exactly the entries shown.
		QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
		String selectStr = "id,billno planno,entryentity.id entryid,"
				+ "entryentity.material.number material,entryentity.material.baseunit unit,entryentity.material.name materialname,"
				+ "entryentity.material.modelnum modelnum,entryentity.material.group.name materialgroup,"
				+ "entryentity.isserviceuse isserviceuse,entryentity.supplyorg.number supplyorgno,entryentity.supplyorg.name supplyorg,"
				+ "entryentity.demandmodel demandmodel,entryentity.operator.number operatorno,entryentity.operator.name operator,"
				+ "entryentity.releasestatus releasestatus,entryentity.releaser.name releaser,entryentity.releasetime releasetime,"
				+ "entryentity.firstreleaser.name firstreleaser,entryentity.firstreleasetime firstreleasetime,"
				+ "entryentity.modifierfield.name modifier,entryentity.entry_modifytime modifytime,entryentity.remark remark,"
				+ "entryentity.weekqty weekqty,entryentity.invqty invqty,entryentity.monthqty monthqty,entryentity.threeqty threeqty,entryentity.dullqty dullqty,"
				+ "entryentity.subentryentity.fieldkey,entryentity.subentryentity.fieldcaption,"
				+ "entryentity.subentryentity.fieldvalue,entryentity.subentryentity.sequence";
		// Sorted by entry id, then sub-entry sequence, then caption, so each entry's sub-entry
		// rows arrive together and in sequence order.
		DataSet detailDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_rpt_stock_datas",selectStr, qFilters,
				"entryentity.id,entryentity.subentryentity.sequence,entryentity.subentryentity.fieldcaption");
		reportDataSet = RptUtils.getNewDataSet(getClass().getName(), detailDataSet, FIXFIELDS, FIXFIELDSTYPE, COLUMNMAP);
		/**合计值*/
		DataSet sumDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_rpt_stock_datas", "id,entryentity.id,entryentity.subentryentity.fieldvalue", qFilters, null);
		// Totals the sub-entry values per entry. For example, an entry whose sub-entries hold 3, 5
		// and 2 gets sumqty 10.
		sumDataSet = sumDataSet.groupBy(new String[] { "entryentity.id" }).sum("entryentity.subentryentity.fieldvalue", "sumqty").finish();
		// This is a left join on the entry id, so every row of reportDataSet is kept. The output has
		// all of reportDataSet's fields followed by sumqty.
		reportDataSet = reportDataSet.leftJoin(sumDataSet).on("entryid", "entryentity.id").select((String[]) ArrayUtils.addAll(reportDataSet.getRowMeta().getFieldNames(), new String[] { "sumqty" })).finish();

		// The sort text from the query parameter is used as one orderBy expression. Without it,
		// rows are ordered by material number.
		String sort = reportQueryParam.getSortInfo();
		if (StringUtils.isNotEmpty(sort)) {
			returnDs = reportDataSet.orderBy(new String[] { sort });
		} else {
			returnDs = reportDataSet.orderBy(new String[] { "material" });
		}

		// Each table-head filter narrows the previous result, so they combine as AND. Any
		// exception raised while building or applying them is logged and replaced by a generic
		// report error.
		try {
			List<String> filters = getFilters(filterInfo);
			for (String filter : filters) {
				returnDs = returnDs.filter(filter);
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(ResManager.loadKDString("报表查询出错，请查看系统日志。", "StockForecastQueryPlugin_1", "mmc-mrp-report", new Object[0]));
		}
		// Applied after the user's filters and the sort, it removes rows that have no material
		// number, whether empty or null.
		returnDs = returnDs.filter(" material != '' and material != null ");
		return returnDs;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Starts from the designed columns and appends two groups: first the total column, then
		// one column for each COLUMNMAP entry. The dynamic columns therefore always appear to the
		// right of the total.
		List<AbstractReportColumn> cols = super.getColumns(columns);
		for (AbstractReportColumn reportColumn : cols) {
			ReportColumn col = (ReportColumn) reportColumn;
			String fieldKey = col.getFieldKey();
			// The plan number, material number and name, and supply org number and name stay
			// frozen while the user scrolls through the wide quantity columns.
			if (StringUtils.equals("material", fieldKey) || StringUtils.equals("materialname", fieldKey)
					|| StringUtils.equals("supplyorgno", fieldKey) || StringUtils.equals("supplyorg", fieldKey) ||
					StringUtils.equals("planno",fieldKey)) {
				col.setFreeze(true);
			}
		}
		
		// sumqty matches the alias from the join in query. Like the dynamic columns, it is a
		// quantity column tied to the unit field and shows zeros rather than blanks.
		ReportColumn sumCol = new ReportColumn();
		sumCol.setFieldKey("sumqty");
		sumCol.setCaption(new LocaleString(ResManager.loadKDString("合计", "StockForecastQueryPlugin_2", "mmc-mrp-report", new Object[0])));
		sumCol.setFieldType("qty");
		sumCol.setMeasureUnitField("unit");
		sumCol.setZeroShow(true);
		cols.add(sumCol);
		
		// One quantity column per generated key, captioned with the text stored for it and in the
		// order query recorded them.
		for (Map.Entry<String, String> next : COLUMNMAP.entrySet()) {
			String key = next.getKey();
			String caption = next.getValue();
			ReportColumn newColumn = new ReportColumn();
			newColumn.setFieldKey(key);
			newColumn.setCaption(new LocaleString(caption));
			newColumn.setFieldType("qty");
			newColumn.setMeasureUnitField("unit");
			newColumn.setZeroShow(true);
			cols.add(newColumn);
		}
		return cols;
	}
	
	/**
	 * Turns the table-head filter items into data set filter expressions, one item at a time, and
	 * returns them for query to apply in sequence. It picks one of three conversions by property
	 * name: the three time fields, the five fixed quantities, and everything else as text.
	 */
	private List<String> getFilters(FilterInfo filterInfo) throws ParseException {
		List<String> filters = new ArrayList<String>(8);
		List<FilterItemInfo> filterItems = filterInfo.getTableHeadFilterItems();
		for (FilterItemInfo item : filterItems) {
			String propName = item.getPropName();
			if (StringUtils.equals("releasetime", propName) || StringUtils.equals("firstreleasetime", propName)
					|| StringUtils.equals("modifytime", propName)) {
				filters.addAll(RptUtils.transformTimeFilters(item));
			} else if (StringUtils.equals("weekqty", propName) || StringUtils.equals("invqty", propName)
					|| StringUtils.equals("monthqty", propName)|| StringUtils.equals("threeqty", propName)|| StringUtils.equals("dullqty", propName)) {
				// Quantities become a plain comparison built from the property name, the compare
				// type and the value, with no quoting. For example, weekqty with compare type ">"
				// and value 5 yields "weekqty > 5".
				filters.add(propName + " " + item.getCompareType() + " " + item.getValue());
			} else {
				filters.addAll(RptUtils.transformTextFilters(item));
			}
		}
		return filters;
	}
}
