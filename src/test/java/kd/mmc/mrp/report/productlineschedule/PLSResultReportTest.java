/*
 * Drives the product line schedule result report through the script runner inherited from
 * ReportScriptTest. Each test sends text commands with run, then checks the runner's printed
 * output with shown, list columns with column, or the downloaded error workbook with lastDownload.
 * Commands inside one run call execute in order, so a row selection must come before the operation
 * that acts on it. Tests that need their own import files or extra data write them into a JUnit
 * temporary folder and upload or load them from there.
 */
package kd.mmc.mrp.report.productlineschedule;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.report.ReportList;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The product line schedule result report driven as the runner drives it, on the data of examples/pls.json.
 */
class PLSResultReportTest extends ReportScriptTest {

    /**
     * Column headings of the import workbook, pipe-separated as xlsx takes them; the row strings
     * of the import tests fill these columns by position.
     */
    private static final String HEADER = "来源单据编号|来源单据类型编码|物料编码|工作中心编码|计划生产日期|班次编码|开始时间|结束时间|排程数量|生产顺序|推单状态|生产组织编码";

    /**
     * A fresh folder for each test, holding the workbooks built by xlsx and the extra JSON data.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void load() {
        start("pls.json");
        // The user is set before the form opens; the opened report then becomes host.current() for
        // every helper below.
        run("user 51", "open mrp_plsresult_rpt");
    }

    /**
     * Reads a head field through the current form's model and passes it through Host.text, so an
     * F7 field compares as its number, e.g. PLS-002.
     */
    private Object value(String field) {
        return Host.text(host.current().getModel().getValue(field));
    }

    @Test
    void schemeAndOperationNumberStayTogether() {
        // On opening, the operation number and the scheme are already filled, and both are printed
        // on one values line.
        assertTrue(shown("  values: plsoperationno=PLS-002 pls_scheme=PLS-01"));
        // Choosing scheme 602 and querying gives two tips: one about that scheme's runs, and one
        // saying the operation number is empty, so the scheme change cleared it.
        run("f7 pls_scheme 602", "query");
        assertTrue(shown("tip: PLS-02：该排程方案下无“正常结束”的运算日志，请重新选择。"));
        assertTrue(shown("tip: 排程运算号未填写,请完善查询条件。"));
        // Switching back to scheme 601 fills the operation number with PLS-002 again.
        run("f7 pls_scheme 601");
        assertEquals("PLS-002", value("plsoperationno"));
        // With the scheme cleared, picking entry 3 of the list (PLS-001) also fills the scheme,
        // PLS-01, from that run.
        run("set pls_scheme", "click plsoperationno", "pick 3");
        assertTrue(shown("  list: MRP-009, PLS-002, PLS-001"));
        assertEquals(asList("PLS-001", "PLS-01"), asList(value("plsoperationno"), value("pls_scheme")));
    }

    @Test
    void deleteKeepsPushedRowsAndOnlyChangesTheNewestRun() {
        // PLS-001 is not the newest run of its scheme, so deleting from its result is refused.
        run("click plsoperationno", "pick 3", "query", "select reportlistap 1", "do delete", "answer Yes");
        assertTrue(shown("tip: PLS-001:不是该排程方案最新的排程运算号，不支持删除。"));
        // On PLS-002, deleting rows 1 and 2 succeeds once and fails for row 2, which is already
        // pushed; two rows remain, with statuses B then A.
        run("click plsoperationno", "pick 2", "query", "select reportlistap 1,2", "do delete", "answer Yes");
        assertTrue(shown("message: 共2条数据，删除成功1条,失败1条。\n第2行:只能删除未推单的数据。"));
        assertEquals(asList("B", "A"), column("reportlistap", "status"));
        // selectall toggles: the first call selects both remaining rows and the second clears the
        // selection.
        run("do selectall");
        ReportList list = host.current().getControl("reportlistap");
        assertEquals(2, list.getEntryState().getSelectedRows().length);
        run("do selectall");
        assertEquals(0, list.getEntryState().getSelectedRows().length);
    }

    @Test
    void pushAndTrackDownWorkOnTheSelectedRows() {
        // Row 1 has no downstream bill; row 2 tracks down to MO-1 in a list that is closed before
        // pushing.
        run("query", "select reportlistap 1", "do linkquery");
        assertTrue(shown("tip: 没有关联的下游单据。"));
        run("select reportlistap 2", "do linkquery");
        assertTrue(shown("  list: MO-1"));
        // Pushing rows 1 and 3 opens the conversion form. Its opparam JSON must target
        // pom_mftorder with rule R-1 only and carry 901 and 903, the keys of the two selected
        // rows. The string is passed as the failure message.
        run("close", "select reportlistap 1,3", "do push");
        String opparam = host.current().getFormShowParameter().getCustomParam("opparam");
        assertEquals("botp_convertop", host.current().getFormShowParameter().getFormId());
        assertTrue(opparam.contains("\"defTargetBill\":\"pom_mftorder\"") && opparam.contains("\"ruleId\":\"R-1\"")
                && !opparam.contains("R-2") && opparam.contains("\"primaryKeyValue\":901")
                && opparam.contains("\"primaryKeyValue\":903"), opparam);
    }

