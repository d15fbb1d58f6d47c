/*
 * Stand-in for the host platform's query filter: a condition "property cp value" with nested conditions joined by
 * AND or OR. The ORM turns it into SQL with parameters; toString prints it as an expression that a DataSet reads.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class QFilter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** A condition nested in another, with the operator that joins it. */
    public static class QFilterNest implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter filter;
        private final String op;

        QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition whose value is an expression, such as the always true 1 = 1; here it compares as a value. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        // isExpressValue is dropped here. The platform puts such a value into the SQL as an
        // expression, but this stub binds it as a parameter, so a column name given as the value
        // compares as text.
        this(property, cp, value);
    }

    /** The condition as text that fromSerializedString reads back. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins a condition with AND; a null one adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "AND"));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "OR"));
        }
        return this;
    }

    /** Matches the text anywhere in the property. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The nested conditions; with expandAll those nested in them too. */
    public List<QFilterNest> getNests(boolean expandAll) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (expandAll) {
                list.addAll(nest.filter.getNests(true));
            }
        }
        return list;
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(filter, op.toUpperCase()));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.toLowerCase().contains("null")) {
            sb.append(' ').append(format(value));
        }
        for (QFilterNest nest : nests) {
            String text = nest.filter.toString();
            sb.append(' ').append(nest.op).append(' ')
                    .append(nest.filter.nests.isEmpty() ? text : "(" + text + ")");
        }
        return sb.toString();
    }

    private static String format(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return items.stream().map(QFilter::format).collect(Collectors.joining(",", "(", ")"));
        } else if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
