/* Stand-in for the host platform: the entry to the in-memory DataSet algebra; builds DataSets from rows. */
package kd.bos.algo;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
