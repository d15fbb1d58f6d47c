package kd.mmc.mrp.business.custom.ext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 齐套结果报表二开扩展点：返回的数据集不为空时替换标准查询
 */
public interface ICPSResultGetDataSet {

    /**
     * 齐套结果汇总数据集（扩展点 MRP_CPS_RESULT_GROUP_EXT）
     */
    DataSet getGroupDataSet(ReportQueryParam param, Object selectedRow);

    /**
     * 齐套结果明细数据集（扩展点 MRP_CPS_RESULT_DETAIL_EXT）
     */
    DataSet getDetailDataSet(ReportQueryParam param, Object selectedRow);
}
