/*
 * Single hook that returns a QFilter or null.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * MRP汇总清单二开扩展点（MRP_SUMMARYLIST_RPT_QFILTER）：返回的过滤条件追加到运算明细查询
 */
public interface IgetCustomFilter {

    QFilter getQFilter();
}
