/*
 * Drives the import dialogs of the production forecast, stock forecast and documents plan reports.
 * Each test generates or queries a report, opens its import form, uploads a workbook and confirms,
 * then reads the refreshed list or the downloaded error workbook. Workbooks come either from
 * example files or from xlsx, which builds them in a temporary folder from a pipe-separated header
 * and rows. Error texts number rows as in the sheet, so the first data row of a built workbook is
 * reported as row 4.
 */
package kd.mmc.mrp.report.rpt.impt;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The imports of the forecast reports driven as the runner drives them, on the data of examples/forecast.json.
 */
class ForecastImportTest extends ReportScriptTest {

    /**
     * Headings of the stock forecast template: 25 fixed and total fields, then one column per day
     * from 06/03 to 06/12. A file with other headings is rejected as not the template.
     */
    private static final String STOCK_HEADER = "计划运算号|物料编码|物料名称|规格型号|物料分组|服务用料|供应组织编码|供应组织|制造策略|计划员编码|"
            + "计划员|发布状态|发布人|发布时间|首次发布人|首次发布时间|修改人|修改时间|备注|周下达量|库存可用量|月下达量|现存量|呆滞数量|合计|"
            + "2024/06/03|2024/06/04|2024/06/05|2024/06/06|2024/06/07|2024/06/08|2024/06/09|2024/06/10|2024/06/11|2024/06/12";

    @TempDir
    Path dir;

    @BeforeEach
    void load() {
        start("forecast.json");
        run("user 51");
    }

    @Test
    void productionImportUpdatesAndAddsRowsAndTheReportRefreshes() {
        // Importing before cal is refused because MRP-002 has no forecast data yet.
        run("open mrp_prodforecast_rpt", "query", "do import", "upload attachmentpanelap prodforecast.xlsx", "click btnok",
                "wait");
        assertTrue(shown("error notification: MRP-002：未生成预测数据，不允许导入。"));
        // After cal, the same file adds one row and updates one.
        run("close", "do cal", "do import", "upload attachmentpanelap prodforecast.xlsx", "click btnok", "wait");
        assertTrue(shown("message: 导入成功：新增1条数据。更新1条数据。"));
        run("close");
        assertEquals(asList("M-100", "M-200", "M-300", "M-310"), column("reportlistap", "offeringno"));
        assertEquals(asList("8", "4", "0", "2"), column("reportlistap", "d20240603"));
        // The added M-310 takes the remark "new" from the file.
        assertEquals(asList("confirmed", "", "", "new"), column("reportlistap", "remark"));
        // the new row's details take keys of their own, none of the new entry's
        assertEquals(0L, ((Number) kd.bos.db.DB.rows("select count(*) from t_mrp_production_datasub where fdetailid in "
                + "(select fentryid from t_mrp_production_datafix)", new java.util.ArrayList<>()).get(0)[0]).longValue());
    }

    @Test
    void stockImportAddsARowWithItsPlanAndStoreFigures() {
        run("open mrp_stockforecast_rpt", "do cal", "do import", "upload attachmentpanelap stockforecast.xlsx",
                "click btnok", "wait", "close");
        assertEquals(asList("M-100", "M-200", "M-300", "M-310"), column("reportlistap", "material"));
        // The day column shows 1 for the added M-310.
        assertEquals(asList("0", "6", "0", "1"), column("reportlistap", "d20240605"));
        // the new row: its strategy from the material plan, its month order, no stock in the plan's store, unreleased
        assertEquals("MTS", column("reportlistap", "demandmodel").get(3));
        assertEquals("12", column("reportlistap", "monthqty").get(3));
        assertEquals("0", column("reportlistap", "threeqty").get(3));
        assertEquals("A", column("reportlistap", "releasestatus").get(3));
    }

