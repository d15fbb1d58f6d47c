/*
 * Holds the scheduling work centres by id and resolves a material's category in two levels. The
 * first level is a direct material-and-organisation mapping; the second falls back to the category
 * of the material's group. Category rows are fed to initMaterial first, which collects group ids.
 * initMaterialGroup must then run with those ids to load group membership, and only after that can
 * getCategory resolve group-based categories.
 */
package kd.mmc.mrp.pls.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排程方案的工作中心（按id），及物料分类的对应：物料_组织、物料分组各属于哪个分类
 */
public class WorkCenterManager extends HashMap<Long, WorkCenter> {

	private static final long serialVersionUID = 1L;

	/** 物料_组织 -> 分类 */
	private final Map<String, Long> materialCategories = new HashMap<>(16);
	/** 物料分组 -> 分类 */
	private final Map<Long, Long> groupCategories = new HashMap<>(16);
	/** 物料 -> 物料分组 */
	private final Map<Long, Long> materialGroups = new HashMap<>(16);

	/**
	 * 物料分类的一行：按物料的行记下物料_组织的分类，按物料分组的行记下分组的分类并收集分组id
	 */
	public void initMaterial(Set<Long> groupIdSet, Row row, StringBuilder sb) {
		// masterid wins when it is nonzero, otherwise material_id is used; value turns null ids
		// into 0, so a row with neither counts as having no material.
		long materialId = value(row.getLong("masterid")) != 0 ? value(row.getLong("masterid")) : value(row.getLong("material_id"));
		long groupId = value(row.getLong("materialgroup_id"));
		if (materialId != 0) {
			sb.setLength(0);
			// Builds the key materialId_orgId, e.g. 1001_5. The shared builder is cleared first
			// because it is reused across rows.
			sb.append(materialId).append('_').append(value(row.getLong("createorg_1_id")));
			// putIfAbsent keeps the first category seen for a key, so earlier rows take precedence
			// over later ones.
			materialCategories.putIfAbsent(sb.toString(), row.getLong("category"));
		} else if (groupId != 0) {
			// Group rows count only when no material is set; a row with neither a material nor a
			// group changes nothing.
			groupCategories.putIfAbsent(groupId, row.getLong("category"));
			groupIdSet.add(groupId);
		}
	}

	/**
	 * 查出属于这些物料分组的物料
	 */
	public void initMaterialGroup(Set<Long> groupIdSet) {
		DataSet dataSet = QueryServiceHelper.queryDataSet(WorkCenterManager.class.getName(), "bd_material", "id,group",
				new QFilter[] {new QFilter("group", "in", groupIdSet)}, null);
		for (Row row : dataSet) {
			// Each material maps to one group here; a later row for the same material overwrites
			// the earlier one.
			materialGroups.put(row.getLong("id"), row.getLong("group"));
		}
	}

	/**
	 * 物料在组织下的分类：先按物料_组织，再按物料所属的分组；没有时为null
	 */
	Long getCategory(String midAndProdOrgId, long materialId) {
		Long category = materialCategories.get(midAndProdOrgId);
		// An unknown material gives a null group, and HashMap.get(null) then returns null, so the
		// result is null rather than an exception.
		return category != null ? category : groupCategories.get(materialGroups.get(materialId));
	}

	private static long value(Long value) {
		return value == null ? 0L : value;
	}
}
