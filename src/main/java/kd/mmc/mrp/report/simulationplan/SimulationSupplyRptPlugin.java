/*
 * Opens the supply bill behind a clicked supply bill number in the report list, read-only in a new
 * main tab. registerListener attaches the listener to the "reportlistap" list, and hyperLinkClick
 * reacts only to the "supplybillno" field. It checks that the bill still exists before opening it;
 * if the bill is gone, it shows the deleted-data tip with the row's supply bill type.
 */
package kd.mmc.mrp.report.simulationplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimulationSupplyRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener{
	@Override
    public void registerListener(EventObject e) {
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e)
	{
		if("supplybillno".equals(e.getFieldName()) )
		{
			Map<String, Object> para  = new HashMap<>();
			// The row's supplybillf7.number is used twice: as the form to open and, on the next
			// line, as the entity queried for the existence check.
			para.put("formId", e.getRowData().get("supplybillf7.number"));
			DynamicObject bill = QueryServiceHelper.queryOne(e.getRowData().getString("supplybillf7.number"), "id",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(e.getRowData().getString("supplybillid"))) });
			if (bill == null)
			{
				getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已删除。", "SimulationSupplyRptPlugin_0", "mmc-mrp-report", new Object[0]),e.getRowData().getString("supplybilltype")));
				return;
			}
			para.put("pkId",bill.getString("id"));
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(showParameter);
		}
	}
}