    @Test
    void importUpdatesAndAddsResultsAndRecomputesTheOrders() {
        // pls.xlsx adds two results and updates one; Cancel on the prompt that follows leaves the
        // refreshed report in place.
        run("query", "do import", "upload attachmentpanelap pls.xlsx", "click btnok", "wait");
        assertTrue(shown("message: 导入成功：新增2条数据。更新1条数据。"));
        run("answer Cancel");
        // Rows 1, 2 and 4 add up for PO-1: 100 − 35 − 40 leaves 25 after line A, and line B's 20
        // leaves 5. These are the remaining quantities shown on those rows.
        assertEquals(asList("35", "20", "10", "40", "5"), column("reportlistap", "work_pls_qty"));
        // PO-1's 100: line A first by the scheme's priority (35, 40), then line B (20)
        assertEquals(asList("65", "5", "40", "25", "0"), column("reportlistap", "order_remaining_qty"));
        // The fifth row's shift is SH-NIGHT.
        assertEquals("SH-NIGHT", column("reportlistap", "workshift").get(4));
    }

    @Test
    void importRowErrorsGoToTheErrorWorkbook() throws Exception {
        // The first row names an unknown material, M-999; the second writes its date with dots
        // instead of dashes.
        run("query", "do import", "upload attachmentpanelap " + xlsx(dir, HEADER,
                "PO-1|mrp_planorder|M-999|WC-A|2024-06-10|SH-DAY|8:00|10:00|1||未推单|ORG-1",
                "PO-1|mrp_planorder|M-100|WC-A|2024.06.10|SH-DAY|8:00|10:00|1||未推单|ORG-1"), "click btnok", "wait",
                "click btndetail");
        // A failed import only raises a notification. btndetail downloads the error workbook, with
        // a heading row followed by one error per failed row in file order.
        assertTrue(shown("error notification: 导入失败，点击查看详情查询错误日志。"));
        assertFalse(lastDownload().isEmpty());
        assertEquals(asList("错误原因"), lastDownload().get(0));
        assertTrue(lastDownload().get(1).get(0).contains("M-999"), lastDownload().toString());
        assertTrue(lastDownload().get(2).get(0).contains("日期格式错误"), lastDownload().toString());
    }

    @Test
    void importChecksEachOrgsBaseDataAndUpdatesBillsWithAnInitialQuantity() throws Exception {
        // Adds org ORG-2, work centre WC-X and material M-X (both with enable 0), and plan order
        // PO-3 of org 41 with quantity 10.
        java.nio.file.Files.write(dir.resolve("more.json"), ("{\"bos_org\": [{\"id\": 42, \"number\": \"ORG-2\"}],"
                + "\"mpdm_workcentre\": [{\"id\": 303, \"number\": \"WC-X\", \"workshop\": 45, \"enable\": \"0\"}],"
                + "\"bd_material\": [{\"id\": 13, \"number\": \"M-X\", \"baseunit\": 91, \"masterid\": 13, \"enable\": \"0\"}],"
                + "\"mrp_planorder\": [{\"id\": 703, \"billno\": \"PO-3\", \"billstatus\": \"C\", \"org\": 41, \"material\": 11,"
                + " \"qty\": 10, \"unit\": 91}]}").getBytes("UTF-8"));
        // Row 1 uses ORG-2, row 2 the disabled WC-X, row 3 the disabled M-X. Error rows 1 and 2
        // report WC-X and M-X as not existing.
        run("load " + dir.resolve("more.json"), "query", "do import", "upload attachmentpanelap " + xlsx(dir, HEADER,
                "PO-1|mrp_planorder|M-100|WC-A|2024-06-10|SH-DAY|8:00|10:00|30|1|未推单|ORG-2",
                "PO-1|mrp_planorder|M-100|WC-X|2024-06-12|SH-DAY|8:00|10:00|1|7|未推单|ORG-1",
                "PO-1|mrp_planorder|M-X|WC-A|2024-06-13|SH-DAY|8:00|10:00|1|8|未推单|ORG-1"), "click btnok", "wait",
                "click btndetail");
        assertTrue(lastDownload().get(1).get(0).contains("工作中心编码“WC-X”不存在"), lastDownload().toString());
        assertTrue(lastDownload().get(2).get(0).contains("物料编码“M-X”不存在"), lastDownload().toString());
        // A valid row for PO-3 then imports; Cancel leaves the report on four rows.
        run("close", "do import", "upload attachmentpanelap " + xlsx(dir, HEADER,
                "PO-3|mrp_planorder|M-100|WC-A|2024-06-12|SH-DAY|8:00|10:00|5|4|未推单|ORG-1"), "click btnok", "wait",
                "answer Cancel");
        // PO-3 has no initial quantity in the run's detail; PO-1 and PO-2 are still recomputed
        assertEquals(asList("70", "50", "40", "0"), column("reportlistap", "order_remaining_qty"));
    }
}
