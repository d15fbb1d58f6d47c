/* Stand-in for the host platform: reads and caches the entity and form types from the JSON files in metadata/. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + n + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + n);
                }
                return new BillEntityType(n, new ObjectMapper().readTree(in));
            } catch (IOException e) {
                throw new IllegalStateException("metadata " + n + ": " + e.getMessage(), e);
            }
        });
    }
}
