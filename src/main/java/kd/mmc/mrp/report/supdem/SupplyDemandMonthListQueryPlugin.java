/*
 * Turns the detail rows cached by an earlier query into one row per project, track number and
 * month. The rows come from the cache id under the custom param "detail_dataset_id". query splits
 * them on isinvrow and aggregates each part with sum(), then unions the parts. Each project and
 * track number then gets its stock row first, its month rows after it, and a running available
 * quantity. The reducer writes the instance fields calendar and rowId, so rowId keeps counting
 * across both sum() calls of one query.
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
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

public class SupplyDemandMonthListQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Calendar of this query's reducer calls.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Incremented once for each emitted group, so every row of one query gets a distinct rowid.
	 */
	private int rowId = 0;

	/**
	 * Result layout of the reducer. Every row gets pid "0" and isgroupnode 0.
	 */
	private RowMeta meta = new RowMeta(
			new String[] { "month", "displaymonth", "monthproject", "monthtrack", "monthreqqty", "monthsupqty",
					"monthavqty", "monthunit", "rowid", "pid", "isgroupnode" },
			new DataType[] { DataType.DateType, DataType.StringType, DataType.LongType, DataType.LongType,
					DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType,
					DataType.StringType, DataType.StringType, DataType.IntegerType });

	@Override
	public DataSet query(ReportQueryParam queryParam, Object context) throws Throwable {

		Algo algo = Algo.create("real_time_rpt_month");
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
		// A bill in month 3 of year Y gets the label "M - Y - 3", which is the grouping key in
		// sum().
		details = details.addField("concat('M - ', Year(billdate), ' - ', Month(billdate))", "displaymonth");

		// Rows with isinvrow = 1 keep their month label. Rows with isinvrow = 0 are labelled
		// "Stock" in sum().
		details = sum(details.where("isinvrow = 0"), true).union(sum(details.where("isinvrow = 1"), false));
		// rows of a project and track number together, the stock first, then by month.
		details = details.addField("(case when displaymonth = 'Stock' then 0 else 1 end)", "invrowtype")
				.orderBy(new String[] { "monthproject", "monthtrack", "invrowtype", "month" });

		// accumulate available qty while the project and track number stay the same.
		String fields = "month, displaymonth, monthproject, monthtrack, monthreqqty, monthsupqty, monthunit, ";
		// With a stock row of 20 followed by month rows of 10 and -5 for one project and track,
		// monthavqty becomes 20, 30 and 25.
		fields = fields
				+ "(case when PreRowValue(monthproject) = monthproject and PreRowValue(monthtrack) = monthtrack then PreRowValue() + monthavqty else monthavqty end) as monthavqty";
		fields = fields + ", rowid, pid, isgroupnode";

		details = details.select(fields);
		return details;
	}

	private DataSet sum(DataSet ds, boolean isInv) {

		// 项目、跟踪号不一样的时候，需要分组
		return ds
				.filter("leftqty is not null").groupBy(new String[] { "project", "tracknumber", "displaymonth" })
				.reduceGroup(new ReduceGroupFunction() {

					private static final long serialVersionUID = -3365878860368564626L;

					@Override
					public RowMeta getResultRowMeta() {
						return SupplyDemandMonthListQueryPlugin.this.meta;
					}

					@Override
					public Iterator<Object[]> reduce(Iterator<Row> iter) {

						List<Object[]> sums = new ArrayList<>();
						Date date = null;
						Long unit = null;
						Long project = null;
						Long track = null;
						String displaymonth = null;

						BigDecimal reqQty = BigDecimal.ZERO;
						BigDecimal avQty = BigDecimal.ZERO;
						BigDecimal supQty = BigDecimal.ZERO;

						while (iter.hasNext()) {
							Row next = iter.next();
							// The first row's bill date, moved to day 1 of its month, becomes the
							// month of the whole group. Every row in the group has the same month
							// label.
							if (date == null) {
								date = next.getDate("billdate");
								calendar.setTime(date);
								calendar.set(Calendar.DATE, 1);
								date = calendar.getTime();
								displaymonth = next.getString("displaymonth");
							}
							// Unit, track and project are taken from the first row that gives a
							// non-null value.
							if (unit == null) {
								unit = next.getLong("unit");
							}
							if(track == null) {
								track = next.getLong("tracknumber");
							}
							if (project == null) {
								project = next.getLong("project");
							}
							BigDecimal qty = next.getBigDecimal("qty");
							// A zero qty counts as supply. For qtys 50, -20 and -10, supQty is 50,
							// reqQty is -30 (it stays negative) and avQty is 20.
							if (qty.compareTo(BigDecimal.ZERO) >= 0) {
								supQty = supQty.add(qty);
							} else {
								reqQty = reqQty.add(qty);
							}
							avQty = avQty.add(qty);
						}

						// date stays null only when the group has no rows, so a group yields at
						// most one row.
						if (date != null) {
							sums.add(new Object[] { date, isInv ? "Stock" : displaymonth, project, track, reqQty, supQty, avQty,
									unit, String.valueOf(++rowId), "0", 0 });
						}

						return sums.iterator();
					}
				});
	}
}
