/*
 * Opens the source bill behind a clicked bill number in the report list, read-only in a new main
 * tab. registerListener attaches the hyperlink listener to the "reportlistap" list, and
 * hyperLinkClick handles only the "billno" field. It first checks that the row's bill still
 * exists, then fills formId and pkId in a parameter map: directly from the row's entity, or, for
 * "mds_data" rows, through getMDSData. getMDSData looks up plan data by the bill's version. A
 * missing bill or missing plan data shows the deleted-data tip with the row's bill type instead of
 * opening a form.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimulationRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener{
	@Override
    public void registerListener(EventObject e) {
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e)
	{
		if("billno".equals(e.getFieldName()) )
		{
			Map<String, Object> para  = new HashMap<>();
			String entity = e.getRowData().getString("billentity");
			// The row carries the id as a string; Long.valueOf throws NumberFormatException if
			// billid is not numeric.
			DynamicObject bill = QueryServiceHelper.queryOne(entity, "id",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(e.getRowData().getString("billid"))) });
			if (bill == null)
			{
				getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已删除。", "SimulationRptPlugin_1", "mmc-mrp-report", new Object[0]),e.getRowData().getString("billtype")));
				return;
			}
			if("mds_data".equals(entity)) {
				// Fills the map only when plan data exists for the version, so an empty map after
				// this call means there is nothing to open.
				getMDSData(bill.getString("id"), para);
			}
			else
			{
				para.put("formId", entity);
				para.put("pkId",bill.getString("id"));
			}
			// The version has no plan data record to open.
			if (para.isEmpty())
			{
				getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已删除。", "SimulationRptPlugin_1", "mmc-mrp-report", new Object[0]),e.getRowData().getString("billtype")));
				return;
			}
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(showParameter);
		}
	}
	
	/**
	 * Resolves an "mds_data" bill to the plan data record of the same version and chooses the form
	 * to open from that version's type.
	 */
	private void getMDSData(Object pk,Map<String, Object> para)
	{
		DynamicObject mdsData = BusinessDataServiceHelper.loadSingle(pk,"mds_data","id,fcvrnnum");
		Object versionId = mdsData.getDynamicObject("fcvrnnum").getPkValue();
		// Only one matching mds_plandata record is used; if none exists, para stays empty.
		DynamicObject planData = BusinessDataServiceHelper.loadSingle("mds_plandata", "id,fcvrnnum", new QFilter[] {new QFilter("fcvrnnum", "=", versionId)});
		if (planData == null) {
			return;
		}
		String formId = "";
		// Version type "0" opens the forecast form and "1" the mds form; any other value,
		// including a null type, falls through to the dps form.
		if("0".equals(planData.getString("fcvrnnum.vertype"))) {
			formId = "mds_forecastplandata";
		}else if("1".equals(planData.getString("fcvrnnum.vertype"))) {
			formId = "mds_mdsplandata";
		}else {
			formId = "mds_dpsplandata";
		}
		para.put("pkId", planData.getString("id"));
		para.put("formId", formId);
	}
}
