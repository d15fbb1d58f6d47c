/*
 * Turns the cached supply-demand detail rows into one row per project, tracking number and bill
 * date. query fetches the cached dataset named by "detail_dataset_id" and passes the stock and
 * non-stock rows through sum. sum's reduce function returns one row per group and, as a side
 * effect, adds to the instance fields requireSum, supplySum, reduceSum and rowId. query then
 * orders the rows and computes a running available quantity. Once caching has run the reduction,
 * it negates the requirement total and stores all three totals in the distributed cache.
 */
package kd.mmc.mrp.report.supdem;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

public class SupplyDemandDayListQueryPlugin extends AbstractReportListDataPlugin
{
	/**
	 * Column layout of each reduced row: rowid is a string counter, pid is always "0" and
	 * isgroupnode is always 0.
	 */
	private RowMeta meta = new RowMeta(new String[] { "day", "displayday", "dayproject", "daytrack", "dayreqqty",
			"daysupqty", "dayavqty", "dayunit", "rowid", "pid", "isgroupnode" },
			new DataType[] { DataType.DateType, DataType.StringType, DataType.LongType, DataType.LongType,
					DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType,
					DataType.StringType, DataType.StringType, DataType.IntegerType });
	/**
	 * Running total of the negative quantities across every group; query negates it before
	 * caching.
	 */
	private BigDecimal requireSum = BigDecimal.ZERO;
	/**
	 * Non-negative quantities from non-stock groups; reduceSum below takes the non-negative
	 * quantities of stock groups.
	 */
	private BigDecimal supplySum = BigDecimal.ZERO;
	private BigDecimal reduceSum = BigDecimal.ZERO;
	/**
	 * Incremented for each emitted row, so the rows are numbered "1", "2", "3" in the order they
	 * are reduced.
	 */
	private int rowId = 0;

	@Override
	public DataSet query(ReportQueryParam queryParam, Object extra) throws Throwable
	{
		Algo algo = Algo.create("real_time_rpt_day");
		Object cacheId = queryParam.getCustomParam().get("detail_dataset_id");
		CachedDataSet ds;
		try
		{
			// Any failure to fetch the cached dataset, including an expired or "null" id, is
			// reported as a query that needs a refresh.
			ds = Algo.getCacheDataSet(String.valueOf(cacheId));
		}
		catch (Throwable error)
		{
			throw new KDBizException(
					ResManager.loadKDString("数据查询已失效，请刷新当前报表。", "SupplyDemandRptFormPlugin_9",
							"mmc-mrp-report", new Object[0]));
		}

		DataSet details = ds.toDataSet(algo, false);
		// Stock rows (isinvrow = 0) and non-stock rows are summed separately and then unioned;
		// stock rows are labelled "Stock".
		details = sum(details.where("isinvrow = 0"), true).union(sum(details.where("isinvrow = 1"), false));
		// The rows of a project and tracking number follow each other, the stock first, then by day.
		details = details.addField("(case when displayday = 'Stock' then 0 else 1 end)", "invrowtype")
				.orderBy(new String[] { "dayproject", "daytrack", "invrowtype", "day" });
		String fields = "day, displayday, dayproject, daytrack, dayreqqty, daysupqty, dayunit, ";
		// Running available quantity: while the project and tracking number repeat, each row adds
		// its own dayavqty to the previous row's total. Example: 5, then -3 on the same track, gives
		// 5, then 2.
		fields += "(case when PreRowValue(dayproject) = dayproject and PreRowValue(daytrack) = daytrack then PreRowValue() + dayavqty else dayavqty end) as dayavqty";
		fields += ", rowid, pid, isgroupnode";
		// Caching runs the lazy dataset, so every group is reduced into the totals below.
		DataSet days = details.select(fields).cache(CacheHint.getDefault()).toDataSet(algo, false);
		// Cached as a positive amount: requirements of -4 and -6 sum to -10 and are stored as
		// "10".
		requireSum = requireSum.multiply(new BigDecimal(-1));
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		// Totals are cached for 60 seconds under the dataset id.
		cache.put(cacheId + "_requireSum", requireSum.toPlainString(), 60);
		cache.put(cacheId + "_supplySum", supplySum.toPlainString(), 60);
		cache.put(cacheId + "_reduceSum", reduceSum.toPlainString(), 60);
		return days;
	}

	private DataSet sum(DataSet ds, final boolean isInv)
	{
		// Used only for the displayday of non-stock rows; stock rows show "Stock" instead.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Rows with a null leftqty are dropped before grouping, so they count toward neither the
		// day rows nor the totals.
		return ds.filter("leftqty is not null")
				.groupBy(new String[] { "project", "tracknumber", "billdate" })
				.reduceGroup(new ReduceGroupFunction()
				{
					private static final long serialVersionUID = -3435285419165351382L;

					@Override
					public RowMeta getResultRowMeta()
					{
						return meta;
					}

					@Override
					public Iterator<Object[]> reduce(Iterator<Row> iter)
					{
						List<Object[]> sums = new ArrayList<>();
						Date date = null;
						Long unit = null;
						Long project = null;
						Long track = null;
						BigDecimal reqQty = BigDecimal.ZERO;
						BigDecimal avQty = BigDecimal.ZERO;
						BigDecimal supQty = BigDecimal.ZERO;

						while (iter.hasNext())
						{
							Row next = iter.next();
							// The group keys are the same on every row in a group, so these values
							// come from the first row that has them; unit likewise comes from the
							// first non-null unit.
							if (date == null)
							{
								date = next.getDate("billdate");
							}
							if (unit == null)
							{
								unit = next.getLong("unit");
							}
							if (track == null)
							{
								track = next.getLong("tracknumber");
							}
							if (project == null)
							{
								project = next.getLong("project");
							}
							BigDecimal qty = next.getBigDecimal("qty");
							// A quantity of zero or more counts as supply and a negative one as
							// requirement, while avQty nets both. For example, 8 and -3 give
							// supQty 8, reqQty -3 and avQty 5.
							if (qty.compareTo(BigDecimal.ZERO) >= 0)
							{
								supQty = supQty.add(qty);
							}
							else
							{
								reqQty = reqQty.add(qty);
							}
							avQty = avQty.add(qty);
						}
						// A row is emitted only if some bill date was non-null, but the totals
						// below are added either way.
						if (date != null)
						{
							// The "Stock" label is what query's invrowtype case tests, so it sorts
							// stock rows before the dated rows.
							sums.add(new Object[] { date, isInv ? "Stock" : format.format(date), project, track, reqQty,
									supQty, avQty, unit, String.valueOf(++rowId), "0", 0 });
						}
						requireSum = requireSum.add(reqQty);
						if (!isInv)
						{
							supplySum = supplySum.add(supQty);
						}
						else
						{
							reduceSum = reduceSum.add(supQty);
						}
						return sums.iterator();
					}
				});
	}
}
