/*
 * Exercises the production forecast, stock forecast and documents plan reports. Each test opens a
 * form and fills head fields, then uses do cal to generate the report of a plan run, or query to
 * read it back. Date columns are named d plus yyyyMMdd of the period start, and their captions
 * show the period as text. Some tests switch users between operations to check who is recorded as
 * acquirer, releaser or publisher. The helpers read the report list of whichever form is current,
 * so they only work once a report is open.
 */
package kd.mmc.mrp.report.rpt;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The production and stock forecast reports driven as the runner drives them, on the data of examples/forecast.json.
 */
class ForecastReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        start("forecast.json");
        // Only the user is set here; each test opens its own report.
        run("user 51");
    }

    /**
     * Joins the locale captions of all list columns with commas, so tests can check the trailing
     * period columns with endsWith.
     */
    private String captions() {
        ReportList list = host.current().getControl("reportlistap");
        return list.getColumns().stream().map(c -> ((ReportColumn) c).getCaption().getLocaleValue())
                .collect(Collectors.joining(","));
    }

    /**
     * Row indexes currently selected in the report list, used to check that selectall toggles.
     */
    private int[] selected() {
        return ((ReportList) host.current().getControl("reportlistap")).getEntryState().getSelectedRows();
    }

    @Test
    void productionOpensOnTheLatestRunAndGeneratesItsNetDemandInWeeksOnce() {
        // The plan F7 starts on the latest run, MRP-002, and offers all three runs.
        run("open mrp_prodforecast_rpt", "f7 head_plan");
        assertTrue(shown("  values: head_plan=MRP-002"));
        assertTrue(shown("  list: MRP-001, MRP-002, MRP-003"));
        // With the plan cleared, query stops with a tip asking for the run number.
        run("set head_plan", "query");
        assertTrue(shown("tip: 请填写计划运算号。"));
        run("set head_plan 2", "do cal");
        assertEquals(asList("M-100", "M-200", "M-300"), column("reportlistap", "offeringno"));
        assertEquals(asList("MTO", "MTS", "MTO"), column("reportlistap", "demandmodel"));
        // M-100 needs 10 and 5; its 4 in stock cover the first week; the requisition's 3 are not a plan order
        assertEquals(asList("6", "4", "0"), column("reportlistap", "d20240603"));
        // qty sums the week columns: for M-100, 10 − 4 = 6 in the first week plus 5 in the second
        // gives 11.
        assertEquals(asList("11", "4", "6"), column("reportlistap", "qty"));
        // The last two captions are the weeks starting 06/03 and 06/10.
        assertTrue(captions().endsWith("数量,2024/06/03-06/09,2024/06/10-06/16"));
        // A second cal on the same run is refused with a tip to use query instead.
        run("do cal");
        assertTrue(shown("tip: 该计划运算号对应的生产预测结果表已存在，请通过查询查看。"));
    }

    @Test
    void calNeedsAnAuditedSchemeOfThePlan() {
        // Plan 3 has no audited, enabled report scheme, so cal throws a KDBizException. It is sent
        // through host.exec and shows up in the output as an error line.
        run("open mrp_prodforecast_rpt", "set head_plan 3");
        host.exec("do cal");
        assertTrue(shown("error: kd.bos.exception.KDBizException: 不存在审核且可用的报表方案。"));
        // Nothing was generated, so a query returns no rows.
        host.exec("query");
        assertTrue(column("reportlistap", "offeringno").isEmpty());
    }

    @Test
    void productionQueryTakesHeadFieldsColumnFiltersAndSort() {
        // Operator 52 narrows the generated rows to M-100 and M-300.
        run("open mrp_prodforecast_rpt", "do cal", "set head_operator 52", "query");
        assertEquals(asList("M-100", "M-300"), column("reportlistap", "offeringno"));
        // The qty column filter and the operator together leave only M-100.
        run("headfilter qty > 6", "query");
        assertEquals(asList("M-100"), column("reportlistap", "offeringno"));
        // A bare headfilter clears the column filters before the like filter on the name is added.
        run("set head_operator", "headfilter", "headfilter offeringname like %amily%", "query");
        assertEquals(asList("M-300"), column("reportlistap", "offeringno"));
        // With the filters cleared, sort orders by material number descending.
        run("headfilter", "sort offeringno desc", "query");
        assertEquals(asList("M-300", "M-200", "M-100"), column("reportlistap", "offeringno"));
    }

    @Test
    void acqChangesTheSelectedRowsAndSelectAllToggles() {
        // User 51 is Zhang: acquiring rows 1 and 3 sets status B and that acquirer. Unacquire then
        // sets row 1 back to A.
        run("open mrp_prodforecast_rpt", "do cal", "select reportlistap 1,3", "do acq");
        assertEquals(asList("B", "A", "B"), column("reportlistap", "acqstatus"));
        assertEquals(asList("Zhang", "", "Zhang"), column("reportlistap", "acquser"));
        run("select reportlistap 1", "do unacq");
        assertEquals(asList("A", "A", "B"), column("reportlistap", "acqstatus"));
        run("do selectall");
        assertEquals(3, selected().length);
        run("do selectall");
        assertEquals(0, selected().length);
    }

    @Test
    void importNeedsAQueryOfTheLatestRunAndOpensWithIt() {
        // Import is refused before any query, and again on MRP-001, which is not the latest run.
        // On MRP-002 it opens the import form with the run's number and id as custom parameters.
        run("open mrp_stockforecast_rpt", "do import");
        assertTrue(shown("tip: 请先查询报表后再导入。"));
        run("set head_plan 1", "query", "do import");
        assertTrue(shown("tip: MRP-001:不是最新的计划运算号，不允许导入。"));
        run("set head_plan 2", "query", "do import");
        assertEquals("mrp_stock_forecast_import", host.current().getFormShowParameter().getFormId());
        assertEquals("MRP-002", host.current().getFormShowParameter().getCustomParam("calcNo"));
        // The id comes back as a boxed Long; the cast picks the long overload of assertEquals.
        assertEquals(2L, (long) host.current().getFormShowParameter().getCustomParam("calcId"));
    }

    @Test
    void stockGeneratesDaysWithTheQuantitiesOfItsRun() {
        run("open mrp_stockforecast_rpt", "do cal");
        assertEquals(asList("M-100", "M-200", "M-300"), column("reportlistap", "material"));
        assertEquals(asList("N", "Y", "N"), column("reportlistap", "isserviceuse"));
        // the week and month orders of MRP-002 only; stock in the plan's store, or of the family's items
        assertEquals(asList("20", "0", "0"), column("reportlistap", "weekqty"));
        assertEquals(asList("30", "0", "0"), column("reportlistap", "monthqty"));
        assertEquals(asList("4", "0", "7"), column("reportlistap", "threeqty"));
        assertEquals(asList("0", "4", "0"), column("reportlistap", "invqty"));
        assertEquals(asList("0", "2", "0"), column("reportlistap", "dullqty"));
        // one resource a material: the requisition's 3 on 06-04 are left out
        assertEquals(asList("15", "4", "6"), column("reportlistap", "sumqty"));
        // The requisition's day, 06-04, therefore stays 0 for every material.
        assertEquals(asList("0", "0", "0"), column("reportlistap", "d20240604"));
        // Ten day columns, 06/03 to 06/12, follow the total column.
        assertTrue(captions().endsWith("合计,2024/06/03,2024/06/04,2024/06/05,2024/06/06,2024/06/07,2024/06/08,2024/06/09,"
                + "2024/06/10,2024/06/11,2024/06/12"));
    }

    @Test
    void releaseKeepsTheFirstReleaserAndTheQueryFiltersOnIt() {
        // User 51 (Zhang) releases rows 1 and 2. User 52 (Li) unreleases row 1 and then releases
        // it again, so row 1's releaser is Li while its first releaser stays Zhang.
        run("open mrp_stockforecast_rpt", "do cal", "select reportlistap 1,2", "do release", "user 52",
                "select reportlistap 1", "do unrelease");
        assertEquals(asList("A", "B", "A"), column("reportlistap", "releasestatus"));
        run("select reportlistap 1", "do release");
        assertEquals(asList("Li", "Zhang", ""), column("reportlistap", "releaser"));
        assertEquals(asList("Zhang", "Zhang", ""), column("reportlistap", "firstreleaser"));
        // Status B together with releaser 52 leaves only M-100.
        run("set head_releasestatus B", "set head_releaser 52", "query");
        assertEquals(asList("M-100"), column("reportlistap", "material"));
        // Release times are set while the test runs, so the filters compare against today's date:
        // equality matches both released rows and greater-than matches none.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        run("set head_releaser", "set head_releasestatus", "headfilter releasetime = " + today, "query");
        assertEquals(asList("M-100", "M-200"), column("reportlistap", "material"));
        run("headfilter", "headfilter releasetime > " + today, "query");
        assertTrue(column("reportlistap", "material").isEmpty());
        // An end date of today on the head range keeps both released rows.
        run("headfilter", "set head_releasetime_enddate " + today, "query");
        assertEquals(asList("M-100", "M-200"), column("reportlistap", "material"));
        // Model S-2 further narrows the result to M-200.
        run("set head_model S-2", "query");
        assertEquals(asList("M-200"), column("reportlistap", "material"));
    }

    @Test
    void documentsPlanGeneratesMonthsWithTheStoresOfThePlanAndPublishes() {
        // Query without a plan gives a tip, and importplan before cal asks for the report to be
        // generated first.
        run("open mrp_documentsplan_rpt", "set head_plan", "query");
        assertTrue(shown("tip: 计划运算号不能为空。"));
        run("set head_plan 2", "do importplan");
        assertTrue(shown("tip: 计划运算号“MRP-002”没有生成交单计划报表，请先手工生成报表。"));
        run("do cal");
        assertEquals(asList("9", "0", "0"), column("reportlistap", "goodprodinvqty"));
        assertEquals(asList("4", "0", "0"), column("reportlistap", "defprodinvqty"));
        assertEquals(asList("0", "1", "0"), column("reportlistap", "nonstandardqty"));
        assertEquals(asList("15", "4", "6"), column("reportlistap", "totalqty"));
        // A single month column, 2024/06, follows the total.
        assertTrue(captions().endsWith("总量,2024/06"));
        // Publishing row 2 records Zhang; unpublishing rows 1 and 2 clears it, and row 1 was never
        // published.
        run("select reportlistap 2", "do publish");
        assertEquals(asList("A", "B", "A"), column("reportlistap", "releasestatus"));
        assertEquals(asList("", "Zhang", ""), column("reportlistap", "releaseuser"));
        run("select reportlistap 1,2", "do unpublish");
        assertEquals(asList("A", "A", "A"), column("reportlistap", "releasestatus"));
        assertEquals(asList("", "", ""), column("reportlistap", "releaseuser"));
    }

    @Test
    void documentsImportNeedsTheLatestRunAndUpdatesAndAddsRows() {
        // importplan on MRP-001 is refused because plan PP-01 has a newer run.
        run("open mrp_documentsplan_rpt", "set head_plan 1", "do cal", "do importplan");
        assertTrue(shown("tip: 计划运算号“MRP-001”在计划方案“PP-01”下不是最新的计划运算号。"));
        // btn_ok without a file gives a tip. The upload then updates M-100 and adds M-310.
        run("set head_plan 2", "do cal", "do importplan", "click btn_ok");
        assertTrue(shown("tip: 请先上传文件"));
        run("upload attachmentpanelap documentsplan.xlsx", "click btn_ok", "wait");
        assertTrue(shown("success: 导入成功。"));
        assertEquals(asList("M-100", "M-200", "M-300", "M-310"), column("reportlistap", "material"));
        assertEquals(asList("20", "4", "6", "5"), column("reportlistap", "d20240601"));
        assertEquals(asList("confirmed", "", "", ""), column("reportlistap", "remark"));
    }
}
