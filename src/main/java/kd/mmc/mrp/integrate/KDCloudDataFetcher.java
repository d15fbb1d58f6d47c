/*
 * Reads source-bill data for one data resource configuration. It loads the configuration by id and
 * follows it to its field mapping record. It then builds a select list that aliases each source
 * field to its destination field name. The resulting DataSet is queried from the mapping's source
 * bill, with an optional serialized filter.
 */
package kd.mmc.mrp.integrate;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 数据引擎：数据资源配置（mrp_resource_dataconfig）的来源单据数据，按字段映射（mrp_billfieldtransfer）取为目标字段
 */
public class KDCloudDataFetcher implements IMRPDataFetcher {

	protected final IMRPEnvProvider ctx;

	public KDCloudDataFetcher(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
		DynamicObject config = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "mrp_resource_dataconfig");
		DynamicObject transfer = BusinessDataServiceHelper.loadSingle(
				config.getDynamicObject("billfieldtransfer").getPkValue(), "mrp_billfieldtransfer");
		StringJoiner fields = new StringJoiner(",");
		for (DynamicObject mapping : transfer.getDynamicObjectCollection("entryentity")) {
			String destField = mapping.getString("destfieldflag");
			// A null metaCols keeps every mapping; otherwise a mapping is kept only if its
			// destination field is among the requested columns.
			if (metaCols == null || metaCols.contains(destField)) {
				fields.add(mapping.getString("sourcefieldflag") + " " + destField);
			}
		}
		// The query is tagged with this class name, and a null filter string means no condition.
		return QueryServiceHelper.queryDataSet(getClass().getName(), transfer.getString("srcbill"), fields.toString(),
				filter == null ? null : new QFilter[] {QFilter.fromSerializedString(filter)}, null);
	}
}
