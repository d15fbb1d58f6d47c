/*
 * Opens a list of production orders whose entries name the selected rows as their source. The
 * caller must set the entity id, view and selected rows through setters before calling execute.
 * initialize and the remaining setters ignore their arguments. execute finds the matching order
 * ids and either shows a tip when there are none or opens the order list filtered to those ids.
 */
package kd.mmc.mrp.report.operate;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表行的联查下游：打开由选中行下推生成的生产工单；只用实体、选中行和视图，调用方传入的其他参数不用
 */
public class ReportTrackDown {

	private static final String TARGET_ENTITY = "pom_mftorder";

	private String entityId;
	private IFormView view;
	private ListSelectedRowCollection listSelectedData;

	public void initialize(Map<?, ?> operateMeta) {
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setOperateKey(String operateKey) {
	}

	public void setPageId(String pageId) {
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
		this.listSelectedData = listSelectedData;
	}

	public void setListFocusRow(ListSelectedRow listFocusRow) {
	}

	public void setOption(OperateOption option) {
	}

	/**
	 * 查出分录来源为选中行的生产工单，以列表打开；没有时提示
	 */
	public void execute() {
		// An order entry matches only when both its source entity equals the current entity and
		// its source bill id is among the selected rows' primary keys.
		DynamicObjectCollection targets = QueryServiceHelper.query(TARGET_ENTITY, "id", new QFilter[] {
				new QFilter("billentry.srcbillentity", "=", entityId),
				new QFilter("billentry.srcbillid", "in", listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue)
						.collect(Collectors.toList()))});
		if (targets.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("没有关联的下游单据。", "ReportTrackDown_0", "mmc-mrp-report", new Object[0]));
			return;
		}
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(TARGET_ENTITY, true, 0);
		listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",
				targets.stream().map(t -> t.getLong("id")).distinct().collect(Collectors.toList())));
		view.showForm(listShowParameter);
	}
}
