/*
 * Joins item names with the localized separator inside the localized prompt template; an empty
 * array leaves the placeholder empty.
 */
package kd.mmc.mrp.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提示信息工具
 */
public class ShowTipsUtil {

    /**
     * 把未填写的必录项拼成一条提示，如：请填写计划运算号、物料编码。
     */
    public static String appendShowTips(String[] items) {
        return String.format(ResManager.loadKDString("请填写%s。", "ShowTipsUtil_0", "mmc-mrp-common"),
                String.join(ResManager.loadKDString("、", "ShowTipsUtil_1", "mmc-mrp-common"), items));
    }
}
