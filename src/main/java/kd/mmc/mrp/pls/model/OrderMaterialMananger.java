/*
 * Maps a material category to its work centres in priority order, built row by row from category
 * rows already sorted by priority. Work centres come from the WorkCenterManager, so each id has
 * one shared instance.
 */
package kd.mmc.mrp.pls.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.Row;

/**
 * 物料分类 -> 按优先级从高到低的工作中心
 */
public class OrderMaterialMananger extends HashMap<Long, List<WorkCenter>> {

	private static final long serialVersionUID = 1L;

	/**
	 * 物料分类的一行（已按优先级从高到低排列）：工作中心排到该分类的后面
	 */
	public void init(Row row, WorkCenterManager workCenterManager) {
		long workCenterId = row.getLong("workcenter_id");
		WorkCenter workCenter = workCenterManager.computeIfAbsent(workCenterId, id -> new WorkCenter(id, 0L));
		List<WorkCenter> workCenters = computeIfAbsent(row.getLong("category"), key -> new ArrayList<>(4));
		// WorkCenter does not override equals, so this check is by instance. A repeated row
		// therefore keeps the centre's first, higher-priority position.
		if (!workCenters.contains(workCenter)) {
			workCenters.add(workCenter);
		}
	}

	/**
	 * 物料在生产组织下所属的分类
	 * @param midAndProdOrgId 物料id_生产组织id
	 */
	public Long getOrderModelKey(WorkCenterManager workCenterManager, String midAndProdOrgId, long materialId) {
		return workCenterManager.getCategory(midAndProdOrgId, materialId);
	}

	/**
	 * 分类的工作中心，没有分类时为空
	 */
	@Override
	public List<WorkCenter> get(Object key) {
		// Unknown or null categories give an immutable empty list, so callers cannot add to the
		// result.
		return getOrDefault(key, Collections.emptyList());
	}
}
