/*
 * Tests the CPS tracking page against examples/cpstrack.json. Before each test the page is opened
 * as user 51 in org 43. The tests cover the setup of the tab filters and default columns, and how
 * clicking a sales order cell fills the production, outsourcing, purchase and component lists.
 * They also cover the hyperlinks to source bills, the priority dialog, list operations on
 * production orders and the export with one sheet per list.
 */
package kd.mmc.mrp.report.cpstrack;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.mvc.report.ReportView;
import kd.bos.userconfig.GridConfigDAO;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The CPS tracking report driven as the runner drives it, on the data of examples/cpstrack.json.
 */
class CpsTrackReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        start("cpstrack.json");
        run("user 51", "org 43", "open mrp_cps_tracks");
    }

    @Test
    void pageSetsUpTabFiltersWithPermittedOrgsAndDefaultColumns() {
        // The org filter defaults to the login org 43 and offers only the orgs the user may use;
        // the delivery date filter defaults to option 73.
        assertTrue(shown("  sm_org = 43 [41 Plant A, 43 Sales Office]"));
        assertTrue(shown("  sm_deliverydate = 73 [13 今天, 10 本周, 63 本月, 73 下周, 24 近三月]"));
        assertTrue(shown("  sm_shipmentstatus = 0 [0 未发货, 1 部分发货, 2 全部发货]"));
        assertTrue(shown("  scheme: sm_billno, sm_org.name, sm_material.number, sm_qty, sm_deliverydate, sm_shipmentstatus, "
                + "sm_outboundstatus, sm_priority"));
        // The saved grid configuration for the main list hides only sm_org.
        List<String> hidden = new GridConfigDAO().getGridConfig("mrp_cps_tracks", "reportlistap").stream()
                .filter(GridConfigurationRow::isHide).map(GridConfigurationRow::getFieldKey).collect(Collectors.toList());
        assertEquals(asList("sm_org"), hidden);
        // Firing the filter container init event by hand exposes the common filter columns, of
        // which the third and fourth are enum filters.
        FilterContainerInitEvent init = new FilterContainerInitEvent(host.current().getControl("filtercontainerap"));
        ((ReportView) host.current()).fireFilterContainerInit(init);
        assertEquals(asList("enum", "enum"), init.getCommonFilterColumns().subList(2, 4).stream()
                .map(c -> ((CommonFilterColumn) c).getType()).collect(Collectors.toList()));
        run("f7 sm_org.id");
        assertTrue(shown("  list: ORG-A, ORG-S"));
        // Switching to the production tab sets up that tab's own filters, with org 41 and plan
        // start option 10 as defaults.
        run("tab tabap pomtabpageap");
        assertTrue(shown("tabap1: pom_mftordertab"));
        assertTrue(shown("  pom_org = 41 [41 Plant A, 42 Plant B]"));
        assertTrue(shown("  pom_planbegintime = 10 [13 今天, 10 本周, 63 本月, 73 下周, 24 近三月]"));
    }

    @Test
    void aSalesOrderDrillsDownToItsProductionOutsourcingAndPurchaseLines() {
        // Applying the delivery date filter lists the two sales orders.
        run("filter sm_deliverydate");
        assertEquals(asList("SO-1", "SO-2"), column("reportlistap", "sm_billno"));
        // Clicking SO-1's bill number fills the three business lists with that order's lines.
        run("cell reportlistap sm_billno 1");
        assertEquals(asList("MO-1"), column("pomreportlistap", "pom_billno"));
        assertEquals(asList("OO-1"), column("omreportlistap", "om_billno"));
        assertEquals(asList("PR-1", "PO-1"), column("pmreportlistap", "pm_billno"));
        // Both purchase lines show 5 still unordered and an execution exception text, and only the
        // purchase order has a delivery schedule.
        assertEquals(asList("5", "5"), column("pmreportlistap", "pm_unorderqty"));
        assertEquals(asList("未完全采购", "未完全到货"), column("pmreportlistap", "pm_excutexception"));
        assertEquals(asList("", "已维护"), column("pmreportlistap", "pm_deliveryschedule"));
        assertEquals(asList("100", "5"), column("pmreportlistap", "pm_priority"));
        // Clicking a production order shows its component stock rows.
        run("cell pomreportlistap pom_billno 1");
        assertEquals(asList("M-200", "M-300"), column("mftstockreportlistap", "stock_material"));
        // With both orders selected, the cell click on SO-2 shows no production or component rows,
        // while bizsmquery then loads MO-1 and MO-2 for the whole selection.
        run("select reportlistap 1,2", "cell reportlistap sm_billno 2");
        assertTrue(column("pomreportlistap", "pom_billno").isEmpty());
        assertTrue(column("mftstockreportlistap", "stock_billno").isEmpty());
        run("do bizsmquery");
        assertEquals(asList("MO-1", "MO-2"), column("pomreportlistap", "pom_billno"));
    }

    @Test
    void hyperlinksOpenTheSourceBillsAndTheBomForwardSearch() {
        run("filter sm_deliverydate", "cell reportlistap sm_billno 1", "link reportlistap sm_billno 1");
        // Opening the sales order passes its bill number, org and status C as form values.
        assertTrue(shown("  values: billno=SO-1 org=ORG-S billstatus=C"));
        run("close", "link omreportlistap om_pmbillno 1");
        assertTrue(shown("  values: billno=PO-2 billstatus=C biztime=2024-04-26 org=ORG-B"));
        // The BOM link opens the forward search with the material, org, BOM, BOM type, demand
        // count 10 and config code. The search date varies, so only the prefix and suffix of the
        // line are matched.
        run("close", "link pomreportlistap pom_bomid 1");
        assertEquals("pdm_bomforwardsearch", host.current().getFormShowParameter().getFormId());
        assertTrue(host.getScreen().stream().anyMatch(s -> s.startsWith("  values: materialno=M-100 org=ORG-A bomno=BOM-1 "
                + "bomtype=STD searchdate=") && s.endsWith(" showtype=A demandcount=10 configcode=CC-1")));
    }

    @Test
    void prioritiesAreKeptPerOrderEntryAndShownAfterTheFormCloses() {
        // The priority link on the purchase order row opens a modal edit form, and saving writes
        // the new value back to that row only.
        run("filter sm_deliverydate", "cell reportlistap sm_billno 1", "link pmreportlistap pm_priority 2");
        assertTrue(shown("open mrp_cps_priority (Modal) EDIT"));
        run("set priority 3", "do save");
        assertEquals(asList("100", "3"), column("pmreportlistap", "pm_priority"));
        run("link pomreportlistap pom_priority 1");
        // A production order passes its order id, entry id and bill entity, so priorities are kept
        // per order entry, and after both saves two priority records exist.
        assertTrue(shown("  values: orderid=7001 orderentryid=7101 billentity=pom_mftorder"));
        run("set priority 7", "do save");
        assertEquals(asList("7"), column("pomreportlistap", "pom_priority"));
        assertEquals(2, kd.bos.servicehelper.QueryServiceHelper.query("mrp_cps_priority", "id", null).size());
    }

    @Test
    void productionOrdersAreSubmittedAndAuditedFromTheList() {
        // These steps use host.exec, which skips run's check of the screen for error lines.
        run("tab tabap pomtabpageap", "filter pom_planbegintime");
        host.exec("do pom_submit");
        // Submitting with no row selected gives a notification and does not run the operation.
        assertTrue(shown("error notification: 请选择数据。"));
        host.exec("select pomreportlistap 1");
        host.exec("do pom_submit");
        assertTrue(shown("success: 提交成功。"));
        assertEquals(asList("B", "B"), column("pomreportlistap", "pom_billstatus"));
        host.exec("select pomreportlistap 1,2");
        host.exec("do pom_audit");
        // Auditing both rows moves them to C, after which submitting MO-2 again is refused because
        // of its status.
        assertEquals(asList("C", "C"), column("pomreportlistap", "pom_billstatus"));
        host.exec("select pomreportlistap 2");
        host.exec("do pom_submit");
        assertTrue(shown("operation result: MO-2: submit is not possible in status C"));
    }

    @Test
    void exportWritesASheetPerListOfTheTab() throws Exception {
        // The export covers the lists of the current tab after drilling into SO-1 and MO-1.
        run("filter sm_deliverydate", "cell reportlistap sm_billno 1", "cell pomreportlistap pom_billno 1", "do export");
        String line = host.getScreen().stream().filter(s -> s.startsWith("download ")).findFirst().get();
        try (Workbook book = WorkbookFactory.create(new File(line.substring(9, line.indexOf(" (granted"))))) {
            List<String> sheets = new ArrayList<>();
            book.forEach(s -> sheets.add(s.getSheetName()));
            // Each list gets its own sheet, in the order asserted here.
            assertEquals(asList("独立需求", "生产业务", "委外业务", "采购业务", "组件清单"), sheets);
            Sheet sales = book.getSheet("独立需求");
            // Row 1 of the sales sheet holds SO-1's eight cells as Cell.toString reads them, so
            // the quantity shows as 10.0.
            assertEquals("SO-1 Sales Office M-100 10.0 2024-06-10 未发货 未出库 100", asList(0, 1, 2, 3, 4, 5, 6, 7)
                    .stream().map(i -> sales.getRow(1).getCell(i).toString()).collect(Collectors.joining(" ")));
            // A last row index of 2 means two data rows under the header.
            assertEquals(2, book.getSheet("采购业务").getLastRowNum());
            assertEquals(2, book.getSheet("组件清单").getLastRowNum());
        }
    }
}
