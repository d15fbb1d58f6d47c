/* Stand-in for the host platform: routes the statements inside it to one shard; there is one database here. */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
