/*
 * Per-material total plus a per-person breakdown; sumQty starts at zero, and the map has no
 * setter, so callers change it in place through getMap.
 */
package kd.mmc.mrp.common.entity.gross;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 物料维度的汇总：合计数量及按人员（内码，无人员为空串）拆分的数量
 */
public class MaterialGroupEntity {

    private BigDecimal sumQty = BigDecimal.ZERO;
    private final Map<String, BigDecimal> map = new HashMap<>();

    public BigDecimal getSumQty() {
        return sumQty;
    }

    public void setSumQty(BigDecimal sumQty) {
        this.sumQty = sumQty;
    }

    public Map<String, BigDecimal> getMap() {
        return map;
    }
}
