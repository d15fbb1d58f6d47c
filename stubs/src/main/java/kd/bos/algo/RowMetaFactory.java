/* Stand-in for the host platform: makes the field list of a DataSet. */
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
