/* Stand-in for the host platform: a key/value cache shared by all sessions. */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    void put(String key, String value);

    /** Keeps the value for the given seconds; here values stay until the process ends. */
    default void put(String key, String value, int timeout) {
        put(key, value);
    }

    String get(String key);
}
