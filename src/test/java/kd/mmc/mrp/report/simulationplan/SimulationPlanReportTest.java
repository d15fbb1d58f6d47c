/*
 * Follows the bill-number links of the simulation demand and supply reports after a query on run
 * log 1. A link either opens the source bill in a new tab in view mode or shows a tip when that
 * bill is gone. For plan-data rows, the form that opens depends on the row's version type.
 */
package kd.mmc.mrp.report.simulationplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The simulation plan reports driven as the runner drives them, on the data of examples/simulation.json.
 */
class SimulationPlanReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        // No user is set; these tests only open forms and follow links.
        start("simulation.json");
    }

    @Test
    void demandBillNumberOpensTheBillOrThePlanDataOfItsVersionType() {
        // Row 1 opens sales order SO-1.
        run("open mrp_simulation_rpt", "set calclogno 1", "query", "link reportlistap billno 1");
        assertTrue(shown("open sm_salorder (MainNewTabPage) VIEW"));
        assertTrue(shown("  values: billno=SO-1"));
        // Row 2's sales order has been deleted.
        run("close", "link reportlistap billno 2");
        assertTrue(shown("tip: 销售订单数据已删除。"));
        // Rows 3, 4 and 5 open forecast, MDS and DPS plan data. The DPS form stays current, so its
        // id and bill number are read directly.
        run("link reportlistap billno 3", "close", "link reportlistap billno 4", "close", "link reportlistap billno 5");
        assertTrue(shown("open mds_forecastplandata (MainNewTabPage) VIEW"));
        assertTrue(shown("open mds_mdsplandata (MainNewTabPage) VIEW"));
        assertEquals("mds_dpsplandata", host.current().getFormShowParameter().getFormId());
        assertEquals("PD-DPS", host.current().getModel().getValue("billno"));
        // Row 6's forecast data has been deleted.
        run("close", "link reportlistap billno 6");
        assertTrue(shown("tip: 预测数据已删除。"));
    }

    @Test
    void supplyBillNumberOpensTheSupplyBillOrTellsItIsGone() {
        // Supply row 1 opens purchase order PO-1; row 2's order has been deleted.
        run("open mrp_simulation_supplyrpt", "set calclogno 1", "query", "link reportlistap supplybillno 1");
        assertEquals("pm_purorderbill", host.current().getFormShowParameter().getFormId());
        assertTrue(shown("  values: billno=PO-1"));
        run("close", "link reportlistap supplybillno 2");
        assertTrue(shown("tip: 采购订单数据已删除。"));
    }
}
