/*
 * Holds one parent row of the parent summary: period quantities keyed like
 * RequireTypeSummaryEntity through its shared initPeriods, followed by total_1, plus display
 * fields for the parent. The constructor keeps the parent number, name and auxiliary property; the
 * material, configuration and parent ids it takes are not stored. Users and configuration code
 * numbers start null and are filled through setters.
 */
package kd.mmc.mrp.common.entity.gross;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 父项需求类型汇总：一个物料维度对一个父项在各期间的数量，期间键同需求类型汇总，合计键为 total_1；
 * 另带父项辅助属性、父项编码、名称、需求人、供应人及配置号编码
 */
public class RequireTypeSummaryEntity2 {

    /**
     * Fixed at construction, unlike the text fields, which setters can replace.
     */
    private final Long pauxproperty;
    private String parentMaterialNumber;
    private String parentMaterialName;
    private String demuser;
    private String supuser;
    private String configuredcodeNumber;
    private String pconfiguredcodeNumber;
    /**
     * Insertion order yields periods oldest first with total_1 last, until callers add other keys.
     */
    private final Map<String, BigDecimal> qtyMap = new LinkedHashMap<>();

    public RequireTypeSummaryEntity2(boolean isWeek, int periodCount, Date periodStart, Long materialId,
            Long configuredcode, Long parentMaterialId, Long pconfiguredcode, String parentMaterialNumber,
            String parentMaterialName, Long pauxproperty) {
        this.parentMaterialNumber = parentMaterialNumber;
        this.parentMaterialName = parentMaterialName;
        this.pauxproperty = pauxproperty;
        // Must run before total_1 is put, or the total would come first when iterating.
        RequireTypeSummaryEntity.initPeriods(qtyMap, isWeek, periodCount, periodStart);
        qtyMap.put("total_1", BigDecimal.ZERO);
    }

    public Long getPauxproperty() {
        return pauxproperty;
    }

    public String getParentMaterialNumber() {
        return parentMaterialNumber;
    }

    public void setParentMaterialNumber(String parentMaterialNumber) {
        this.parentMaterialNumber = parentMaterialNumber;
    }

    public String getParentMaterialName() {
        return parentMaterialName;
    }

    public void setParentMaterialName(String parentMaterialName) {
        this.parentMaterialName = parentMaterialName;
    }

    public String getDemuser() {
        return demuser;
    }

    public void setDemuser(String demuser) {
        this.demuser = demuser;
    }

    public String getSupuser() {
        return supuser;
    }

    public void setSupuser(String supuser) {
        this.supuser = supuser;
    }

    public String getConfiguredcodeNumber() {
        return configuredcodeNumber;
    }

    public void setConfiguredcodeNumber(String configuredcodeNumber) {
        this.configuredcodeNumber = configuredcodeNumber;
    }

    public String getPconfiguredcodeNumber() {
        return pconfiguredcodeNumber;
    }

    public void setPconfiguredcodeNumber(String pconfiguredcodeNumber) {
        this.pconfiguredcodeNumber = pconfiguredcodeNumber;
    }

    public Map<String, BigDecimal> getQtyMap() {
        return qtyMap;
    }
}
