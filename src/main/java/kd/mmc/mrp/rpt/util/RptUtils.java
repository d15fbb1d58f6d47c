/*
 * Shared plumbing for the MRP reports: finding the report scheme and latest plan run, building
 * date columns as a params map, and the row helpers the forecast classes use. createParams fills
 * two maps that stay in step: an ordered field key to caption map and a start date to column index
 * map. newRow sizes rows from the first, addToDateColumn picks the column through the second, and
 * buildDataSet and saveRptDatas read the first again, so all calls for one report must share one
 * params map. getNewDataSet and the filter translators serve reading saved results back.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;

/**
 * 报表方案及报表数据的公共方法
 */
public class RptUtils {

	private static final String RPT_SCHEME = "mrp_rptscheme";

	/** 参数：日期列，字段标识 -> 列名 */
	static final String PARAM_COLUMNS = "columns";
	/** 参数：日期列的开始日期 -> 日期列的序号 */
	static final String PARAM_DATES = "dates";

	/**
	 * Sub-entry field key path read by getNewDataSet, whose output gets one column per distinct
	 * value.
	 */
	private static final String SUB_FIELDKEY = "entryentity.subentryentity.fieldkey";

	/**
	 * 计划方案占用的、已审核且可用的某类报表方案
	 * @param planId 计划方案id
	 * @param rptType 报表类型
	 * @return 报表方案，不存在时为null
	 */
	public static RptSchemeInfo getRptSchemeInfo(long planId, String rptType) {
		// Only audited and enabled schemes of this plan and type match; the status and enable
		// codes are compared as stored.
		QFilter[] filters = {new QFilter("planprogram", "=", planId), new QFilter("rpttype", "=", rptType),
				new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
		// One row comes back per scheme entry, ordered by id, so the first row's scheme (lowest
		// id) is chosen when several match.
		DynamicObjectCollection rows = QueryServiceHelper.query(RPT_SCHEME, "id,datetype,entryentity.resource resource",
				filters, "id");
		if (rows.isEmpty()) {
			return null;
		}
		RptSchemeInfo info = new RptSchemeInfo();
		info.setId(rows.get(0).getLong("id"));
		info.setDateType(rows.get(0).getString("datetype"));
		// Rows of other schemes and entries with resource 0 are skipped. The source list stays
		// empty when none is set, and CalcProductionForecastUtils.createNewDataSet reads an empty
		// list as no supply resource filter.
		for (DynamicObject row : rows) {
			if (row.getLong("id") == info.getId() && row.getLong("resource") != 0) {
				info.getSource().add(row.getLong("resource"));
			}
		}
		return info;
	}

	/**
	 * 关联该类报表方案的计划方案，最近一次手工运算完成的计算日志
	 * @return 计算日志id，没有时为0
	 */
	public static long getLatestPlanId(String algoKey, String rptType) {
		Set<Long> planIds = new HashSet<>(8);
		// Plan programs of every audited, enabled scheme of this type; duplicates collapse in the
		// set.
		DataSet schemes = QueryServiceHelper.queryDataSet(algoKey, RPT_SCHEME, "planprogram", new QFilter[] {
				new QFilter("rpttype", "=", rptType), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, null);
		for (Row row : schemes) {
			planIds.add(row.getLong("planprogram"));
		}
		// Newest log by start date among those plans, limited to one row, leaving out simulation
		// runs and logs whose clear status is B.
		DynamicObjectCollection logs = QueryServiceHelper.query("mrp_caculate_log", "id", new QFilter[] {
				new QFilter("plangram", "in", planIds), new QFilter("runtype", "=", "A"),
				new QFilter("calculatestatus", "=", "A"), new QFilter("clearstatus", "!=", "B"),
				new QFilter("operatmodekey", "!=", "mrp_simulation")}, "startdate desc", 1);
		return logs.isEmpty() ? 0L : logs.get(0).getLong("id");
	}

	/**
	 * 按报表方案的时间单位（日、周、月），生成最早到最晚需求日期之间的日期列
	 * @return 参数：columns 字段标识 -> 列名，dates 开始日期 -> 日期列的序号
	 */
	public static Map<String, Object> createParams(RptSchemeInfo rptSchemeInfo, Date historyEarlyDate, Date lastestDate) {
		Map<String, String> columns = new LinkedHashMap<>(16);
		TreeMap<Date, Integer> dates = new TreeMap<>();
		String dateType = rptSchemeInfo.getDateType();
		// With no earliest date both maps stay empty and lastestDate is not read; otherwise
		// lastestDate must be non-null.
		if (historyEarlyDate != null) {
			ZoneId zone = ZoneId.systemDefault();
			LocalDate start = historyEarlyDate.toInstant().atZone(zone).toLocalDate();
			// Weekly columns start on the Monday of the earliest date's week and monthly ones on
			// the first of its month; any other date type gives daily columns.
			start = "W".equals(dateType) ? start.with(DayOfWeek.MONDAY) : "M".equals(dateType) ? start.withDayOfMonth(1) : start;
			LocalDate last = lastestDate.toInstant().atZone(zone).toLocalDate();
			// The loop includes the period holding lastestDate, because that period's start is
			// never after it.
			while (!start.isAfter(last)) {
				LocalDate next = "W".equals(dateType) ? start.plusWeeks(1) : "M".equals(dateType) ? start.plusMonths(1)
						: start.plusDays(1);
				// The field key is d plus the start date as yyyyMMdd. Weekly captions add the
				// period's end, the day before the next start, as MM/dd.
				String fieldKey = "d" + start.format(DateTimeFormatter.BASIC_ISO_DATE);
				String caption = start.format(DateTimeFormatter.ofPattern("M".equals(dateType) ? "yyyy/MM" : "yyyy/MM/dd"))
						+ ("W".equals(dateType) ? "-" + next.minusDays(1).format(DateTimeFormatter.ofPattern("MM/dd")) : "");
				// columns.size() before the put is the new column's zero-based index, which keeps
				// the two maps aligned. The key is midnight in the system zone, which floorEntry
				// in addToDateColumn relies on.
				dates.put(Date.from(start.atStartOfDay(zone).toInstant()), columns.size());
				columns.put(fieldKey, caption);
				start = next;
			}
		}
		Map<String, Object> params = new HashMap<>(4);
		params.put(PARAM_COLUMNS, columns);
		params.put(PARAM_DATES, dates);
		return params;
	}

	/**
	 * 把每个分录的明细行（字段标识、列名、值）转成一行：固定列加每个字段标识一列
	 * @param columnMap 按出现的顺序填入字段标识 -> 列名
	 */
	public static DataSet getNewDataSet(String algoKey, DataSet dataSet, String[] fixFields, DataType[] fixTypes,
			Map<String, String> columnMap) {
		// Entries are keyed by the first fixed field in order of first appearance, and an entry's
		// fixed values come from its first row.
		Map<Object, Object[]> entries = new LinkedHashMap<>(16);
		Map<Object, Map<String, Object>> values = new HashMap<>(16);
		for (Row row : dataSet) {
			Object entryId = row.get(fixFields[0]);
			if (!entries.containsKey(entryId)) {
				Object[] fixValues = new Object[fixFields.length];
				for (int i = 0; i < fixFields.length; i++) {
					fixValues[i] = row.get(fixFields[i]);
				}
				entries.put(entryId, fixValues);
				values.put(entryId, new HashMap<>(16));
			}
			String fieldKey = row.getString(SUB_FIELDKEY);
			// Rows without a field key only register their entry and add no column.
			if (fieldKey != null && !fieldKey.isEmpty()) {
				// The first caption seen for a key wins. columnMap may arrive with keys already in
				// it, and those columns are output too.
				columnMap.putIfAbsent(fieldKey, row.getString("entryentity.subentryentity.fieldcaption"));
				values.get(entryId).put(fieldKey, row.get("entryentity.subentryentity.fieldvalue"));
			}
		}
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta(fixFields, fixTypes, columnMap));
		for (Map.Entry<Object, Object[]> entry : entries.entrySet()) {
			// Columns follow columnMap order; an entry without a value for a key gets null there.
			Object[] rowValues = Arrays.copyOf(entry.getValue(), fixFields.length + columnMap.size());
			int i = fixFields.length;
			for (String fieldKey : columnMap.keySet()) {
				rowValues[i++] = values.get(entry.getKey()).get(fieldKey);
			}
			builder.append(rowValues);
		}
		return builder.build();
	}

	/**
	 * 固定列加每个日期列一个数量列
	 */
	static RowMeta rowMeta(String[] fixFields, DataType[] fixTypes, Map<String, String> columns) {
		// Every added column is typed BigDecimal, so date column values must be BigDecimal or
		// null.
		List<String> fields = new ArrayList<>(Arrays.asList(fixFields));
		List<DataType> types = new ArrayList<>(Arrays.asList(fixTypes));
		for (String fieldKey : columns.keySet()) {
			fields.add(fieldKey);
			types.add(DataType.BigDecimalType);
		}
		return new RowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
	}

	/**
	 * 数量加到日期所在的日期列，日期或数量为空时不加
	 * @param values 固定列加日期列的一行，日期列初始为0
	 * @return 是否加了
	 */
	static boolean addToDateColumn(Object[] values, int fixCount, Map<String, Object> params, Date date,
			BigDecimal qty) {
		if (date == null || qty == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		TreeMap<Date, Integer> dates = (TreeMap<Date, Integer>) params.get(PARAM_DATES);
		// floorEntry returns the latest column start not after the date, which is the period
		// holding it. Example: with weekly starts at index 0 and 1, a date midway through the
		// second week maps to 1, and with 8 fixed columns values[9] grows. The date must not fall
		// before the first start, as there is then no entry.
		int index = fixCount + dates.floorEntry(date).getValue();
		// The cast and add rely on newRow having filled the date columns with ZERO.
		values[index] = ((BigDecimal) values[index]).add(qty);
		return true;
	}

	/**
	 * 参数中的日期列：字段标识 -> 列名
	 */
	@SuppressWarnings("unchecked")
	static Map<String, String> columns(Map<String, Object> params) {
		return (Map<String, String>) params.get(PARAM_COLUMNS);
	}

	/**
	 * 固定列加日期列的一行，日期列为0
	 */
	static Object[] newRow(Object[] fixValues, Map<String, Object> params) {
		// Fixed values are copied and the array is extended by one slot per date column.
		Object[] values = Arrays.copyOf(fixValues, fixValues.length + columns(params).size());
		Arrays.fill(values, fixValues.length, values.length, BigDecimal.ZERO);
		return values;
	}

	/**
	 * 固定列加日期列的内存表
	 */
	static DataSet buildDataSet(String algoKey, String[] fixFields, DataType[] fixTypes, Map<String, Object> params,
			Collection<Object[]> rows) {
		// Each row must hold as many values as fixed fields plus date columns, which newRow gives.
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta(fixFields, fixTypes, columns(params)));
		rows.forEach(builder::append);
		return builder.build();
	}

	/**
	 * 左连接，保留左表全部字段并加上右表的字段
	 * @param on 依次为左表、右表的连接字段
	 */
	static DataSet leftJoin(DataSet left, DataSet right, String[] on, String... rightFields) {
		JoinDataSet join = left.leftJoin(right);
		// Pairs are read two at a time, so on must have even length.
		for (int i = 0; i < on.length; i += 2) {
			join = join.on(on[i], on[i + 1]);
		}
		// All left fields plus only the named right fields are kept; unmatched left rows get null
		// in the right fields.
		return join.select((String[]) ArrayUtils.addAll(left.getRowMeta().getFieldNames(), rightFields)).finish();
	}

	/**
	 * 日期列的表头过滤：某日按当天0点到次日0点比较
	 */
	public static List<String> transformTimeFilters(FilterItemInfo item) throws ParseException {
		List<String> filters = new ArrayList<>(2);
		String propName = item.getPropName();
		String compareType = item.getCompareType().trim().toLowerCase();
		// Null checks need no value and are passed through as they are.
		if (compareType.endsWith("null")) {
			filters.add(propName + " " + compareType);
			return filters;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The day text is parsed in the default time zone. start and end bound that day as a
		// half-open range one 24-hour span long.
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(item.getValue()));
		String start = "'" + format.format(day) + "'";
		String end = "'" + format.format(new Date(day.getTime() + 86400000L)) + "'";
		switch (compareType) {
			// Equality means within the day: at or after start and before end, given as two
			// conditions.
			case "=":
				filters.add(propName + " >= " + start);
				filters.add(propName + " < " + end);
				break;
			case "!=":
			case "<>":
				filters.add("(" + propName + " < " + start + " or " + propName + " >= " + end + ")");
				break;
			// After a day means from the next day's start.
			case ">":
				filters.add(propName + " >= " + end);
				break;
			// At most a day means before the next day's start.
			case "<=":
				filters.add(propName + " < " + end);
				break;
			// Other operators, such as < and >=, compare with the day's start, which already gives
			// them whole-day meaning.
			default:
				filters.add(propName + " " + compareType + " " + start);
		}
		return filters;
	}

	/**
	 * 其他列的表头过滤：按文本比较
	 */
	public static List<String> transformTextFilters(FilterItemInfo item) {
		List<String> filters = new ArrayList<>(1);
		String compareType = item.getCompareType().trim().toLowerCase();
		if (compareType.endsWith("null")) {
			filters.add(item.getPropName() + " " + compareType);
		} else {
			// Single quotes in the value are doubled so it stays inside the quoted literal.
			filters.add(item.getPropName() + " " + compareType + " '"
					+ String.valueOf(item.getValue()).replace("'", "''") + "'");
		}
		return filters;
	}

	/**
	 * 保存报表数据：表头的单号、计划运算号为计划运算号，每行一条分录，每个日期列一条明细
	 * @param entryFields 分录的字段，与数据行的字段同名
	 */
	static void saveRptDatas(String entityName, DataSet dataSet, String planNo, Map<String, Object> params,
			String[] entryFields) {
		// One bill per call; billno and planid both hold the plan number.
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
		bill.set("billno", planNo);
		bill.set("planid", planNo);
		@SuppressWarnings("unchecked")
		Map<String, String> columns = (Map<String, String>) params.get(PARAM_COLUMNS);
		// All entries share the current user and one timestamp.
		long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
		// Each data row becomes one entry whose entryFields are copied by the same names, so the
		// data set must contain every one of them.
		for (Row row : dataSet) {
			DynamicObject entry = entries.addNew();
			for (String field : entryFields) {
				entry.set(field, row.get(field));
			}
			entry.set("modifierfield", userId);
			entry.set("entry_modifytime", now);
			DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
			int sequence = 0;
			// One sub-entry per date column in params order, with sequence 0, 1, 2 and so on. Null
			// values are stored as zero, so every entry has a full set of columns.
			for (Map.Entry<String, String> column : columns.entrySet()) {
				DynamicObject subEntry = subEntries.addNew();
				BigDecimal value = row.getBigDecimal(column.getKey());
				subEntry.set("fieldkey", column.getKey());
				subEntry.set("fieldcaption", column.getValue());
				subEntry.set("fieldvalue", value == null ? BigDecimal.ZERO : value);
				subEntry.set("sequence", sequence++);
			}
		}
		// The bill with all its entries is saved in one call at the end.
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}
}
