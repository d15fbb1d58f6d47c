/* Stand-in for the host platform: user callback turning each row into one row of its result meta. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract Object[] map(Row row);
}
