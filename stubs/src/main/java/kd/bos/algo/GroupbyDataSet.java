/* Stand-in for the host platform: group-by builder with max/sum aggregates and per-group reduce. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<String[]>(); // {kind, field, alias}

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys.clone();
    }

    public GroupbyDataSet max(String field) { return max(field, field); }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new String[]{"max", field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) { return sum(field, field); }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[]{"sum", field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] ki = Expr.indexes(meta, keys);
        Field[] fields = new Field[keys.length + aggs.size()];
        int[] ai = new int[aggs.size()];
        for (int i = 0; i < keys.length; i++) fields[i] = new Field(keys[i]);
        for (int j = 0; j < ai.length; j++) {
            ai[j] = meta.getFieldIndex(aggs.get(j)[1]);
            fields[keys.length + j] = new Field(aggs.get(j)[2]);
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (List<Object[]> rows : groups(ki).values()) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < ki.length; i++) v[i] = rows.get(0)[ki[i]];
            for (int j = 0; j < ai.length; j++) {
                v[keys.length + j] = aggregate(aggs.get(j)[0].equals("max"), rows, ai[j]);
            }
            out.add(v);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    public DataSet reduceGroup(ReduceGroupFunction f) {
        RowMeta meta = source.getRowMeta();
        List<Object[]> out = new ArrayList<Object[]>();
        for (List<Object[]> rows : groups(Expr.indexes(meta, keys)).values()) {
            List<Row> group = new ArrayList<Row>(rows.size());
            for (Object[] v : rows) group.add(new Row(meta, v));
            Iterator<Object[]> it = f.reduce(group.iterator());
            while (it.hasNext()) out.add(it.next());
        }
        return new ListDataSet(f.getResultRowMeta(), out);
    }

    /* Rows by normalised key, in first-appearance order. */
    private Map<List<Object>, List<Object[]>> groups(int[] ki) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<List<Object>, List<Object[]>>();
        for (Row r : source) {
            Object[] v = r.values();
            List<Object> key = new ArrayList<Object>(ki.length);
            for (int i : ki) key.add(Expr.key(v[i]));
            List<Object[]> list = groups.get(key);
            if (list == null) {
                list = new ArrayList<Object[]>();
                groups.put(key, list);
            }
            list.add(v);
        }
        return groups;
    }

    private static Object aggregate(boolean max, List<Object[]> rows, int idx) {
        Object best = null;
        BigDecimal sum = null;
        boolean ints = true;
        for (Object[] r : rows) {
            Object v = r[idx];
            if (v == null) continue;
            if (max) {
                if (best == null || Expr.compare(v, best) > 0) best = v;
            } else {
                ints &= Expr.isInt(v);
                sum = sum == null ? Expr.toDec(v) : sum.add(Expr.toDec(v));
            }
        }
        if (max || sum == null) return best;
        return ints ? (Object) Long.valueOf(sum.longValue()) : sum;
    }
}
