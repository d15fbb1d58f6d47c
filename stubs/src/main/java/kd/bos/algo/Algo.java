/* Stand-in for the host platform: the entry to the in-memory DataSet algebra; builds DataSets and keeps cached ones. */
package kd.bos.algo;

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
}
