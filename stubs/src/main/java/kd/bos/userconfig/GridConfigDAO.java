/* Stand-in for the host platform: the columns that users set up for a form's list, kept in memory. */
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {

    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new ConcurrentHashMap<>();

    /** The user's columns of the list, empty when none are set up. */
    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        return new ArrayList<>(CONFIGS.getOrDefault(formId + "/" + gridKey, new ArrayList<>()));
    }

    /** The user sets up the columns of a list; no rows removes the setting (host use). */
    public void saveGridConfig(String formId, String gridKey, List<GridConfigurationRow> rows) {
        if (rows.isEmpty()) {
            CONFIGS.remove(formId + "/" + gridKey);
        } else {
            CONFIGS.put(formId + "/" + gridKey, new ArrayList<>(rows));
        }
    }
}
