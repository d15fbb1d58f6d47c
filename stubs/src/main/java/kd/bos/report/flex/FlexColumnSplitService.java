/* Stand-in for the host platform: finds the flex field behind a report column; columns are not split here. */
package kd.bos.report.flex;

import kd.bos.entity.MainEntityType;

public class FlexColumnSplitService {

    private final MainEntityType entityType;

    public FlexColumnSplitService(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getFlexFieldKey(String columnKey) {
        return columnKey;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
