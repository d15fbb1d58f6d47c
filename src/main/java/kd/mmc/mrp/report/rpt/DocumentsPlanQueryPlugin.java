/*
 * Builds a report of delivery plan entries for one plan calculation number. It has fixed columns
 * plus one quantity column for each sub-entry field. query reads entries together with their
 * sub-entry key, caption, value and sequence. RptUtils.getNewDataSet then turns them into rows of
 * FIXFIELDS plus dynamic columns and fills COLUMNMAP with key to caption. getColumns appends a
 * quantity column for each COLUMNMAP entry, so it depends on query having run first on the same
 * instance.
 */
package kd.mmc.mrp.report.rpt;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * 交单计划报表查询插件：固定列加每个日期列一列
 */
public class DocumentsPlanQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Replaced at the start of every query; it is null until query has run.
	 */
	protected Map<String, String> COLUMNMAP;

	protected static String[] FIXFIELDS = { "entryid", "plannumber", "material", "materialname", "modelnum",
			"supplyorg", "supplyorgname", "demandmodel", "operator", "releasestatus", "releaseuser", "releasetime",
			"iscommitment", "modifier", "modifytime", "goodprodinvqty", "defprodinvqty", "nonstandardqty", "remark",
			"totalqty" };

	protected static DataType[] FIXFIELDSTYPE = { DataType.LongType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType, DataType.BooleanType,
			DataType.StringType, DataType.DateType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.StringType, DataType.BigDecimalType };

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		DynamicObject head_plan = filterInfo.getDynamicObject("head_plan");
		// Without a plan number the query stops with a business error before anything is read.
		if (head_plan == null) {
			throw new KDBizException(ResManager.loadKDString("计划运算号不能为空。", "DocumentsPlanQueryPlugin_0", "mmc-mrp-report"));
		}
		COLUMNMAP = new LinkedHashMap<>(8);
		String selectStr = "billno plannumber,entryentity.id entryid,entryentity.material.number material,"
				+ "entryentity.materialname materialname,entryentity.modelnum modelnum,"
				+ "entryentity.supplyorg.number supplyorg,entryentity.supplyorg.name supplyorgname,"
				+ "entryentity.demandmodel demandmodel,entryentity.operator.name operator,"
				+ "entryentity.releasestatus releasestatus,entryentity.releaseuser.name releaseuser,"
				+ "entryentity.releasetime releasetime,entryentity.iscommitment iscommitment,"
				+ "entryentity.modifierfield.name modifier,entryentity.entry_modifytime modifytime,"
				+ "entryentity.goodprodinvqty goodprodinvqty,entryentity.defprodinvqty defprodinvqty,"
				+ "entryentity.nonstandardqty nonstandardqty,entryentity.remark remark,entryentity.totalqty totalqty,"
				+ "entryentity.subentryentity.fieldkey,entryentity.subentryentity.fieldcaption,"
				+ "entryentity.subentryentity.fieldvalue,entryentity.subentryentity.sequence";
		// Ordering by entry id, then sequence, then caption keeps each entry's sub-entry rows
		// together and in sequence order.
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_rpt_decuments_datas", selectStr,
				new QFilter[] { new QFilter("billno", "=", head_plan.getString("number")) },
				"entryentity.id,entryentity.subentryentity.sequence,entryentity.subentryentity.fieldcaption");
		// COLUMNMAP is passed in empty here and filled with the dynamic column keys and captions
		// during this call.
		DataSet returnDs = RptUtils.getNewDataSet(getClass().getName(), dataSet, FIXFIELDS, FIXFIELDSTYPE, COLUMNMAP);
		String sort = reportQueryParam.getSortInfo();
		// The user's sort expression is used when present; otherwise rows are sorted by material.
		returnDs = returnDs.orderBy(new String[] { StringUtils.isNotEmpty(sort) ? sort : "material" });
		// Each header filter is applied in turn, so all of them must hold.
		for (String filter : getFilters(filterInfo)) {
			returnDs = returnDs.filter(filter);
		}
		// Rows with an empty or null material code are dropped after sorting and filtering.
		return returnDs.filter(" material != '' and material != null ");
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> cols = super.getColumns(columns);
		// COLUMNMAP keeps insertion order, so the dynamic columns appear in the order they were
		// filled, after the fixed ones.
		for (Map.Entry<String, String> next : COLUMNMAP.entrySet()) {
			ReportColumn newColmun = new ReportColumn();
			newColmun.setFieldKey(next.getKey());
			newColmun.setCaption(new LocaleString(next.getValue()));
			// Dynamic columns show as quantities and display zero instead of a blank.
			newColmun.setFieldType("qty");
			newColmun.setZeroShow(true);
			cols.add(newColmun);
		}
		return cols;
	}

	/**
	 * 表头过滤：时间列、数量列、其他按文本
	 */
	private List<String> getFilters(FilterInfo filterInfo) throws ParseException {
		List<String> filters = new ArrayList<>(8);
		for (FilterItemInfo item : filterInfo.getTableHeadFilterItems()) {
			String propName = item.getPropName();
			// The two time columns go through the time filter conversion; names ending in "qty"
			// become a raw comparison such as "totalqty > 10"; everything else is treated as text.
			if (StringUtils.equals("releasetime", propName) || StringUtils.equals("modifytime", propName)) {
				filters.addAll(RptUtils.transformTimeFilters(item));
			} else if (propName.endsWith("qty")) {
				filters.add(propName + " " + item.getCompareType() + " " + item.getValue());
			} else {
				filters.addAll(RptUtils.transformTextFilters(item));
			}
		}
		return filters;
	}
}
