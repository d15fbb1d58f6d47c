/*
 * Lists the org ids of the org structure rows whose view number is plan, in query order. A list
 * keeps duplicates, and no matching row gives an empty list.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划视图组织
 */
public class PlanViewOrgHelper {

    /** 计划视图的编码 */
    private static final String PLAN_VIEW = "plan";

    /**
     * 计划视图下的组织
     */
    public static List<Long> getOrgIdsByPlanView() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view.number", "=", PLAN_VIEW)})) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }
}
