/*
 * Reuses the demand query for supply: the non-empty check moves to the supply bill field, and the
 * selected columns become the supply bill type, number, entity, id, quantity and date.
 */
package kd.mmc.mrp.report.simulationplan;

/**
 * 模拟计划供给报表的数据查询插件：所选运算的运算明细中有供给单据的行
 */
public class SimulationSupplyRptQuery extends SimulationRptQuery {

    @Override
    protected String getBillF7Field() {
        return "supplybillf7";
    }

    @Override
    protected String getSelectFields() {
        return "entryentity.supplybilltype supplybilltype,entryentity.supplybillno supplybillno,"
                + "entryentity.supplybillf7 supplybillf7,entryentity.supplybillid supplybillid,"
                + "entryentity.material material,entryentity.supplyqty qty,entryentity.supplydate date";
    }
}
