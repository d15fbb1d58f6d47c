/* Stand-in for the host platform: the entry to the in-memory DataSet algebra; builds DataSets and keeps cached ones. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The DataSet cached under the id. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalArgumentException("no cached data set " + cacheId);
        }
        return cached;
    }

    /** Drops the DataSet cached under the id; an unknown id is ignored. */
    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) CACHE.remove(cacheId);
    }

    /** Keeps a DataSet's rows under a new id (host use). */
    static CachedDataSet cache(RowMeta meta, java.util.List<Object[]> rows) {
        String id = UUID.randomUUID().toString();
        CachedDataSet cached = new CachedDataSet() {
            @Override
            public String getCacheId() {
                return id;
            }

            @Override
            public RowMeta getRowMeta() {
                return meta;
            }

            @Override
            public DataSet toDataSet() {
                return new ListDataSet(meta, rows);
            }
        };
        CACHE.put(id, cached);
        return cached;
    }

    /** Closes the data sets of the current work; the in-memory ones here hold nothing to release. */
    public static void closeAllDataSet() {
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A DataSet of the rows (the arrays are kept, not copied). */
    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta rowMeta) {
        return createDataSet(rows.iterator(), rowMeta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<Object[]>();
        while (rows.hasNext()) list.add(rows.next());
        return new ListDataSet(rowMeta, list);
    }
}
