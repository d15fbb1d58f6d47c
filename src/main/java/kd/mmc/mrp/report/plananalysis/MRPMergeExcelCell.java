/*
 * Holds the text of an exported header cell and whether it already belongs to a merged area; the
 * text is fixed at construction and the flag starts false.
 */
package kd.mmc.mrp.report.plananalysis;

/**
 * 导出表头单元格：单元格的值及是否已并入某个合并区域
 */
public class MRPMergeExcelCell {

    private final String value;
    private boolean merged;

    public MRPMergeExcelCell(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }
}
