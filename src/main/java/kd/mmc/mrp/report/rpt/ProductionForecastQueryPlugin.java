/*
 * Backs the production forecast query report: it reads stored forecast rows for one plan
 * calculation number and reshapes them into a grid with fixed columns plus dynamic ones. query
 * requires a plan in the filter and turns the other head filters into QFilters on the entry
 * fields. It then loads one row per sub-entry, ordered by entry and sub-entry sequence, and passes
 * them with the fixed field names and types to RptUtils.getNewDataSet. Sorting, the grid's
 * column-header filters and removal of rows with an empty offering number follow. getColumns later
 * reads the COLUMNMAP that query created, so it depends on query having run first on the same
 * instance.
 */
package kd.mmc.mrp.report.rpt;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * 计划生产预测查询
 * 
 */                     
public class ProductionForecastQueryPlugin extends AbstractReportListDataPlugin{
	
	
	public static final Log logger = LogFactory.getLog(ProductionForecastQueryPlugin.class);
	
	//固定列字段（列code + 列类型）
	protected static String[] FIXFIELDS = new String[]{ "entryid","planno", "offeringno", "offeringname",
			"supplyorg", "supplyorgname","demandmodel","operatorno", "operator", "acqstatus",
			"acquser", "acqtime", "modifier", "modifytime", "remark", "qty"};
	
	/**
	 * Matches FIXFIELDS by position, 16 entries each: entryid is long, acqtime and modifytime are
	 * dates, qty is decimal, and all the rest are strings. Both arrays must be changed together.
	 */
	protected static DataType[] FIXFIELDSTYPE = new DataType[] { DataType.LongType,DataType.StringType, DataType.StringType, 
		DataType.StringType, DataType.StringType,DataType.StringType,DataType.StringType, DataType.StringType,
		DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType, DataType.StringType, DataType.DateType,
		DataType.StringType, DataType.BigDecimalType };
	
