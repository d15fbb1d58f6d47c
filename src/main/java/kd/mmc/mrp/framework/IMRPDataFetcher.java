package kd.mmc.mrp.framework;

import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 运算的数据引擎：按数据资源配置取需求或供应数据
 */
public interface IMRPDataFetcher {

	/**
	 * @param modelId 数据资源配置id
	 * @param metaCols 要取的目标字段，为null时取全部
	 * @param filter 来源单据的过滤条件（序列化的QFilter），可为null
	 */
	DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);
}
