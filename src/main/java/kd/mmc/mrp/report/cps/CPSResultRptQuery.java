/*
 * Builds the complete-set (CPS) result report's data set for one calculation log. An extension
 * registered under MRP_CPS_RESULT_GROUP_EXT may supply the data set instead. Otherwise the default
 * path runs in order. It queries detail and shortage entries with the same filters and takes their
 * union. It groups the union into a header set per source bill entry and a result set per bill
 * entry and material, and derives a status. It then joins in the material's base unit and the
 * header columns, and finally applies the optional status filter.
 */
package kd.mmc.mrp.report.cps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.CPSResultGetDataSetImpl;
import kd.mmc.mrp.business.custom.ext.ICPSResultGetDataSet;

public class CPSResultRptQuery extends AbstractReportListDataPlugin {

	@SuppressWarnings("deprecation")
	@Override
	public DataSet query(ReportQueryParam param, Object selectedRow) throws Throwable {
		// 分组数据集扩展点
		CPSResultGetDataSetImpl defPlugin = new CPSResultGetDataSetImpl();
		PluginProxy<ICPSResultGetDataSet> pluginProxy = PluginProxy.create(defPlugin,
				ICPSResultGetDataSet.class, "MRP_CPS_RESULT_GROUP_EXT", null);
		List<DataSet> dataSets = pluginProxy
				.callReplaceIfPresent(plugin -> plugin.getGroupDataSet(param, selectedRow));
		// The default pipeline runs only when no extension produced a data set, that is, when the
		// list is empty or its first entry is null.
		if (dataSets.isEmpty() || dataSets.get(0) == null) {
			FilterInfo filter = param.getFilter();
			QFilter[] qFilter = getQFilter(filter);
			// 1.明细数据集
			String detailSQL = getDetailSQL();
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"mrp_cps_detail", detailSQL, qFilter, null);
			// Rows whose exception number contains 101 or 87 are dropped here and from the
			// shortage set, so both halves of the union are filtered the same way.
			detailDataSet = detailDataSet
					.where("exceptionnumber not like '%101%'");
			detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");
			// Rows with a non-zero llc are reduced to the latest supply date per source bill
			// entry. Top-level rows then take that date: child dates 3rd and 9th give 9th.
			DataSet childDateDataSet = detailDataSet.copy()
					.where("llc != '0'").select("e_billid,e_billentryid,e_cpsdate e_cpsdate1");
			childDateDataSet = childDateDataSet
					.groupBy(new String[] {"e_billid", "e_billentryid"}).max("e_cpsdate1").finish();
			// Only llc '0' rows stay in the detail set; the child rows were needed solely for the
			// date above.
			detailDataSet = detailDataSet.where("llc = '0'");
			detailDataSet = detailDataSet.leftJoin(childDateDataSet).on("e_billid", "e_billid")
					.on("e_billentryid", "e_billentryid")
					.select(detailDataSet.getRowMeta().getFieldNames(), new String[] {"e_cpsdate1"})
					.finish();
			// Where the left join found child rows, their maximum date replaces the row's own
			// supply date. The helper column is then removed so the field list matches the
			// shortage set for the union.
			detailDataSet = detailDataSet.updateField("e_cpsdate", "case when e_cpsdate1 != null then e_cpsdate1 else e_cpsdate end");
			detailDataSet = detailDataSet.removeFields("e_cpsdate1");
			String shortageSQL = getShortageSQL();
			DataSet shortageDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"mrp_cps_shortage", shortageSQL, qFilter, null);
			shortageDataSet = shortageDataSet
					.where("exceptionnumber not like '%101%'");
			shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");
			shortageDataSet = shortageDataSet.where("llc = '0'");
			// The union relies on getDetailSQL and getShortageSQL selecting the same aliases in
			// the same order.
			DataSet union = detailDataSet.union(shortageDataSet);
			// 将是否处理标记转换为数值：已处理为0，未处理为1
			union = union.updateField("ishandle", "case when ishandle then 0 else 1 end");

