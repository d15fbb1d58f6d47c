/*
 * Default hook that returns null, so no extra filter is appended.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * MRP汇总清单扩展点的默认实现：不追加过滤条件
 */
public class getCustomFilterImpl implements IgetCustomFilter {

    @Override
    public QFilter getQFilter() {
        return null;
    }
}
