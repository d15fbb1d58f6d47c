/*
 * Tests the MRP summary list, calculation detail, pegging info, sluggish supply and gross demand
 * source reports against examples/plananalysis.json, logged in as user 51. The summary list tests
 * cover the required key columns, the pickers and the material group range, the sums per key, the
 * filters and the export layout. The other tests check defaults, filters, error messages and
 * exports.
 */
package kd.mmc.mrp.report.plananalysis;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.report.ReportList;
import kd.mmc.mrp.report.ReportScriptTest;

/**
 * The plan analysis reports driven as the runner drives them, on the data of examples/plananalysis.json.
 */
class PlanAnalysisReportTest extends ReportScriptTest {

    @BeforeEach
    void load() {
        start("plananalysis.json");
        run("user 51");
    }

    /**
     * Shorthand for the main list reportlistap, which every report here uses.
     */
    private List<String> column(String field) {
        return column("reportlistap", field);
    }

    @Test
    void summaryListChecksKeyColumnsRunAndMaterialAttributes() {
        // Choosing fewer than the four required key columns shows a tip and puts back material,
        // material attribute, org and plan scope.
        run("open mrp_summarylist_rpt", "set showkeycols material,org");
        assertTrue(shown("tip: 请至少选择物料、业务组织、物料属性、计划范围四个汇总维度。"));
        assertEquals("material,materialattr,org,planscope", host.current().getModel().getValue("showkeycols"));
        // Clearing the key columns restores the same four, and querying without a run asks for the
        // plan run number.
        run("set showkeycols", "query");
        assertEquals("material,materialattr,org,planscope", host.current().getModel().getValue("showkeycols"));
        assertTrue(shown("tip: 请填写计划运算号。"));
        // With a run set, the query still needs one material attribute ticked, and no list output
        // appears.
        run("set calclogno 1", "query");
        assertTrue(shown("tip: 请至少勾选一个物料属性。"));
        assertFalse(host.getScreen().stream().anyMatch(s -> s.startsWith("reportlistap:")));
    }

    @Test
    void summaryListLimitsItsPickersAndKeepsTheGroupRangeInStep() {
        // Each picker lists only what the data allows; the material group picker shows a tip and
        // is cancelled until a classification standard is chosen.
        run("open mrp_summarylist_rpt", "f7 calclogno", "f7 filter_org", "f7 filter_operator", "f7 materialgroupbegins");
        assertTrue(shown("  list: MRP-001, MRP-004"));
        assertTrue(shown("  list: ORG-A, ORG-B"));
        assertTrue(shown("  list: U-ZHANG, U-LI"));
        assertTrue(shown("tip: 请先选择物料分类标准。"));
        assertTrue(shown("f7 materialgroupbegins cancelled"));
        run("set materialstandar 121", "f7 materialgroupbegins");
        // Once standard 121 is chosen, the group picker filters on it.
        assertTrue(shown("  filter: standard.id = 121"));
        // With two start groups the end group is disabled; with one it is enabled and filled, here
        // with G-01.
        run("set materialgroupbegins 131,132");
        assertTrue(shown("disabled materialgroupend"));
        run("set materialgroupbegins 131");
        assertTrue(shown("enabled materialgroupend"));
        assertEquals("G-01", Host.text(host.current().getModel().getValue("materialgroupend")));
        // Clearing the standard clears both ends of the group range.
        run("set materialstandar");
        assertEquals("", Host.text(host.current().getModel().getValue("materialgroupbegins")));
        assertEquals(null, host.current().getModel().getValue("materialgroupend"));
    }

    @Test
    void summaryListSumsSupplyDemandAndNewOrdersPerKey() {
        run("open mrp_summarylist_rpt", "set calclogno 1", "set fabricatedpart true", "set purchasedpart true", "query");
        assertEquals(asList("M-100", "M-200"), column("material"));
        // stock 6 and purchase 5 supply, sales -10 and -4 demand, a new plan order of 4 (the demand it covers)
        assertEquals(asList("6", "0"), column("u005bu5373u65f6u5e93u5b58u005d"));
        assertEquals(asList("5", "3"), column("u005bu91c7u8d2du8ba2u5355u005d"));
        // Supply total for M-100 is 6 + 5 = 11.
        assertEquals(asList("11", "3"), column("sumsupply"));
        assertEquals(asList("-14", "-3"), column("u0028u9500u552eu8ba2u5355u0029"));
        assertEquals(asList("4", "0"), column("sumgen"));
        // The asserted figures fit supply plus demand plus new orders: 11 - 14 + 4 = 1 for M-100
        // and 3 - 3 + 0 = 0 for M-200.
        assertEquals(asList("1", "0"), column("useqty"));
        ReportList list = host.current().getControl("reportlistap");
        // the inventory-level demand shows no type, the zero supply with an exception is left out
        assertFalse(list.getColumnKeys().stream().anyMatch(k -> k.contains("u5e93u5b58u6c34u4f4d")
                || k.contains("u91c7u8d2du7533u8bf7")));
        // The BOM version column appears only once bomversion is among the key columns, and
        // ticking externalprocessinpart adds M-300.
        assertFalse(list.getColumnKeys().contains("bomversion"));
        run("set showkeycols material,materialattr,org,planscope,bomversion", "set externalprocessinpart true", "query");
        assertEquals(asList("M-100", "M-200", "M-300"), column("material"));
        assertTrue(list.getColumnKeys().contains("bomversion"));
    }

