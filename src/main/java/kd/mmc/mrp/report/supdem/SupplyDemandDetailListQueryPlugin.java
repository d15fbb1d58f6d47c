/*
 * Serves the detail rows behind a day row in the supply-demand report, taken from the cached
 * dataset named by "detail_dataset_id". query keeps rows whose bill date falls within the
 * inclusive startdate..enddate window (epoch milliseconds) and whose project and tracking number
 * match the parameters. It also recomputes leftqty as a running balance that rows with a null
 * leftqty do not interrupt. getColumns relabels the useorg column when the inner cooperation type
 * is "B" or missing.
 */
package kd.mmc.mrp.report.supdem;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

public class SupplyDemandDetailListQueryPlugin extends AbstractReportListDataPlugin
{
	@Override
	public DataSet query(ReportQueryParam queryParam, Object extra) throws Throwable
	{
		Algo algo = Algo.create("real_time_rpt_day");
		Object cacheId = queryParam.getCustomParam().get("detail_dataset_id");
		CachedDataSet ds;
		try
		{
			ds = Algo.getCacheDataSet(String.valueOf(cacheId));
		}
		catch (Throwable error)
		{
			throw new KDBizException(
					ResManager.loadKDString("数据查询已失效，请刷新当前报表。", "SupplyDemandRptFormPlugin_9",
							"mmc-mrp-report", new Object[0]));
		}
		final Long project = (Long) queryParam.getCustomParam().get("project");
		final Long trackNumber = (Long) queryParam.getCustomParam().get("tracknumber");
		DataSet details = ds.toDataSet(algo, false);
		final Map<String, Object> params = queryParam.getCustomParam();
		// Both bounds arrive as epoch millisecond values that toString turns into strings;
		// Long.valueOf throws if either is missing or not numeric.
		final Long start = Long.valueOf(params.get("startdate").toString());
		final Long end = Long.valueOf(params.get("enddate").toString());
		RowMeta meta = details.getRowMeta();
		StringBuilder fields = new StringBuilder();
		StringBuilder finalFields = new StringBuilder();
		int size = meta.getFieldCount();
		for (int i = 0; i < size; ++i)
		{
			String field = meta.getFieldAlias(i);
			// leftqty is expanded into two columns. leftqty keeps nulls as markers, and leftqty2
			// carries the balance past null rows by adding 0. Example: qty 5, then a row with null
			// leftqty, then qty -2 gives leftqty2 of 5, 5, 3 and a final leftqty of 5, null, 3.
			if ("leftqty".equals(field))
			{
				fields.append("(case when leftqty is null then null");
				fields.append(" else NullToZero(PreRowValue(leftqty)) + qty end) as leftqty, ");
				fields.append("(case when leftqty is null then NullToZero(PreRowValue(leftqty2)) + 0");
				fields.append(" else NullToZero(PreRowValue(leftqty2)) + qty end) as leftqty2");
				finalFields.append("(case when leftqty is null then null else leftqty2 end) as leftqty");
			}
			else
			{
				fields.append(field);
				finalFields.append(field);
			}
			// A separator goes between fields only, never after the last one, in both projections.
			if (i < size - 1)
			{
				fields.append(", ");
				finalFields.append(", ");
			}
		}
		return details.filter(new FilterFunction()
		{
			private static final long serialVersionUID = -3988283748010492490L;
			@Override
			public boolean test(Row row)
			{
				Date billDate = row.getDate("billdate");
				long millis = billDate.getTime();

				boolean matches = millis >= start && millis <= end;
				if (matches)
				{
					boolean isProjectMatch = false;
					Long rowProject = row.getLong("project");
					// A missing or zero project parameter matches only rows with no project (null
					// or 0); otherwise the ids must be equal, and a row without a project fails.
					if (project == null || project.longValue() == 0)
					{
						isProjectMatch = rowProject == null || rowProject.longValue() == 0;
					}
					else if (rowProject != null)
					{
						isProjectMatch = project.longValue() == rowProject.longValue();
					}
					else
					{
						isProjectMatch = false;
					}

					boolean isTrackMatch = false;
					Long rowTrack = row.getLong("tracknumber");
					// The tracking number follows the same rule: null or 0 matches only rows
					// without one, otherwise an exact id match.
					if (trackNumber == null || trackNumber.longValue() == 0)
					{
						isTrackMatch = rowTrack == null || rowTrack.longValue() == 0;
					}
					else if (rowTrack != null)
					{
						isTrackMatch = trackNumber.longValue() == rowTrack.longValue();
					}
					else
					{
						isTrackMatch = false;
					}
					matches = isProjectMatch && isTrackMatch;
				}
				return matches;
			}
		}).select(fields.toString()).select(finalFields.toString());
	}
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns){
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		// The type is read from the report filter first and then from the custom parameters; if
		// both are absent it counts as "B".
		DynamicObject ctrlType = filter.getDynamicObject("innercoptype");
		if (ctrlType == null) {
			ctrlType = (DynamicObject) queryParam.getCustomParam().get("innercoptype");
		}
		String innercoptype = ctrlType == null?"B":ctrlType.getString("type");
		for (AbstractReportColumn col : columns) {
			ReportColumn c = (ReportColumn)col;
			// Only the first useorg column gets the new caption; the loop stops there.
			if("useorg".equals(c.getFieldKey()) && "B".equals(innercoptype)) {
				c.setCaption(new LocaleString(ResManager.loadKDString("需求组织", "SupplyDemandByConditionListQueryPlugin_0", "mmc-mrp-report", new Object[0])));
				break;
			}
		}
		return columns;
	}
	
}
