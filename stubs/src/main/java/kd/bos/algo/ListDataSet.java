/* Stand-in for the host platform: materialised, immutable DataSet backed by a list of value arrays. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<Object[]>(rows);
    }

    @Override
    public boolean hasNext() { return cursor < rows.size(); }

    @Override
    public boolean isEmpty() { return rows.isEmpty(); }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        final Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() { return it.hasNext(); }

            @Override
            public Row next() { return new Row(meta, it.next()); }
        };
    }

    /** Keeps the rows where expr is true; PreRowValue there reads the previous input row. */
    @Override
    public DataSet where(String expr) {
        Expr.Prev prev = new Expr.Prev(meta);
        Expr e = Expr.parse(expr, meta, prev, -1);
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(r))) out.add(r);
            prev.next(r, r);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet filter(String expr) { return where(expr); }

    @Override
    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] r : rows) if (f.test(new Row(meta, r))) out.add(r);
        return new ListDataSet(meta, out);
    }

    /** One row per input row, in the function's meta; short results are padded with nulls. */
    @Override
    public DataSet map(MapFunction f) {
        RowMeta out = f.getResultRowMeta();
        List<Object[]> mapped = new ArrayList<Object[]>(rows.size());
        for (Object[] r : rows) {
            Object[] v = f.map(new Row(meta, r));
            mapped.add(v.length < out.getFieldCount() ? Arrays.copyOf(v, out.getFieldCount()) : v);
        }
        return new ListDataSet(out, mapped);
    }

    @Override
    public DataSet select(String items) { return select(Expr.splitTop(items).toArray(new String[0])); }

    /** One select item ("expr [as] alias") per element; pass-through fields keep their type. */
    @Override
    public DataSet select(String[] items) {
        Field[] old = meta.getFields();
        Field[] fields = new Field[items.length];
        String[] exprs = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] item = Expr.selectItem(items[i]);
            int k = meta.getFieldIndex(item[0], false);
            exprs[i] = item[0];
            fields[i] = new Field(item[1], k < 0 ? null : old[k].getDataType());
        }
        return compute(fields, exprs, false);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        int n = meta.getFieldCount();
        Field[] fields = Arrays.copyOf(meta.getFields(), n + exprs.length);
        for (int i = 0; i < exprs.length; i++) fields[n + i] = new Field(aliases[i]);
        return compute(fields, exprs, true);
    }

    @Override
    public DataSet addNullField(String... fields) {
        String[] nulls = new String[fields.length];
        Arrays.fill(nulls, "null");
        return addFields(nulls, fields);
    }

    /* Evaluates the texts per row, in the current order; keepOld prepends the current values.
       PreRowValue reads the previous row of the result. */
    private DataSet compute(Field[] fields, String[] texts, boolean keepOld) {
        int base = keepOld ? meta.getFieldCount() : 0;
        RowMeta outMeta = new RowMeta(fields);
        Expr.Prev prev = new Expr.Prev(outMeta);
        Expr[] exprs = new Expr[texts.length];
        for (int i = 0; i < texts.length; i++) exprs[i] = Expr.parse(texts[i], meta, prev, base + i);
        List<Object[]> out = new ArrayList<Object[]>(rows.size());
        for (Object[] r : rows) {
            Object[] v = keepOld ? Arrays.copyOf(r, base + exprs.length) : new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) v[base + i] = exprs[i].eval(r);
            prev.next(r, v);
            out.add(v);
        }
        return new ListDataSet(outMeta, out);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        int[] idx = Expr.indexes(meta, fields);
        Expr.Prev prev = new Expr.Prev(meta);
        Expr[] parsed = new Expr[exprs.length];
        for (int i = 0; i < exprs.length; i++) parsed[i] = Expr.parse(exprs[i], meta, prev, idx[i]);
        List<Object[]> out = new ArrayList<Object[]>(rows.size());
        for (Object[] r : rows) {
            Object[] v = r.clone();
            for (int i = 0; i < idx.length; i++) v[idx[i]] = parsed[i].eval(r);
            prev.next(r, v);
            out.add(v);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<Integer>();
        for (int i : Expr.indexes(meta, fields)) drop.add(i);
        List<Field> kept = new ArrayList<Field>();
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                kept.add(meta.getFields()[i]);
                idx.add(i);
            }
        }
        List<Object[]> out = new ArrayList<Object[]>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[idx.size()];
            for (int i = 0; i < v.length; i++) v[i] = r[idx.get(i)];
            out.add(v);
        }
        return new ListDataSet(new RowMeta(kept.toArray(new Field[0])), out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<Object[]>(rows);
        for (Row r : other) out.add(r.values());
        return new ListDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) { return new GroupbyDataSet(this, keys); }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction f) {
        List<Object[]> out = new ArrayList<Object[]>();
        Iterator<Object[]> it = f.reduce(iterator());
        while (it.hasNext()) out.add(it.next());
        return new ListDataSet(f.getResultRowMeta(), out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        final List<int[]> keys = new ArrayList<int[]>(); // {field index, 1 if desc}
        for (String f : fields) {
            for (String part : Expr.splitTop(f)) {
                String[] w = part.trim().split("\\s+");
                boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
                if (w.length > 2 || (w.length == 2 && !desc && !w[1].equalsIgnoreCase("asc"))) {
                    throw new IllegalArgumentException("Invalid order item: " + part);
                }
                keys.add(new int[]{meta.getFieldIndex(w[0]), desc ? 1 : 0});
            }
        }
        List<Object[]> out = new ArrayList<Object[]>(rows);
        out.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                for (int[] k : keys) {
                    Object x = a[k[0]];
                    Object y = b[k[0]];
                    // nulls are smallest, so they come first asc and last desc
                    int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : Expr.compare(x, y));
                    if (c != 0) return k[1] == 1 ? -c : c;
                }
                return 0;
            }
        });
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet copy() { return new ListDataSet(meta, rows); }

    @Override
    public CachedDataSet cache(CacheHint hint) { return Algo.cache(meta, rows); }

    @Override
    public RowMeta getRowMeta() { return meta; }

    @Override
    public JoinDataSet leftJoin(DataSet right) { return new JoinDataSet(this, right, true); }

    @Override
    public JoinDataSet join(DataSet right) { return new JoinDataSet(this, right, false); }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) { return type == JoinType.LEFT ? leftJoin(right) : join(right); }

    /**
     * Does nothing in this stub, unlike the platform, where closing a DataSet releases the
     * resources held behind it.
     */
    @Override
    public void close() {
    }
}
