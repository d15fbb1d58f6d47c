/* Stand-in for the host platform: one read-only row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row extends kd.bos.algo.dataset.AbstractRow {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() { return meta; }

    public Object get(String field) { return values[meta.getFieldIndex(field)]; }

    public BigDecimal getBigDecimal(int index) { return getBigDecimal(meta.getFields()[index].getName()); }

    public Object get(int index) { return values[index]; }

    public Long getLong(int index) { return getLong(meta.getFields()[index].getName()); }

    public String getString(int index) { return getString(meta.getFields()[index].getName()); }

    public String getString(String field) {
        Object v = get(field);
        if (v == null) return null;
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
        return Long.valueOf(((String) v).trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Expr.toDec(v);
    }

    public Double getDouble(String field) {
        Object v = get(field);
        return v == null ? null : Expr.toDec(v).doubleValue();
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : Integer.valueOf(Expr.toDec(v).intValue());
    }

    public Date getDate(String field) { return (Date) get(field); }

    /** Copy of the raw values, for host code. */
    public Object[] values() { return values.clone(); }
}
