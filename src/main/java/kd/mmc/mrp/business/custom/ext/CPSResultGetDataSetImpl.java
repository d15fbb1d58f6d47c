/*
 * Default for the completeness-report extension point: both methods return null, which the
 * interface treats as keeping the standard group and detail queries.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 齐套结果报表扩展点的默认实现：不返回数据，由报表执行标准查询
 */
public class CPSResultGetDataSetImpl implements ICPSResultGetDataSet {

    @Override
    public DataSet getGroupDataSet(ReportQueryParam param, Object selectedRow) {
        return null;
    }

    @Override
    public DataSet getDetailDataSet(ReportQueryParam param, Object selectedRow) {
        return null;
    }
}
