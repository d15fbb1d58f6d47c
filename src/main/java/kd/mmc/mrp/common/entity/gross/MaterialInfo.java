/*
 * Immutable key of material, configuration code and auxiliary property, used where summaries are
 * grouped by material.
 */
package kd.mmc.mrp.common.entity.gross;

import java.util.Objects;

/**
 * 物料维度：物料、配置号、辅助属性，作汇总的键
 */
public class MaterialInfo {

    private final Long materialId;
    private final Long configuredcode;
    private final Long auxproperty;

    public MaterialInfo(Long materialId, Long configuredcode, Long auxproperty) {
        this.materialId = materialId;
        this.configuredcode = configuredcode;
        this.auxproperty = auxproperty;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public Long getAuxproperty() {
        return auxproperty;
    }

    /**
     * Equal only to another MaterialInfo whose three ids are all equal, with null equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MaterialInfo)) {
            return false;
        }
        MaterialInfo other = (MaterialInfo) o;
        return Objects.equals(materialId, other.materialId) && Objects.equals(configuredcode, other.configuredcode)
                && Objects.equals(auxproperty, other.auxproperty);
    }

    /**
     * Hashes the same three fields, so equal keys fall into the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(materialId, configuredcode, auxproperty);
    }
}
