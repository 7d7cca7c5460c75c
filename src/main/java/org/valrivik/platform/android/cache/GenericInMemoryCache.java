/*
 * A size-bounded store of factory results, backed by an access-ordered LinkedHashMap whose
 * eviction check runs after each insert.
 */
package org.valrivik.platform.android.cache;

import com.annimon.stream.function.Function;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize values, built by the factory on first use of their key and dropped least
 * recently used first. Keys are compared with equals, and null is a valid key.
 */
public class GenericInMemoryCache<K, V> {
    private final Function<K, V> factory;
    private final Map<K, V> values;

    public GenericInMemoryCache(int maxSize, Function<K, V> factory) {
        this.factory = factory;
        // The final true orders entries by access, so every get moves its key to the end and
        // removeEldestEntry drops the least recently used one; with maxSize 2, getting a, b, a, c
        // drops b.
        this.values = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * Synchronized because both the lookup, which reorders an access-ordered map, and the insert
     * change the map.
     */
    public synchronized V get(K key) {
        V value = values.get(key);
        if (value == null) {
            value = factory.apply(key);
            values.put(key, value);
        }
        return value;
    }
}
