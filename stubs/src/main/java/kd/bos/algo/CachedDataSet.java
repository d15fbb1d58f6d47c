/* Stand-in for the host platform: a DataSet kept in the cache under an id, to be read again later. */
package kd.bos.algo;

public interface CachedDataSet {

    String getCacheId();

    RowMeta getRowMeta();

    /** The cached rows, from the first (host use). */
    DataSet toDataSet();

    /** The cached rows, from the first, for the algo's work; the flag changes nothing here. */
    default DataSet toDataSet(Algo algo, boolean flag) {
        return toDataSet();
    }
}
