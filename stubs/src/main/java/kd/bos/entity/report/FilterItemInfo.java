/* Stand-in for the host platform: one condition set on a report column's header. */
package kd.bos.entity.report;

public class FilterItemInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String propName;
    private final String compareType;
    private final Object value;

    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    /** The comparison, such as =, >=, like, is null. */
    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
