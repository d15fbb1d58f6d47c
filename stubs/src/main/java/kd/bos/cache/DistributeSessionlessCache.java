/* Stand-in for the host platform: a key/value cache shared by all sessions. */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    void put(String key, String value);

    String get(String key);
}