    @Test
    void summaryListFiltersByOrgOperatorAndMaterialRange() {
        // Org 42 keeps M-200, and operator 51 keeps M-100.
        run("open mrp_summarylist_rpt", "set calclogno 1", "set fabricatedpart true", "set purchasedpart true",
                "set filter_org 42", "query");
        assertEquals(asList("M-200"), column("material"));
        run("set filter_org", "set filter_operator 51", "query");
        assertEquals(asList("M-100"), column("material"));
        // A start material with no end keeps only that material; two start materials with no end
        // keep both.
        run("set filter_operator", "set materialbegins 12", "query");
        assertEquals(asList("M-200"), column("material"));
        run("set materialbegins 11,12", "set materialend", "query");
        assertEquals(asList("M-100", "M-200"), column("material"));
        // The group range 132 to 133 under standard 121, with external process parts included,
        // gives M-200 and M-300.
        run("set materialbegins", "set materialstandar 121", "set materialgroupbegins 132", "set materialgroupend 133",
                "set externalprocessinpart true", "query");
        assertEquals(asList("M-200", "M-300"), column("material"));
    }

    @Test
    void summaryListExportsTitleConditionMergedHeaderRowsAndTotals() throws Exception {
        run("open mrp_summarylist_rpt", "set calclogno 1", "set fabricatedpart true", "set purchasedpart true",
                "set calshowtotal true", "query", "do exportexcel");
        // The screen shows exportexcel as cancelled, yet a workbook is still downloaded.
        assertTrue(shown("cancelled exportexcel"));
        List<List<String>> sheet = lastDownload();
        // Row 0 holds the title, row 1 the query conditions, rows 2 and 3 a two-level header, row
        // 4 the first data row and row 6 the total row.
        assertEquals("MRP汇总清单", sheet.get(0).get(0));
        assertTrue(sheet.get(1).get(0).startsWith("calclogno=MRP-001"));
        assertEquals(asList("序号", "已处理", "物料", "计量单位", "物料属性", "计划员", "业务组织", "计划范围", "供给", "供给",
                "供给", "需求", "需求", "本次新建", "本次新建", "可用量"), sheet.get(2));
        assertEquals(asList("即时库存", "采购订单", "合计", "销售订单", "合计", "新建计划订单", "合计"), sheet.get(3).subList(8, 15));
        assertEquals(asList("1", "false", "M-100", "PCS", "自制件", "U-ZHANG", "ORG-A", "PS-1"), sheet.get(4).subList(0, 8));
        // Totals are written with ten decimals, and supply adds up to 6 + 8 = 14.
        assertEquals(asList("合计", "6.0000000000", "8.0000000000", "14.0000000000", "-17.0000000000"),
                asList(sheet.get(6).get(0), sheet.get(6).get(8), sheet.get(6).get(9), sheet.get(6).get(10), sheet.get(6).get(11)));
        // The appended list holds the merged ranges: title and conditions across A to P, group
        // headers such as I3:K3 across, and single headers such as C3:C4 down.
        assertTrue(sheet.get(7).containsAll(asList("A1:P1", "A2:P2", "I3:K3", "L3:M3", "N3:O3", "C3:C4")));
        run("set calshowtotal false", "do exportexcel");
        // Without the total option the download is named after the form and list keys.
        assertTrue(host.getScreen().get(host.getScreen().size() - 1).endsWith("mrp_summarylist_rpt_reportlistap.xlsx"));
    }

    @Test
    void summaryListExportLeavesOutTheColumnsTheUserHides() throws Exception {
        // The operator column is hidden, so the export drops it and org moves up to the sixth
        // column.
        run("open mrp_summarylist_rpt", "set calclogno 1", "set fabricatedpart true", "set calshowtotal true", "query",
                "columns reportlistap -operator", "do exportexcel");
        List<List<String>> sheet = lastDownload();
        assertEquals(asList("序号", "已处理", "物料", "计量单位", "物料属性", "业务组织"), sheet.get(2).subList(0, 6));
        assertEquals(asList("1", "false", "M-100", "PCS", "自制件", "ORG-A"), sheet.get(4).subList(0, 6));
        // Hiding every column is expected to end in an error line, so host.exec is used instead of
        // run.
        host.exec("columns reportlistap -fseq -ishandle -material -unit -materialattr -operator -org -planscope -supply "
                + "-require -thisgen -useqty");
        host.exec("do exportexcel");
        List<String> screen = host.getScreen();
        assertEquals(asList("loading hidden", "error: kd.bos.exception.KDException: 报表表头为空。"),
                screen.subList(screen.size() - 2, screen.size()));
        // Shows all columns again.
        host.exec("columns reportlistap");
    }

