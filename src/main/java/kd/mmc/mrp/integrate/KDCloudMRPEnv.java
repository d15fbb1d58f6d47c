/*
 * Holds the state of one MRP run around its calculation log record: the log itself, a string-keyed
 * parameter map, system configuration, services keyed by class, and the requirement and supply
 * tables. All of these except the log and the two maps are created in initRuntimeEnv. That call
 * must therefore come before configuration reads, service lookups, material loading or table
 * access, which would otherwise meet null fields. The log's id is the context id used to register
 * the environment.
 */
package kd.mmc.mrp.integrate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 一次MRP运算的环境：计算日志（mrp_caculate_log）、本地参数、系统配置、服务、需求和供应表
 */
public class KDCloudMRPEnv implements IMRPEnvProvider {

	private final DynamicObject runLog;
	private final Map<String, Object> localParams = new HashMap<>(16);
	private final Map<Class<?>, Object> services = new HashMap<>(4);
	private KDCloudSysConfigProvider sysConfig;
	private RequirementDataTable requireTbl;
	private SupplymentDataTable supplyTbl;

	public KDCloudMRPEnv(DynamicObject runLog) {
		this.runLog = runLog;
	}

	/**
	 * Loads configuration first, then registers the material plan service bound to this
	 * environment so it can write local parameters, then creates empty requirement and supply
	 * tables; calling it again replaces all of them.
	 */
	@Override
	public void initRuntimeEnv() {
		sysConfig = new KDCloudSysConfigProvider();
		sysConfig.load();
		services.put(MtPlanInfoModel.class, new MtPlanInfoModel(this));
		requireTbl = new RequirementDataTable();
		supplyTbl = new SupplymentDataTable();
	}

	@Override
	public <T> T getCfgValue(EnvCfgItem item) {
		return sysConfig.getCfgValue(item);
	}

	@Override
	public IMRPDataFetcher createDataFetcher() {
		return new KDCloudDataFetcher(this);
	}

	/**
	 * 全部物料的物料计划数据
	 */
	@Override
	public int createMaterialTableDatas() {
		// Passes a null material filter and returns the number of material ids the service stored
		// as a local parameter.
		return getService(MtPlanInfoModel.class).createMaterialTableDatas(null);
	}

	protected <T> T getService(Class<T> type) {
		return type.cast(services.get(type));
	}

	@Override
	public Object getLocalParams(String key) {
		return localParams.get(key);
	}

	@Override
	public void putLocalParam(String key, Object value) {
		localParams.put(key, value);
	}

	@Override
	public String getRunLogPlanOrgName() {
		// Returns an empty string when no organisation matches the log's creating organisation.
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name",
				new QFilter[] {new QFilter("id", "=", runLog.get("createorg"))});
		return org == null ? "" : org.getString("name");
	}

	@Override
	public String getRunModeName() {
		return runLog.getString("operatmode");
	}

	@Override
	public Long getMRPContextId() {
		return runLog.getLong("id");
	}

	@Override
	public DynamicObject getRunLog() {
		return runLog;
	}

	@Override
	public RequirementDataTable requireDatas() {
		return requireTbl;
	}

	@Override
	public SupplymentDataTable supplyDatas() {
		return supplyTbl;
	}
}
