/*
 * Narrows the MRP resource data query to the one material chosen for the real-time report.
 * queryDatas loads the model's data config and its field transfer, then finds the first mapping
 * entry whose target is the material field. It builds an equality filter on that entry's source
 * field against the material id held in the context's local parameters. That filter is ANDed into
 * any filter the caller passed, and the query is delegated to the base fetcher.
 */
package kd.mmc.mrp.report.supdem;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudDataFetcher;

/**
 * 实时预测报表 - 数据引擎
 * 
 *
 */
public class KDCloudRealTimeRptDataFetcher extends KDCloudDataFetcher {

	public KDCloudRealTimeRptDataFetcher(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
		DynamicObject dataConfig = BusinessDataServiceHelper.loadSingle(modelId, "mrp_resource_dataconfig");
		DynamicObject fieldTransfer = dataConfig.getDynamicObject("billfieldtransfer");
		// The config holds only a reference to the field transfer, so the full record is loaded by
		// id to get its mapping entries.
		fieldTransfer = BusinessDataServiceHelper.loadSingle(Long.valueOf(fieldTransfer.getLong("id")),
				"mrp_billfieldtransfer");
		DynamicObjectCollection fieldMappingAll = fieldTransfer.getDynamicObjectCollection("entryentity");
		QFilter materialFilter = null;
		// The local parameter must be a numeric string; a null or non-numeric value makes
		// Long.valueOf throw NumberFormatException.
		Long materialId = Long.valueOf(((String)this.ctx.getLocalParams("real_time_rpt_material_id")));
		for (DynamicObject mapping : fieldMappingAll) {
			String destField = mapping.getString("destfieldflag");
			String srcField = mapping.getString("sourcefieldflag");
			if (!"entryentity.material".equalsIgnoreCase(destField)) {
				continue;
			}
			// The comparison is made on the referenced record's id, so for example "material"
			// becomes "material.id", while "material.id" stays unchanged.
			if (!srcField.endsWith(".id")) {
				srcField += ".id";
			}
			materialFilter = new QFilter(srcField, "=", materialId);
			break;
		}
		// When no mapping targets the material field, the caller's filter, or its absence, passes
		// through unchanged.
		if (filter != null) {
			if (materialFilter != null) {
				QFilter customFilter = QFilter.fromSerializedString(filter);
				customFilter = customFilter.and(materialFilter);
				filter = customFilter.toSerializedString();
			}
		} else if (materialFilter != null) {
			filter = materialFilter.toSerializedString();
		}
		// The base query always gets false for isSelectFilter, whatever the caller passed.
		return super.queryDatas(modelId, metaCols, filter, false);
	}
}