    @Test
    void summaryMaterialOpensTheCalculationDetailWhichQueriesAsWritten() {
        run("open mrp_summarylist_rpt", "set calclogno 1", "set fabricatedpart true", "query");
        // The material link opens the detail report with the run, material number and attribute;
        // its query error is expected, so host.exec is used.
        host.exec("link reportlistap material 1");
        assertTrue(shown("open mrp_detailedlist_rpt (MainNewTabPage)"));
        assertTrue(shown("  values: calclogno=MRP-001 materialnumber=M-100 materialattr=10030"));
        // the detail query's compare operator for the material attributes is a blank literal
        assertTrue(shown("error: reportlistap: java.lang.IllegalArgumentException: unknown compare operator '' of "
                + "entryentity.materialattr"));
    }

    @Test
    void pegInfoDefaultsToNewestRunAndQueriesItsPeggingRows() throws Exception {
        // The pegging report defaults to the newest run MRP-001, and its picker lists MRP-001 and
        // MRP-004.
        run("open mrp_peginfo_rpt", "f7 number");
        assertTrue(shown("  values: number=MRP-001"));
        assertTrue(shown("  list: MRP-001, MRP-004"));
        run("query");
        assertEquals(asList("SO-1", "SO-1", "SO-3"), column("billno"));
        assertEquals(asList("即时库存", "新建计划订单", "采购订单"), column("supplybilltpye"));
        // Requirement bill SO-1 and supply org 42 together leave supply bill PL-1.
        run("set reqbillno SO-1", "set suporg 42", "query");
        assertEquals(asList("PL-1"), column("supplybillno"));
        run("do export1");
        assertTrue(shown("cancelled export1"));
        assertEquals(asList("MRP-001", "ORG-A", "M-100"), lastDownload().get(1).subList(0, 3));
        // Run 4 has no result data and the query fails with a business exception, so host.exec is
        // used.
        host.exec("set number 4");
        host.exec("query");
        assertTrue(shown("error: reportlistap: kd.bos.exception.KDBizException: 当前计划运算号不存在执行结果表数据，请切换计划运算号。"));
    }

    @Test
    void sluggishSupplyTotalsSuggestedCancellationsPerBillLine() {
        // Totals are per supply bill: PO-7's suggestions add up to 2 + 3 = 5, and OO-8's to 4.
        run("open mrp_sluggishsupply_rpt", "set filter_operation 1", "query");
        assertEquals(asList("PO-7", "PO-7", "OO-8"), column("supply_billno"));
        assertEquals(asList("2", "3", "4"), column("adjustqty"));
        assertEquals(asList("5", "5", "4"), column("total_supply"));
        run("set filter_product_line 101", "query");
        assertEquals(asList("M-400", "M-400"), column("material"));
        // The supply details filter keeps two rows, and the totals follow the kept rows, so PO-7
        // drops to 3.
        run("set filter_product_line", "set filter_supply_details 变更", "query");
        assertEquals(asList("3", "4"), column("total_supply"));
        // Supply org 42 and purchasing planner 52 leave only OO-8.
        run("set filter_supply_details", "set filter_supplyorg 42", "set filter_purchasing_planner 52", "query");
        assertEquals(asList("OO-8"), column("supply_billno"));
        // Without an operation filter the query returns nothing.
        run("set filter_operation", "query");
        assertTrue(column("supply_billno").isEmpty());
    }

    @Test
    void grossDemandSourceExportsWhatWasSearched() throws Exception {
        // Exporting before a query gives the no-data tip.
        run("open mrp_gddsource_rpt", "do export");
        assertTrue(shown("tip: 无数据可导出。"));
        // The run is changed after the query, yet the export still holds MRP-001 rows, because it
        // copies what was searched.
        run("set caculatelogs 1", "query", "set caculatelogs 2", "do export");
        List<List<String>> sheet = lastDownload();
        assertEquals(asList("计划运算号", "编码", "辅助属性", "配置号", "父项编码", "父项辅助属性", "父项配置号", "需求类型", "数量",
                "产品型号", "PBOM", "编码分类"), sheet.get(0));
        assertEquals(asList("MRP-001", "M-200", "Colour: red", "CC-1", "M-100", "", "", "销售订单", "3", "Model one",
                "BOM-1", "Parts"), sheet.get(1));
        assertEquals(asList("MRP-001", "M-300", "", "", "M-100", "Colour: red"), sheet.get(2).subList(0, 6));
        // The header, two data rows and the appended merged-range list make four entries.
        assertEquals(4, sheet.size());
        // The columns command reorders and hides columns, here putting quantity first and hiding
        // the run, and the export follows that layout.
        run("set caculatelogs 1", "set requirementtypes 预测", "query",
                "columns reportlistap qty -caculatelog materialcode pauxproperty", "do export");
        sheet = lastDownload();
        assertEquals(asList(asList("数量", "编码", "父项辅助属性"), asList("7.5", "M-300", "Colour: red")), sheet.subList(0, 2));
        host.exec("columns reportlistap -qty -materialcode");
        host.exec("do export");
        // Hiding the remaining shown columns leaves none, so the export is refused with a
        // notification.
        assertTrue(shown("error notification: 报表字段全部隐藏时，无法导出。"));
    }
}
