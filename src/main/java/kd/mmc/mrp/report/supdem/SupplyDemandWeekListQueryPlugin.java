/*
 * Rolls the cached detail rows into one row per project, track number and week, the same way the
 * month report does per month. Each detail row is first mapped into the result layout, with the
 * week start date and a label "W - year - week", and then grouped and summed. query unions the
 * stock part and the other part, orders each project and track with its stock row first, and
 * accumulates available quantity. The map step writes the shared calendar field and the reducer
 * writes rowId, which keeps counting across both sum() calls.
 */
package kd.mmc.mrp.report.supdem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

public class SupplyDemandWeekListQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Calendar of this query's map() steps.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Incremented once for each emitted group, so rowids are distinct within one query.
	 */
	private int rowId = 0;

	/**
	 * Used both as the map output and as the reducer output, so grouping works on the week
	 * columns.
	 */
	private RowMeta meta = new RowMeta(
			new String[] { "week", "displayweek", "weekproject", "weektrack", "weekreqqty", "weeksupqty", "weekavqty",
					"weekunit", "rowid", "pid", "isgroupnode" },
			new DataType[] { DataType.DateType, DataType.StringType, DataType.LongType, DataType.LongType,
					DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType,
					DataType.StringType, DataType.StringType, DataType.IntegerType });

	@Override
	public DataSet query(ReportQueryParam queryParam, Object context) throws Throwable {

		Algo algo = Algo.create("real_time_rpt_week");
		Object cacheId = queryParam.getCustomParam().get("detail_dataset_id");
		CachedDataSet ds;

		try {
			// Any failure to fetch the cached dataset becomes a business exception with a
			// localized message that asks the user to refresh.
			ds = Algo.getCacheDataSet(String.valueOf(cacheId));
		} catch (Throwable error) {

			throw new KDBizException(ResManager.loadKDString("数据查询已失效，请刷新当前报表。", "SupplyDemandRptFormPlugin_9",
					"mmc-mrp-report", new Object[] {}));
		}

		// get detail dataset from cache.
		DataSet details = ds.toDataSet(algo, false);

		// Same split as the month report: isinvrow = 0 rows are labelled "Stock" in sum().
		details = sum(details.where("isinvrow = 0"), true).union(sum(details.where("isinvrow = 1"), false));
		// rows of a project and track number together, the stock first, then by week.
		details = details.addField("(case when displayweek = 'Stock' then 0 else 1 end)", "invrowtype")
				.orderBy(new String[] { "weekproject", "weektrack", "invrowtype", "week" });

		// accumulate available qty while the project and track number stay the same.
		String fields = "week, displayweek, weekproject, weektrack, weekreqqty, weeksupqty, weekunit, ";
		// For a stock row of 20 followed by week rows of 10 and -5 for one project and track,
		// weekavqty becomes 20, 30 and 25.
		fields = fields
				+ "(case when PreRowValue(weekproject) = weekproject and PreRowValue(weektrack) = weektrack then PreRowValue() + weekavqty else weekavqty end) as weekavqty";
		fields = fields + ", rowid, pid, isgroupnode";

		details = details.select(fields);
		return details;
	}

	private DataSet sum(DataSet ds, boolean isInv) {

		// Rows without leftqty are dropped before mapping.
		return ds.filter("leftqty is not null").map(new MapFunction() {

			private static final long serialVersionUID = 8492325410220133645L;

			@Override
			public RowMeta getResultRowMeta() {
				return SupplyDemandWeekListQueryPlugin.this.meta;
			}

			@Override
			public Object[] map(Row row) {

				Date date = row.getDate("billdate");
				calendar.setTime(date);
				// The week number is read before the date is moved to the first day of the week.
				// The year in the label is the year of that week number.
				int week = calendar.get(Calendar.WEEK_OF_YEAR);
				// 1 is Calendar.SUNDAY, so the date moves to the Sunday of the same week as this
				// calendar counts weeks.
				calendar.set(Calendar.DAY_OF_WEEK, 1);

				BigDecimal qty = row.getBigDecimal("qty");

				// The signed qty goes into weekreqqty, and the reducer later splits it by sign.
				return new Object[] { calendar.getTime(), ("W - " + calendar.getWeekYear()) + " - " + week,
						row.get("project"), row.getLong("tracknumber"), qty, BigDecimal.ZERO, BigDecimal.ZERO,
						row.getLong("unit"), null, null, 0 };
			}
		}).groupBy(new String[] { "weekproject", "weektrack", "displayweek" }).reduceGroup(new ReduceGroupFunction() {

			private static final long serialVersionUID = -3365878860368564626L;

			@Override
			public RowMeta getResultRowMeta() {
				return SupplyDemandWeekListQueryPlugin.this.meta;
			}

			@Override
			public Iterator<Object[]> reduce(Iterator<Row> iter) {

				List<Object[]> sums = new ArrayList<>();
				Date date = null;
				Long unit = null;
				Long project = null;
				Long track = null;
				String displayweek = null;

				BigDecimal reqQty = BigDecimal.ZERO;
				BigDecimal avQty = BigDecimal.ZERO;
				BigDecimal supQty = BigDecimal.ZERO;

				while (iter.hasNext()) {
					Row next = iter.next();
					if (date == null) {
						// The week column already holds the week start date, so no calendar work
						// is needed here.
						date = next.getDate("week");
						displayweek = next.getString("displayweek");
					}
					// Unit, track and project come from the first row with a non-null value.
					if (unit == null) {
						unit = next.getLong("weekunit");
					}
					if (track == null) {
						track = next.getLong("weektrack");
					}
					if (project == null) {
						project = next.getLong("weekproject");
					}
					BigDecimal qty = next.getBigDecimal("weekreqqty");
					// A zero qty counts as supply. For qtys 50, -20 and -10, weeksupqty is 50,
					// weekreqqty is -30 and weekavqty is 20.
					if (qty.compareTo(BigDecimal.ZERO) >= 0) {
						supQty = supQty.add(qty);
					} else {
						reqQty = reqQty.add(qty);
					}
					avQty = avQty.add(qty);
				}

				// date stays null only for an empty group, so each group yields at most one row.
				if (date != null) {
					sums.add(new Object[] { date, isInv ? "Stock" : displayweek, project, track, reqQty, supQty, avQty,
							unit, String.valueOf(++rowId), "0", 0 });
				}

				return sums.iterator();
			}
		});
	}
}
