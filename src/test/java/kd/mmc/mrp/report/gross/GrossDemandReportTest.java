/*
 * Tests the gross demand query against examples/gross.json: the defaults taken from the newest
 * run, the input checks, the two lists and the per-user summary, week and month buckets, and the
 * exports. The query helper leaves the run and start week at their defaults (MRP-001, week 1) and
 * sets materials 11 and 12 with the given end week.
 */
package kd.mmc.mrp.report.gross;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The gross demand query driven as the runner drives it, on the data of examples/gross.json.
 */
class GrossDemandReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        start("gross.json");
    }

    private void query(String endtime) {
        run("open mrp_grossquery", "set material 11,12", "set endtime " + endtime, "query");
    }

    @Test
    void openingDefaultsTheNewestRunAndItsWindowAndTheQueryIsChecked(@TempDir Path dir) throws Exception {
        run("open mrp_grossquery", "f7 caculatelogs");
        // Opening fills run MRP-001 with its window 1 to 90, and the run picker excludes
        // simulation runs.
        assertTrue(shown("  values: caculatelogs=MRP-001 id=300 starttime=1 endtime=90 radiogroupfield=1 type2=A"));
        assertTrue(shown("  filter: operatmodekey != 'mrp_simulation'"));
        run("set caculatelogs", "query");
        assertTrue(shown("tip: 请填写计划运算号、物料编码。"));
        // An end week before the start week is refused.
        run("set caculatelogs 1", "set material 11", "set starttime 5", "set endtime 4", "query");
        assertTrue(shown("tip: 结束时间不能小于开始时间。"));
        // With the start week cleared, both query and export1 show a tip, and export1's tip names
        // both times.
        run("set starttime", "query", "do export1");
        assertTrue(shown("tip: 请填写开始时间。"));
        assertTrue(shown("tip: 请填写开始时间、结束时间。"));
        // 101 materials with ids 1000 to 1100 are written to a temporary data file and loaded, one
        // more than the limit of 100, so the query stops and the list stays empty.
        Files.write(dir.resolve("many.json"), ("{\"bd_material\": [" + IntStream.range(0, 101)
                .mapToObj(i -> "{\"id\": " + (1000 + i) + ", \"number\": \"X-" + i + "\"}").collect(Collectors.joining(","))
                + "]}").getBytes());
        run("load " + dir.resolve("many.json"), "set starttime 1", "set material " + IntStream.range(0, 101)
                .mapToObj(i -> String.valueOf(1000 + i)).collect(Collectors.joining(",")), "query");
        assertTrue(shown("tip: 物料编码不能超过100个。"));
        assertTrue(column("reportllistap", "cmaterial_1").isEmpty());
    }

    @Test
    void queryFillsBothListsAndTheSummaryPerUser() {
        query("4");
        // The lower list has a row per demand type and a total row per material: 17 + 4 = 21 for
        // the first material and 7 for the second.
        assertEquals(asList("销售订单", "预测", "合计", "预测", "合计"), column("reportllistap", "requiresource_1"));
        assertEquals(asList("17", "4", "21", "7", "7"), column("reportllistap", "total"));
        assertEquals(asList("12", "5", "4", "7"), column("reportparentlistap", "total_1"));
        // The first three shares are of the grand total 21: 12 / 21 = 57.14%, 5 / 21 = 23.81% and
        // 4 / 21 = 19.05%.
        assertEquals(asList("57.14%", "23.81%", "19.05%", "100%"), column("reportparentlistap", "pct_1"));
        assertTrue(shown("  2: M-100 | Colour: red | CC-1 | U-ZHANG | 17 | 80.95%"));
        // Switching type2 to B regroups the summary by another user, whose 4 is 19.05% of 21.
        run("set type2 B");
        assertTrue(shown("  2: M-100 | Colour: red | CC-1 | U-WANG | 4 | 19.05%"));
        assertEquals(3, host.current().getModel().getEntryRowCount("entryentity_2"));
    }

    @Test
    void listsAndBatchExportsCountTheWeeksFromStartToEndBothIncluded() throws Exception {
        // With end week 3 the totals fall to 19 and 7, against 21 and 7 at week 4.
        query("3");
        assertEquals(asList("19", "7"), asList(column("reportllistap", "total").get(2),
                column("reportparentlistap", "total_1").get(3)));
        run("set endtime 4", "query", "do export1");
        List<List<String>> sheet = lastDownload();
        // Weeks 1 to 4 give four week columns starting 2024/6/3, both ends included.
        assertEquals(asList("序号", "物料", "配置号", "辅助属性", "需求类型", "2024/6/3", "2024/6/10", "2024/6/17", "2024/6/24",
                "合计"), sheet.get(0));
        assertEquals(asList("1", "M-100", "CC-1", "Colour: red", "合计", "10", "9", "0", "2", "21"), sheet.get(1));
        // export6 runs as a batch behind a progress form; after wait, that form is closed and the
        // query form is current again.
        run("do export6", "wait");
        assertEquals(asList("2", "M-100", "CC-1", "Colour: red", "P-900", "Station", "", "", "Li", "Zhang", "10", "4", "0",
                "2", "16", "76.19%"), lastDownload().get(2));
        assertTrue(shown("closed mrp_showprogress"));
        assertEquals("mrp_grossquery", host.current().getFormShowParameter().getFormId());
    }

    @Test
    void monthsAreThoseTheWeeksSpan(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("month.json"), ("{\"mrp_caculate_log\": [{\"id\": 4, \"number\": \"MRP-004\", "
                + "\"calculatestatus\": \"A\", \"operatmodekey\": \"mrp\"}], \"mrp_peginfodata\": [{\"id\": 304, "
                + "\"billno\": \"MRP-004\", \"createtime\": \"2025-09-01\", \"entryentity\": [{\"supplymaterial\": 11, "
                + "\"supplyqty\": 6, \"supplydate\": \"2025-09-10\"}, {\"supplymaterial\": 11, \"supplyqty\": 5, "
                + "\"supplydate\": \"2025-10-01\"}]}]}").getBytes());
        run("load " + dir.resolve("month.json"), "open mrp_grossquery", "set caculatelogs 4", "set material 11", "set starttime 2", "set endtime 5",
                "set radiogroupfield 2", "query");
        // W2..W5 run from 2025/9/8 to 10/5
        assertEquals(asList("6", "5", "11"), asList(column("reportllistap", "2025/9").get(0),
                column("reportllistap", "2025/10").get(0), column("reportllistap", "total").get(0)));
    }

    @Test
    void exportsCopyTheListsAndTheSummaryOrTellWhyNot() throws Exception {
        // Exporting before any query gives the no-data tip once per export.
        run("open mrp_grossquery", "do export2", "do export3", "do export5");
        assertEquals(3, host.getScreen().stream().filter(s -> s.equals("tip: 无数据可导出。")).count());
        run("set material 11,12", "set endtime 4", "query", "do export2");
        assertEquals(asList("2", "M-100", "CC-1", "Colour: red", "预测", "0", "4", "0", "0", "4"), lastDownload().get(2));
        run("do export3");
        assertEquals(asList("3", "M-100", "CC-1", "Colour: red", "P-900", "Station", "", "", "Wang", "", "0", "4", "0", "0",
                "4", "19.05%"), lastDownload().get(3));
        run("do export5");
        // The summary export has six header cells, and its summary item cell is a single space.
        assertEquals(asList(asList("物料", "辅助属性", "配置号", "汇总项", "合计", "占比"),
                asList("M-100", "Colour: red", "CC-1", " ", "4", "19.05%")), lastDownload().subList(0, 2));
    }

    @Test
    void batchExportsNeedARun() {
        // A new host is made without loading gross.json, so no run is defaulted and both batch
        // exports refuse with the empty-run tip.
        host = new Host(null, Paths.get("examples"));
        run("open mrp_grossquery", "do export1", "do export6");
        assertEquals(2, host.getScreen().stream().filter(s -> s.equals("tip: 计划运算号不能为空。")).count());
        assertEquals("mrp_grossquery", host.current().getFormShowParameter().getFormId());
    }
}
