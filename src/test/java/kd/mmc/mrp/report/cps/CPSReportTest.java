/*
 * Tests the CPS result, shortage and path detail reports against examples/cps.json, with each test
 * starting from a freshly loaded host. For the result report the tests check the default kit log,
 * the status, quantities and dates of each bill line, the links into the shortage report and the
 * exports. For the shortage report they check summary and layered grouping, column header filters
 * and sorting, and for the detail report they check supply dates and filters.
 */
package kd.mmc.mrp.report.cps;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.report.ReportList;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The CPS reports driven as the runner drives them, on the data of examples/cps.json.
 */
class CPSReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        start("cps.json");
    }

    /**
     * Collects every download path in screen order, cuts each at its granted note and returns the
     * zero-based last row index of the first sheet, which equals the number of rows below the
     * header. A download line without that exact note makes indexOf return -1 and substring throw.
     */
    private int exportedRows(int download) throws Exception {
        List<String> files = host.getScreen().stream().filter(s -> s.startsWith("download "))
                .map(s -> s.substring(9, s.indexOf(" (granted mrp,mrp_cps_resultrpt,4730fc9f000004ae)")))
                .collect(Collectors.toList());
        try (Workbook book = WorkbookFactory.create(new File(files.get(download)))) {
            return book.getSheetAt(0).getLastRowNum();
        }
    }

    @Test
    void resultReportDefaultsToNewestKitLogAndRefusesAQueryWithoutOne() {
        // Opening the F7 on filter_log shows that the newest kit log, CPS-001, is already filled
        // in.
        run("open mrp_cps_resultrpt", "f7 filter_log");
        assertTrue(host.getScreen().contains("  values: filter_log=CPS-001"));
        assertTrue(host.getScreen().contains("f7 mrp_caculate_log: 齐套运算日志查询"));
        // Clearing the log and querying shows the tip asking for a plan run number, and the list
        // stays empty.
        run("set filter_log", "query");
        assertTrue(host.getScreen().contains("tip: 请填写计划运算号。"));
        assertTrue(column("reportlistap", "e_billno").isEmpty());
    }

    @Test
    void resultReportComputesStatusQuantitiesAndDatesPerBillLine() {
        // No filter is set beyond the default log, so all four bill lines come back.
        run("open mrp_cps_resultrpt", "query");
        assertEquals(asList("SO-001", "SO-002", "SO-003", "SO-004"), column("reportlistap", "e_billno"));
        assertEquals(asList("D", "A", "B", "C"), column("reportlistap", "e_status"));
        assertEquals(asList("10", "5", "3", "2"), column("reportlistap", "e_cpsqty"));
        assertEquals(asList("6", "5", "3", "0"), column("reportlistap", "e_cancpsqty"));
        assertEquals(asList("2024-06-10", "2024-05-12", "2024-06-01", ""), column("reportlistap", "e_cpsdate"));
        // a top row takes the latest child date of its bill line, even when its own date is later
        assertEquals(asList("2024-06-05", "2024-05-25", "2024-06-05", "2024-05-14", "2024-05-12", "2024-05-14",
                "2024-06-01", ""), column("reportllistap", "s_supplydate"));
        // Selecting the first bill line narrows the lower list to its three rows: a top row at
        // level 0 and two children at level 1.
        run("select reportlistap 1");
        assertEquals(asList("0", "1", "1"), column("reportllistap", "llc"));
        assertEquals(asList("2024-06-05", "2024-05-25", "2024-06-05"), column("reportllistap", "s_supplydate"));
        assertEquals(asList("6", "12", "0"), column("reportllistap", "s_invqty"));
        assertEquals(asList("0", "0", "6"), column("reportllistap", "s_wayqty"));
        assertEquals(asList("-4", "0", "-4"), column("reportllistap", "s_shortageqty"));
        // The status filter takes several values, here keeping only bill lines in status C or D.
        run("set filter_status C,D", "query");
        assertEquals(asList("SO-001", "SO-004"), column("reportlistap", "e_billno"));
    }

    @Test
    void resultReportOpensShortageReportForABillAndExportsItsLists() throws Exception {
        run("open mrp_cps_resultrpt", "query", "link reportllistap s_billno 3");
        assertTrue(host.getScreen().contains("open mrp_cps_shortagerpt (MainNewTabPage) filter_log=CPS-001 "
                + "filter_billno=SO-001 filter_rowno=1 groyptype=B"));
        assertEquals("mrp_cps_shortagerpt", host.current().getFormShowParameter().getFormId());
        // After the shortage tab is closed, selecting the second bill line leaves three lower
        // rows, and exportexcel writes them.
        run("close", "select reportlistap 2", "do exportexcel");
        assertEquals(3, exportedRows(0));
        // exportall adds two downloads with eight and four rows, matching the full lower list and
        // the four bill lines.
        run("do exportall");
        assertEquals(8, exportedRows(1));
        assertEquals(4, exportedRows(2));
    }

    @Test
    void shortageReportGroupsSummaryOrLayeredAndFiltersShortages() {
        run("open mrp_cps_shortagerpt", "query");
        ReportList list = host.current().getControl("reportlistap");
        // Summary grouping is the default, so no level column is shown, and the last two rows
        // carry no supply date.
        assertFalse(list.getColumnKeys().contains("e_level"));
        assertEquals(asList("2024-06-05", "2024-05-25", "2024-06-05", "2024-05-14", "2024-05-12", "2024-05-14", "",
                ""), column("reportlistap", "e_supplydate"));
        run("set filter_showtype A", "query");
        assertEquals(asList("11", "13", "11"), column("reportlistap", "e_material"));
        // Layered grouping with show type B keeps a single level 1 row, whose stock, in-transit
        // and planned quantities are 0, 6 and 0.
        run("set filter_showtype B", "set groyptype B", "query");
        assertEquals(asList("1"), column("reportlistap", "e_level"));
        assertEquals(asList("0", "6", "0"), asList(column("reportlistap", "e_invqty").get(0),
                column("reportlistap", "e_wayqty").get(0), column("reportlistap", "e_planqty").get(0)));
        // With the show type cleared, filtering by child material 12 finds SO-001 and SO-002;
        // adding parent material 12 as well leaves no row.
        run("set filter_showtype", "set filter_childmaterial 12", "query");
        assertEquals(asList("SO-001", "SO-002"), column("reportlistap", "e_billno"));
        run("set filter_material 12", "query");
        assertTrue(column("reportlistap", "e_billno").isEmpty());
    }

    @Test
    void shortageReportFiltersAndSortsByColumnHeaders() {
        // Column header filters are tried under layered grouping. The screen reports the columns
        // the report refuses to filter, and the later query still yields only material 13.
        run("open mrp_cps_shortagerpt", "set groyptype B", "headfilter e_material like %M-3%", "query");
        assertTrue(host.getScreen().contains("column e_material can not be filtered"));
        run("headfilter e_billno = SO-001", "headfilter e_material like %M-3%", "query");
        assertTrue(host.getScreen().contains("column e_billno can not be filtered"));
        assertEquals(asList("13"), column("reportlistap", "e_material"));
        // A bare headfilter clears the earlier header filters before the new ones are added.
        run("headfilter", "headfilter e_topmaterial = M-100", "headfilter e_materialattr = 10040",
                "sort e_supplydate desc", "query");
        assertEquals(asList("13", "12", "14", "12"), column("reportlistap", "e_material"));
        // A date header filter can carry two bounds, here from 2024-05-13 inclusive to 2024-05-26
        // exclusive.
        run("headfilter", "headfilter e_supplydate >= 2024-05-13 < 2024-05-26", "query");
        assertEquals(asList("2024-05-25", "2024-05-14", "2024-05-14"), column("reportlistap", "e_supplydate"));
        run("headfilter", "headfilter e_requiredate = 2024-05-12", "query");
        assertEquals(asList("14", "12"), column("reportlistap", "e_material"));
        // A bare sort clears the descending date sort, and only the two rows short by more than 3
        // remain.
        run("headfilter", "headfilter e_shortageqty < -3", "sort", "query");
        assertEquals(asList("11", "13"), column("reportlistap", "e_material"));
        run("headfilter", "headfilter e_material = M-999", "query");
        assertTrue(column("reportlistap", "e_material").isEmpty());
    }

    @Test
    void shortageBillLinkSwitchesToLayeredThenOpensPathDetail() {
        // The first bill link leaves the current form in layered grouping B; a second link on the
        // same row opens the path detail report with the log, bill and row number.
        run("open mrp_cps_shortagerpt", "query", "link reportlistap e_billno 1");
        assertEquals("B", host.current().getModel().getValue("groyptype"));
        assertEquals(asList("0", "1", "1"), column("reportlistap", "e_level").subList(0, 3));
        run("link reportlistap e_billno 1");
        assertEquals("mrp_cps_detailrpt", host.current().getFormShowParameter().getFormId());
        assertTrue(host.getScreen().contains("  values: filter_log=CPS-001 filter_billno=SO-001 filter_rowno=1"));
    }

    @Test
    void pathDetailGivesTopRowsTheLatestChildSupplyDate() {
        run("open mrp_cps_detailrpt", "set filter_billno SO-001", "query");
        // Both top rows at level 0 carry 2024-06-05, the latest of their children's dates
        // 2024-05-25, 2024-05-28 and 2024-06-05.
        assertEquals(asList("0", "0", "1", "1", "1"), column("reportlistap", "e_level"));
        assertEquals(asList("2024-06-05", "2024-06-05", "2024-05-25", "2024-05-28", "2024-06-05"),
                column("reportlistap", "e_supplydate"));
        assertEquals(asList("10", "10", "10", "10", "10"), column("reportlistap", "e_cpsqty"));
        run("set filter_billno SO-002", "query");
        assertEquals(asList("", "", "齐套建议计划"), column("reportlistap", "e_supplybilltype"));
        // Clearing the bill filter and filtering by supplier 31 leaves only PO-7.
        run("set filter_billno", "set filter_supplier 31", "query");
        assertEquals(asList("PO-7"), column("reportlistap", "e_supplybillno"));
    }
}
