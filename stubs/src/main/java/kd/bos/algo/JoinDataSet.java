/* Stand-in for the host platform: inner / left join builder between two DataSets. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean outer;
    private final List<String[]> pairs = new ArrayList<String[]>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] mixedFields;

    JoinDataSet(DataSet left, DataSet right, boolean outer) {
        this.left = left;
        this.right = right;
        this.outer = outer;
    }

    public JoinDataSet on(String leftField, String rightField) {
        pairs.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    /** Selects fields of either side by name, a left field winning over a right one of the same name. */
    public JoinDataSet select(String[] fields) {
        this.mixedFields = fields.clone();
        return this;
    }

    public DataSet finish() {
        if (mixedFields != null) {
            List<String> l = new ArrayList<String>();
            List<String> r = new ArrayList<String>();
            for (String f : mixedFields) {
                (Arrays.asList(left.getRowMeta().getFieldNames()).contains(f) ? l : r).add(f);
            }
            leftFields = l.toArray(new String[0]);
            rightFields = r.toArray(new String[0]);
            return finishSelected().select(String.join(",", mixedFields));
        }
        return finishSelected();
    }

    private DataSet finishSelected() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        int[] lk = new int[pairs.size()];
        int[] rk = new int[pairs.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(pairs.get(i)[0]);
            rk[i] = rm.getFieldIndex(pairs.get(i)[1]);
        }
        int[] ls = Expr.indexes(lm, lf);
        int[] rs = Expr.indexes(rm, rf);

        Map<List<Object>, List<Object[]>> index = new HashMap<List<Object>, List<Object[]>>();
        for (Row r : right) {
            Object[] v = r.values();
            List<Object> key = key(v, rk);
            if (key != null) index.computeIfAbsent(key, k -> new ArrayList<Object[]>()).add(v);
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (Row r : left) {
            Object[] v = r.values();
            List<Object> key = key(v, lk);
            List<Object[]> matches = key == null ? null : index.get(key);
            if (matches == null) {
                if (outer) out.add(combine(v, null, ls, rs));
                continue;
            }
            for (Object[] m : matches) out.add(combine(v, m, ls, rs));
        }
        Field[] fields = new Field[lf.length + rf.length];
        for (int i = 0; i < lf.length; i++) fields[i] = new Field(lf[i]);
        for (int i = 0; i < rf.length; i++) fields[lf.length + i] = new Field(rf[i]);
        return new ListDataSet(new RowMeta(fields), out);
    }

    /* Normalised join key, or null when any part is null (never matches). */
    private static List<Object> key(Object[] v, int[] idx) {
        List<Object> key = new ArrayList<Object>(idx.length);
        for (int i : idx) {
            Object k = Expr.key(v[i]);
            if (k == null) return null;
            key.add(k);
        }
        return key;
    }

    private static Object[] combine(Object[] l, Object[] r, int[] ls, int[] rs) {
        Object[] v = new Object[ls.length + rs.length];
        for (int i = 0; i < ls.length; i++) v[i] = l[ls[i]];
        for (int i = 0; r != null && i < rs.length; i++) v[ls.length + i] = r[rs[i]];
        return v;
    }
}