    @Test
    void stockImportReadsTheStockOfAnOrderMaterialWithoutFamilyItems() throws Exception {
        // Adds material M-320 with a material plan in org 41 and 3 in stock in warehouse 301.
        java.nio.file.Files.write(dir.resolve("more.json"), ("{\"bd_material\": [{\"id\": 15, \"number\": \"M-320\"}],"
                + "\"mpdm_materialplan\": [{\"masterid\": 15, \"createorg\": 41, \"manufacturegroup\": 75}],"
                + "\"im_inv_realbalance\": [{\"org\": 41, \"warehouse\": 301, \"material\": 15, \"baseqty\": 3}]}")
                .getBytes("UTF-8"));
        // The row fills only field 2, the material, and field 7, the supply org code. The added
        // row 4 comes out as MTO with the 3 in stock.
        run("load " + dir.resolve("more.json"), "open mrp_stockforecast_rpt", "do cal", "do import",
                "upload attachmentpanelap " + xlsx(dir, STOCK_HEADER, "|M-320|||||ORG-1"), "click btnok", "wait", "close");
        assertEquals(asList("MTO", "3"), asList(column("reportlistap", "demandmodel").get(3),
                column("reportlistap", "threeqty").get(3)));
    }

    @Test
    void stockImportRowErrorsGoToTheErrorWorkbook() throws Exception {
        run("open mrp_stockforecast_rpt", "do cal", "do import");
        // A file with only two headings is rejected before any row is read.
        run("upload attachmentpanelap " + xlsx(dir, "计划运算号|物料编码"), "click btnok", "wait");
        assertTrue(shown("error notification: 导入文件错误，请按导出模板导入。"));
        // Row 4 lacks its supply org and names the unknown M-999. In row 5, 19 more separators
        // after field 7 put x into field 26, the 2024/06/03 column. Row 6 repeats row 5's material
        // and org.
        run("open mrp_stockforecast_rpt", "query", "do import", "upload attachmentpanelap " + xlsx(dir, STOCK_HEADER,
                "|M-999", "|M-100|||||ORG-1" + "|".repeat(19) + "x", "|M-100|||||ORG-1"),
                "click btnok", "wait", "click btndetail");
        assertTrue(shown("error notification: 导入失败，点击查看详情查询错误日志。"));
        // Each error row holds all messages of one sheet row, and the workbook ends with an empty
        // row.
        assertEquals(asList(asList("错误原因"), asList("第4行异常信息：“供应组织编码”不能为空。\n物料编码“M-999”不存在或为不可用、非已审核状态。"),
                asList("第5行异常信息：“2024/06/03”不是数值。"), asList("第6行异常信息：与文件内数据重复行号为[5]"), asList()),
                lastDownload());
    }

    @Test
    void documentsImportReadsTheRowsAfterABlankFirstLine() throws Exception {
        // The blank first line is skipped, so M-100 gets 7 while M-200 and M-300 keep 4 and 6.
        run("open mrp_documentsplan_rpt", "do cal", "do importplan", "upload attachmentpanelap "
                + xlsx(dir, "物料编码|供应组织|备注|2024/06", "", "M-100|ORG-1||7"), "click btn_ok", "wait");
        assertEquals(asList("7", "4", "6"), column("reportlistap", "d20240601"));
    }

    @Test
    void documentsImportErrorsAreShownOrGoToTheErrorWorkbook() throws Exception {
        // x in the month column stops the import with a notification naming row 4.
        run("open mrp_documentsplan_rpt", "do cal", "do importplan", "upload attachmentpanelap "
                + xlsx(dir, "物料编码|供应组织|备注|2024/06", "M-100|ORG-1||x"), "click btn_ok", "wait");
        assertTrue(shown("error notification: 第4行，物料编码“M-100”，时间列“2024/06”值类型不为数值。"));
        // The unknown M-999 and the repeated M-100/ORG-1 pair go to the error workbook; the
        // duplicate message carries no row number.
        run("close", "do importplan", "upload attachmentpanelap " + xlsx(dir, "物料编码|供应组织|备注|2024/06",
                "M-999|ORG-1||1", "M-100|ORG-1||1", "M-100|ORG-1||2"), "click btn_ok", "wait", "click btn_view");
        assertTrue(shown("tip: 导入失败，点击查看详情查询错误日志"));
        assertEquals(asList(asList("错误原因"), asList("第4行，物料编码“M-999”不存在或为不可用、非已审核状态。"),
                asList("存在重复的物料编码“M-100”和供应组织编码“ORG-1”。"), asList()), lastDownload());
        // A month column that the report lacks, 2024/07, is rejected outright.
        run("close", "do importplan", "upload attachmentpanelap " + xlsx(dir, "物料编码|供应组织|备注|2024/06|2024/07",
                "M-100|ORG-1||1|1"), "click btn_ok", "wait");
        assertTrue(shown("error notification: 第[2024/07]列不存在。"));
    }
}
