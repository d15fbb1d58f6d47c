/* Stand-in for the host platform: user callback turning a group of rows into result rows. */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunction {
    public abstract RowMeta getResultRowMeta();

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);
}
