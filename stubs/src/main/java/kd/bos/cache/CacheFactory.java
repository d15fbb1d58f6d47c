/* Stand-in for the host platform's cache factory: the temp-file cache and a session-less key/value cache, in memory. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new LocalTempFileCache();
    /**
     * Held in a process-local map here, unlike the platform, whose sessionless cache is
     * distributed across servers.
     */
    private final DistributeSessionlessCache sessionlessCache = new DistributeSessionlessCache() {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionlessCache;
    }
}
