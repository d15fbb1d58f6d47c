/* Stand-in for the host platform: collects rows of a RowMeta and builds the DataSet that holds them. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() { return new ListDataSet(meta, rows); }
}
