/* Stand-in for the host platform: a field of the common filter bar; its default value is its one default value. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;

public class CommonFilterColumn extends FilterColumn {

    private String type;
    private boolean multi;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** One default value; none when it is null or blank. */
    public void setDefaultValue(String defaultValue) {
        setDefaultValues(defaultValue == null || defaultValue.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Collections.singletonList(defaultValue)));
    }
}