	/**
	 * Dynamic columns as key to caption. query recreates it on every run and hands it to
	 * RptUtils.getNewDataSet, and getColumns appends one column per entry in insertion order,
	 * which the LinkedHashMap preserves.
	 */
	protected Map<String,String> COLUMNMAP;
	
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object preparedData) throws Throwable {
		
		FilterInfo filterInfo = reportQueryParam.getFilter();
		
		List<QFilter> qFilterList = new ArrayList<>(8);
		
		// The plan calculation number is the only mandatory filter; without it the else branch
		// throws instead of querying.
		DynamicObject head_plan = filterInfo.getDynamicObject("head_plan");
		
		if(head_plan != null) {
			
			//限定当前查询结果必须与计划运算号一致
			qFilterList.add(new QFilter("billno", "=", head_plan.getString("number")));
			
			DynamicObject material = filterInfo.getDynamicObject("head_offering");
			if(material != null) {
				qFilterList.add(new QFilter("entryentity.offeringid", "=", material.getLong("id")));
			}
			
			// Only a checked box adds a condition, so unchecked means both demand and non-demand
			// materials are returned rather than only non-demand ones.
			boolean isdemandmaterial = filterInfo.getBoolean("head_isdemandmaterial");
			if(isdemandmaterial) {
				qFilterList.add(new QFilter("entryentity.isdemandmaterial", "=", isdemandmaterial));
			}
			
			String head_acqstatus = filterInfo.getString("head_acqstatus");
			if(StringUtils.isNotBlank(head_acqstatus)) {
				qFilterList.add(new QFilter("entryentity.acqstatus", "=", head_acqstatus));
			}
			
			DynamicObject head_supplyorg = filterInfo.getDynamicObject("head_supplyorg");
			if(head_supplyorg != null) {
				qFilterList.add(new QFilter("entryentity.supplyorg", "=", head_supplyorg.getLong("id")));
			}
			
			String head_demandmodel = filterInfo.getString("head_demandmodel");
			if(StringUtils.isNotBlank(head_demandmodel)) {
				qFilterList.add(new QFilter("entryentity.demandmodel", "=", head_demandmodel));
			}
			
			DynamicObject head_operator = filterInfo.getDynamicObject("head_operator");
			if(head_operator != null) {
				qFilterList.add(new QFilter("entryentity.operator", "=", head_operator.getLong("id")));
			}
			
			COLUMNMAP = new LinkedHashMap<>(8);
			
			// Every collected QFilter is passed together, so the conditions are combined with AND.
			QFilter [] qFilters = qFilterList.toArray(new QFilter[0]);
			// Selects the entry's fixed fields aliased to the FIXFIELDS names, plus the raw
			// sub-entry key, caption, value and sequence that become the dynamic columns.
			String selectStr = "id," + "billno planno," + "entryentity.id entryid,"
					+"entryentity.offeringno offeringno," + "entryentity.offeringname offeringname,"
					+"entryentity.supplyorg.number supplyorg,"
					+"entryentity.supplyorg.name supplyorgname,"+ "entryentity.demandmodel demandmodel,"
					+"entryentity.operator.number operatorno," + "entryentity.operator.name operator," 
					+"entryentity.acqstatus acqstatus," + "entryentity.acquser.name acquser," 
					+"entryentity.acqtime acqtime,"+ "entryentity.modifierfield.name modifier," 
					+"entryentity.entry_modifytime modifytime," + "entryentity.remark remark," 
					+"entryentity.qty qty,"+ "entryentity.subentryentity.fieldkey,"
					+"entryentity.subentryentity.fieldcaption," 
					+"entryentity.subentryentity.fieldvalue," 
					+"entryentity.subentryentity.sequence";
			
			// Rows come back grouped by entry, and within an entry by sub-entry sequence then
			// caption, so each entry's sub-entries reach RptUtils.getNewDataSet together and in
			// sequence order.
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_rpt_production_datas", 
					selectStr, qFilters,
					"entryentity.id,entryentity.subentryentity.sequence,entryentity.subentryentity.fieldcaption");
			
			DataSet resultDataSet = RptUtils.getNewDataSet(this.getClass().getName(), dataSet, FIXFIELDS, FIXFIELDSTYPE, COLUMNMAP);
			
			// The sort string from the grid is handed to orderBy unchanged; with no sort chosen
			// the rows are ordered by offering number.
			String sort = reportQueryParam.getSortInfo();
			if(StringUtils.isNotEmpty(sort)) {
				resultDataSet = resultDataSet.orderBy(new String[] {sort});
			} else {
				resultDataSet = resultDataSet.orderBy(new String[] {"offeringno"});
			}
		
			// Column-header filters are applied one after another, so each narrows the previous
			// result. Any failure while building or applying them is logged and replaced by a
			// generic report error.
			try {
				List<String> filters = getFilters(filterInfo);
				// 执行过滤
				for(String filter : filters) {
					resultDataSet = resultDataSet.filter(filter);
				}
			} catch (Exception e) {								
				logger.error(e);
				throw new KDBizException(ResManager.loadKDString("报表查询出错，请查看系统日志。",
						"ProductionForecastQueryPlugin_1", "mmc-mrp-report", new Object[0]));
			}
			
			//查询结果去空
			return resultDataSet.filter("offeringno != ''");
		} else {
			//计划运算号为空
			throw new KDBizException(ResManager.loadKDString("请填写计划运算号。",
					"ProductionForecastQueryPlugin_0", "mmc-mrp-report", new Object[0]));
		}
		
	}
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		
		List<AbstractReportColumn> cols = super.getColumns(columns);
		for (AbstractReportColumn reportColumn : cols) {
			ReportColumn col = (ReportColumn)reportColumn;
			String fieldKey = col.getFieldKey();
			// These eight identifying columns are frozen so they stay visible while the wide
			// dynamic area scrolls.
			if(StringUtils.equals("offeringno", fieldKey) || StringUtils.equals("offeringname", fieldKey)
					|| StringUtils.equals("supplyorg", fieldKey) || StringUtils.equals("supplyorgname", fieldKey)
					|| StringUtils.equals("demandmodel", fieldKey) || StringUtils.equals("operator", fieldKey)
					|| StringUtils.equals("planno", fieldKey) || StringUtils.equals("operatorno", fieldKey)) {
				col.setFreeze(true);
			}
			if(StringUtils.equals("qty", fieldKey)) {
				col.setScale(4);
			}
		}
		
		//序时簿动态列
		Set<Entry<String, String>> entrySet = COLUMNMAP.entrySet();
		Iterator<Entry<String, String>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String,String> next = iterator.next();
			String key = next.getKey();
			String caption = next.getValue();
			ReportColumn newColumn = new ReportColumn();
			newColumn.setFieldKey(key);
			newColumn.setCaption(new LocaleString(caption));
			newColumn.setFieldType("decimal");
			newColumn.setScale(4);
			newColumn.setZeroShow(true);
			cols.add(newColumn);
		}
		
		
		return cols;
	}

	
	/**
	 * Turns the grid's column-header filter items into filter expressions for DataSet.filter; one
	 * item may yield several expressions.
	 */
	private List<String> getFilters(FilterInfo filterInfo) throws ParseException {
		
		List<String> filters = new ArrayList<>(8);
		List<FilterItemInfo> filterItems = filterInfo.getTableHeadFilterItems();
		for (FilterItemInfo item : filterItems) {
			String propName = item.getPropName();
			// The two date columns go through the time transformer, which can throw ParseException
			// on an unparsable value.
			if(StringUtils.equals("acqtime", propName) || StringUtils.equals("modifytime", propName)) {
				filters.addAll(RptUtils.transformTimeFilters(item));
			} else {
				// qty is numeric, so its expression is built directly: compare type ">" with value
				// 5 gives "qty > 5". Every other column goes through the text transformer.
				if(StringUtils.equals("qty", propName)) {
					filters.add(propName + " " + item.getCompareType() + " " + item.getValue());
				} else {
					filters.addAll(RptUtils.transformTextFilters(item));
				} 
			}
		}
		return filters;
	}

	

}