			// 获取表头数据，按源头单据的相关信息分组
			DataSet headDataSet = union.groupBy(new String[] {"e_lognumber", "e_requireorg",
					"e_billtype", "e_billtypef7", "e_billid", "e_billentryid", "e_billno",
					"e_billrow"}).max("e_startdate").max("e_origindemanddate").finish();
			// The key columns are copied to e_billid1/e_billentryid1 and the originals removed.
			// This keeps the final join's select list from naming e_billid and e_billentryid
			// twice.
			headDataSet = headDataSet.addFields(new String[] {"e_billid", "e_billentryid"},
					new String[] {"e_billid1", "e_billentryid1"});
			headDataSet = headDataSet.removeFields("e_billid", "e_billentryid");
			// Quantities are summed per bill entry and material. Because ishandle is now 0 or 1,
			// its max is 1 if any grouped row is unhandled.
			DataSet resultDataSet = union.groupBy(
					new String[] {"e_billid", "e_billentryid", "e_material"})
					.max("e_configuredcode").max("e_tracknumber").max("e_auxpty")
					.sum("e_cpsqty").max("e_requiredate").sum("e_cancpsqty").max("e_cpsdate")
					.max("ishandle").finish();
			// 根据可齐套数量和处理标记计算状态
			resultDataSet = resultDataSet.addField("case when e_cancpsqty = 0 then 'C' else (case when e_cancpsqty < e_cpsqty then 'D' else (case when ishandle = 1 then 'B' else 'A' end) end) end", "e_status");
			Set<Long> materialSet = new HashSet<>(16);
			// Works on a copy so iterating does not consume resultDataSet, which is still joined below.
			resultDataSet.copy().forEach(row -> {
				materialSet.add(row.getLong("e_material"));
			});
			// Base units are fetched only for the materials collected above, then left-joined so
			// results without a material match keep their rows.
			DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"bd_material", "id,baseunit e_unit", new QFilter[] {
							new QFilter("id", "in", materialSet)},
					null);
			DataSet unitDataSet = resultDataSet.leftJoin(materialDataSet).on("e_material", "id")
					.select(resultDataSet.getRowMeta().getFieldNames(),
							materialDataSet.getRowMeta().getFieldNames())
					.finish();
			resultDataSet = unitDataSet.leftJoin(headDataSet).on("e_billid", "e_billid1")
					.on("e_billentryid", "e_billentryid1").select(unitDataSet.getRowMeta().getFieldNames(),
							headDataSet.getRowMeta().getFieldNames())
					.finish();
			// 处理组合过滤条件，将过滤条件变为过滤字段
			if (filter.getString("filter_status") != null) {
				String status = filter.getString("filter_status");
				String[] statuses = status.split(",");
				StringBuilder sb = new StringBuilder();
				sb.append("e_status in ");
				sb.append('(');
				for (int i = 0; i < statuses.length; i++) {
					sb.append('\'').append(statuses[i]);
					if (i == statuses.length - 1) {
						sb.append('\'');
					} else {
						sb.append("',");
					}
				}
				sb.append(')');
				resultDataSet = resultDataSet.filter(sb.toString());
			}
			return resultDataSet;
		}else {
			return dataSets.get(0);
		}
		
	}

	/**
	 * Selects detail entries using the supplying material and the supply quantity as the
	 * can-complete quantity. The aliases line up with getShortageSQL for the union.
	 */
	private String getDetailSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
		sql.append(
				"entryentity.demandbilltype e_billtype,");
		sql.append(
				"entryentity.billid e_billid,entryentity.billentryid e_billentryid,entryentity.demandbillf7 e_billtypef7,");
		sql.append(
				"entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
		sql.append(
				"entryentity.supmaterial e_material,entryentity.configuredcode e_configuredcode,");
		sql.append(
				"entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
		sql.append(
				"entryentity.demandqty e_cpsqty,entryentity.demanddate e_requiredate,");
		sql.append(
				"entryentity.supplyqty e_cancpsqty,entryentity.ishandle ishandle,");
		sql.append(
				"createtime e_startdate,entryentity.llc llc,entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,entryentity.supplydate e_cpsdate");
		return sql.toString();
	}

	/**
	 * Differs from getDetailSQL in three columns. It uses the entry's own material, computes
	 * can-complete as srcdemandqty minus adjustqty (10 - 4 = 6), and gives no start date.
	 */
	private String getShortageSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
		sql.append(
				"entryentity.demandbilltype e_billtype,");
		sql.append(
				"entryentity.billid e_billid,entryentity.billentryid e_billentryid,entryentity.demandbillf7 e_billtypef7,");
		sql.append(
				"entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
		sql.append(
				"entryentity.material e_material,entryentity.configuredcode e_configuredcode,");
		sql.append(
				"entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
		sql.append(
				"entryentity.srcdemandqty e_cpsqty,entryentity.demanddate e_requiredate,");
		sql.append(
				"entryentity.srcdemandqty - entryentity.adjustqty e_cancpsqty,entryentity.ishandle ishandle,");
		sql.append(
				"null e_startdate,entryentity.llc llc,entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,entryentity.supplydate e_cpsdate");
		return sql.toString();
	}

	/**
	 * filter_log is dereferenced without a null check, so a log must be selected before query
	 * runs. The other conditions are added only when their filter value is present, and the text
	 * filters also only when non-empty.
	 */
	private QFilter[] getQFilter(FilterInfo filter) {
		List<QFilter> qfList = new ArrayList<QFilter>();
		DynamicObject runlog = filter.getDynamicObject("filter_log");
		qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
		// Excludes rows whose entry id is 0, so only rows that carry an entry reach the report.
		qfList.add(new QFilter("entryentity.id", "!=", 0L));
		if (filter.getValue("filter_requireorg") != null) {
			qfList.add(new QFilter("entryentity.requireorg", "=",
					filter.getDynamicObject("filter_requireorg").getPkValue()));
		}
		if (filter.getValue("filter_billtype") != null
				&& !"".equals(filter.getString("filter_billtype"))) {
			qfList.add(new QFilter("entryentity.demandbilltype", "=",
					filter.getString("filter_billtype")));
		}
		if (filter.getValue("filter_billno") != null
				&& !"".equals(filter.getString("filter_billno"))) {
			qfList.add(new QFilter("entryentity.billno", "=",
					filter.getString("filter_billno")));
		}
		if (filter.getValue("filter_rowno") != null) {
			qfList.add(new QFilter("entryentity.billentryseq", "=",
					filter.getInt("filter_rowno")));
		}
		if (filter.getValue("filter_material") != null) {
			qfList.add(new QFilter("entryentity.material", "=",
					filter.getDynamicObject("filter_material").getPkValue()));
		}
		return qfList.toArray(new QFilter[0]);
	}
}
