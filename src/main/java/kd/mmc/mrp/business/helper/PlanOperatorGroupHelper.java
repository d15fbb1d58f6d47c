/*
 * Collects the users listed as operators in the entries of every operator group whose type is
 * PLAN. The HashSet drops a user who appears in several groups, and no matching group gives an
 * empty set.
 */
package kd.mmc.mrp.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划员组
 */
public class PlanOperatorGroupHelper {

    /** 业务组类型：计划组 */
    private static final String PLAN_GROUP = "PLAN";

    /**
     * 计划组中的业务员（用户）
     */
    public static Set<Long> getOperatorUserByGroup() {
        Set<Long> users = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator operator",
                new QFilter[] {new QFilter("operatorgrouptype", "=", PLAN_GROUP)})) {
            users.add(row.getLong("operator"));
        }
        return users;
    }
}
