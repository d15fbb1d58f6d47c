/*
 * Loads a resource data config and its bill field transfer, then finds the mapping whose target is
 * the material entry field and builds an "in" filter on that source field's masterid for the given
 * material master ids. The config id and the serialized filter go to
 * KDCloudDataFetcher.queryDatas, which returns the rows as a DataSet.
 */
package kd.mmc.mrp.utils;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.integrate.KDCloudDataFetcher;

/**
 * 数据资源配置的数据
 */
public class DataSourceUtil {

	/**
	 * 数据资源配置的来源单据中这些物料（主档id）的数据，列为目标字段（entryentity.x）
	 */
	public static DataSet getDataSetByModel(Long configId, Set<Long> materialMasterIds) {
		DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "mrp_resource_dataconfig");
		DynamicObject transfer = BusinessDataServiceHelper.loadSingle(
				config.getDynamicObject("billfieldtransfer").getPkValue(), "mrp_billfieldtransfer");
		QFilter filter = null;
		for (DynamicObject mapping : transfer.getDynamicObjectCollection("entryentity")) {
			// When several mappings target the material field, the last one wins, because the loop
			// keeps overwriting filter.
			if ("entryentity.material".equals(mapping.getString("destfieldflag"))) {
				filter = new QFilter(mapping.getString("sourcefieldflag") + ".masterid", "in", materialMasterIds);
			}
		}
		// If no mapping targets the material field, a null filter string is passed, so
		// materialMasterIds does not narrow the query at all.
		return new KDCloudDataFetcher(null).queryDatas(String.valueOf(configId), null,
				filter == null ? null : filter.toSerializedString(), false);
	}
}
