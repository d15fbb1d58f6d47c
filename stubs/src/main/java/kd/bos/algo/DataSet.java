/* Stand-in for the host platform: the in-memory DataSet algebra seen by user code. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();
    /** Whether the data set has no rows; reads none of them. */
    boolean isEmpty();
    Row next();
    DataSet where(String expr);
    DataSet filter(String expr);
    DataSet filter(FilterFunction f);
    DataSet map(MapFunction f);
    DataSet select(String items);
    DataSet select(String[] items);
    DataSet addField(String expr, String alias);
    DataSet addFields(String[] exprs, String[] aliases);
    DataSet addNullField(String... fields);
    DataSet updateField(String field, String expr);
    DataSet updateFields(String[] fields, String[] exprs);
    DataSet removeFields(String... fields);
    DataSet union(DataSet other);
    GroupbyDataSet groupBy(String[] keys);
    DataSet reduceGroup(ReduceGroupFunction f);
    DataSet orderBy(String[] fields);
    DataSet copy();
    CachedDataSet cache(CacheHint hint);
    RowMeta getRowMeta();
    JoinDataSet leftJoin(DataSet right);
    JoinDataSet join(DataSet right);
    JoinDataSet join(DataSet right, JoinType type);
    @Override
    void close();
}
