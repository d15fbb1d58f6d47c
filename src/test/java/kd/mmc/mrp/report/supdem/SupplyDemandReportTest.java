/*
 * Runs the material supply and demand query as user 51. A live run balances stock, supplies and
 * demands of one material and org, and the day, week and month lists sum that result. Setting
 * filter_log instead rebuilds a saved run from its detail. Manufacture strategies 701 to 703
 * switch pegging to track number, configured code or project. The run log table is read directly
 * to see what a query leaves behind.
 */
package kd.mmc.mrp.report.supdem;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The material supply and demand query driven as the runner drives it, on the data of examples/supdem.json.
 */
class SupplyDemandReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        start("supdem.json");
        run("user 51");
    }

    private void query() {
        // The shared case: org 41, material 11, no strategy, live run.
        run("open mrp_supdem_rpt", "set filter_org 41", "set keymaterial 11", "query");
    }

    private int runLogs() {
        // Counts every row of mrp_caculate_log, with no filter.
        return QueryServiceHelper.query("mrp_caculate_log", "id", null).size();
    }

    @Test
    void liveRunBalancesTheMaterialAndGroupsDemandOfADay() {
        query();
        // leftqty starts from the 3 in stock, rises to 11 after a supply of 8, then falls as
        // demand is taken. Row 3 is the group node of one day's demand.
        assertEquals(asList("3", "11", "-1", "1", "-1", "-6", "0"), column("reportlistap", "leftqty"));
        assertEquals(asList("供应行", "供应行", "需求行", "", "", "需求行", "需求行"), column("reportlistap", "rowtype"));
        assertEquals(asList("0", "0", "1", "0", "0", "0", "0"), column("reportlistap", "isgroupnode"));
        // SO-3 is another org's demand: shown, coloured, out of the balance
        assertEquals(asList("false", "false", "false", "false", "false", "false", "true"), column("reportlistap", "iscolor"));
        assertEquals(asList("SO-1", "SO-1,SO-4", "", "MO-1", "MO-1", "", ""), column("reportlistap", "relevancebill"));
        // One run log after the query. The refresh then recomputes the same balance.
        assertEquals(1, runLogs());
        run("do refresh");
        assertEquals(asList("3", "11", "-1", "1", "-1", "-6", "0"), column("reportlistap", "leftqty"));
    }

    @Test
    void demandsTakeWhatTheyNeedOfTheSuppliesOfTheirOrgAndTrackNumber() {
        // Strategy 701 on material 12 pegs demands to supplies of their own org and track number.
        run("open mrp_supdem_rpt", "set filter_org 41", "set keymaterial 12", "set manustrategy 701", "query");
        assertEquals(asList("", "SO-22", "SO-24", "PO-1", "SO-23", "SO-21"), column("reportlistap", "billnumber"));
        // the stock meets SO-22 and part of SO-24; the tracked PO-1 only SO-23 and keeps 4; SO-21 of ORG-2 takes nothing
        assertEquals(asList("0", "0", "2", "4", "0", "4"), column("reportlistap", "remainqty"));
        assertEquals(asList("SO-22,SO-24", "", "", "SO-23", "PO-1", ""), column("reportlistap", "relevancebill"));
        // The day list sums these rows into five days.
        assertEquals(asList("5", "2", "-2", "10", "4"), column("daylistap", "dayavqty"));
    }

    @Test
    void aStrategyTracingTheConfiguredCodePegsByItLiveAndRebuilt() {
        // Strategy 702 traces configured code CC-1, which pegs SO-23 to PO-1. With log 31,
        // material 11's saved run is rebuilt under the same strategy.
        run("open mrp_supdem_rpt", "set filter_org 41", "set keymaterial 12", "set manustrategy 702", "query");
        assertEquals(asList("", "", "", "CC-1", "CC-1", ""), column("reportlistap", "configuredcode_filter"));
        assertEquals(asList("SO-22,SO-24", "", "", "SO-23", "PO-1", ""), column("reportlistap", "relevancebill"));
        run("set keymaterial 11", "set filter_log 31", "query");
        assertEquals(asList("", "MO-1", "SO-1"), column("reportlistap", "billnumber"));
    }

    @Test
    void theRunLogStaysWhenTheSettingKeepsIt(@TempDir Path dir) throws Exception {
        // A mrp_envconfig row sets IS_REALTIMERPT_SAVE_DETAILS to true; after the query, two logs
        // are read back, both in status A.
        Files.write(dir.resolve("keep.json"), ("{\"mrp_envconfig\": [{\"cfgitem\": \"IS_REALTIMERPT_SAVE_DETAILS\", "
                + "\"cfgvalue\": \"true\"}]}").getBytes());
        run("load " + dir.resolve("keep.json"));
        query();
        assertEquals(asList("A", "A"), QueryServiceHelper.query("mrp_caculate_log", "calculatestatus", null).stream()
                .map(log -> log.getString("calculatestatus")).collect(Collectors.toList()));
    }

    @Test
    void periodsSumTheResultWithTheRunningAvailableQuantity() {
        query();
        // Only dates with activity become days. Week 23 folds 06-04 and 06-05 and takes the last
        // day's -1, and 06-12 falls in week 24. The month balances 3 + 8 − 17 = -6.
        assertEquals(asList("Stock", "2024-06-04", "2024-06-05", "2024-06-12"), column("daylistap", "displayday"));
        assertEquals(asList("3", "11", "-1", "-6"), column("daylistap", "dayavqty"));
        assertEquals(asList("Stock", "W - 2024 - 23", "W - 2024 - 24"), column("weeklistap", "displayweek"));
        assertEquals(asList("3", "-1", "-6"), column("weeklistap", "weekavqty"));
        assertEquals(asList("-17", "8"), asList(column("monthlistap", "monthreqqty").get(1),
                column("monthlistap", "monthsupqty").get(1)));
    }

    @Test
    void stockOfEachTrackNumberStartsItsBalanceAndAWeekAtNewYearHasTheYearOfItsNumber() {
        // Material 13 has two track numbers, and each stock row starts its own balance (3, then
        // 2). The week across new year is numbered W - 2025 - 1.
        run("open mrp_supdem_rpt", "set filter_org 41", "set keymaterial 13", "set manustrategy 701", "query");
        assertEquals(asList("3", "-1", "-2", "2"), column("reportlistap", "leftqty"));
        assertEquals(asList("3", "-1", "-2", "2"), column("daylistap", "dayavqty"));
        assertEquals(asList("Stock", "W - 2024 - 23", "W - 2025 - 1", "Stock"), column("weeklistap", "displayweek"));
        assertEquals(asList("3", "-1", "-2", "2"), column("weeklistap", "weekavqty"));
        assertEquals(asList("3", "-1", "-2", "2"), column("monthlistap", "monthavqty"));
    }

    @Test
    void detailOfAWeekRunsItsOwnBalance() {
        query();
        // The detail of week row 2 balances from 0: MO-1's 8, SO-1 takes 10 to reach -2, SO-4
        // takes 2 to reach -4, and other-org SO-3 shows 0.
        run("cell weeklistap displayweek 2");
        assertEquals(asList("MO-1", "SO-1", "SO-4", "SO-3"), column("detaillistap", "billnumber"));
        assertEquals(asList("8", "-2", "-4", "0"), column("detaillistap", "leftqty"));
    }

    @Test
    void detailOfAProjectsWeekShowsTheRowsOfThatProject(@TempDir Path dir) throws Exception {
        // Adds project PRJ-1, strategy 703 tracing a project dimension, and sales order SO-41 of
        // material 11 on that project. Week row 4's detail then lists only SO-41.
        Files.write(dir.resolve("project.json"), ("{\"bd_project\": [{\"id\": 801, \"number\": \"PRJ-1\"}], "
                + "\"bd_manustrategydim\": [{\"id\": 1297144125837025280, \"number\": \"D-PROJECT\"}], "
                + "\"bd_manustrategy\": [{\"id\": 703, \"traceway\": [{\"fbasedataid\": 1297144125837025280}]}], "
                + "\"sm_salorder\": [{\"billno\": \"SO-41\", \"org\": 41, \"billstatus\": \"C\", \"billentry\": [{\"seq\": 1, "
                + "\"material\": 11, \"qty\": 1, \"deliverydate\": \"2024-06-05\", \"project\": 801}]}]}").getBytes());
        run("load " + dir.resolve("project.json"), "open mrp_supdem_rpt", "set filter_org 41", "set keymaterial 11",
                "set manustrategy 703", "query", "cell weeklistap displayweek 4");
        assertEquals(asList("SO-41"), column("detaillistap", "billnumber"));
    }

    @Test
    void aSavedRunIsRebuiltFromItsCalculationDetail() {
        // Log 31 rebuilds stock, MO-1 and SO-1 from the saved detail, balancing 2, 10 and 0.
        run("open mrp_supdem_rpt", "set filter_org 41", "set keymaterial 11", "set filter_log 31", "query");
        assertEquals(asList("", "MO-1", "SO-1"), column("reportlistap", "billnumber"));
        assertEquals(asList("即时库存", "生产工单", "销售订单"), column("reportlistap", "config_txt"));
        assertEquals(asList("2", "10", "0"), column("reportlistap", "leftqty"));
        assertEquals(asList("0", "0", "0"), column("reportlistap", "remainqty"));
        // the saved stock line has an empty bill number
        assertEquals("MO-1", column("reportlistap", "relevancebill").get(2));
    }

    @Test
    void theOlderListRunsTheBalanceOverTheRange() {
        // Only the material is set. Bill tags carry a _1 suffix, and the balance runs across all
        // six rows down to -10.
        run("open mrp_supdem_list_rpt", "set keymaterial 11", "query");
        assertEquals(asList("", "MO-1_1", "SO-1_1", "SO-4_1", "SO-3_1", "SO-2_1"), column("reportlistap", "billtag"));
        assertEquals(asList("3", "11", "1", "-1", "-5", "-10"), column("reportlistap", "leftqty"));
    }
}
