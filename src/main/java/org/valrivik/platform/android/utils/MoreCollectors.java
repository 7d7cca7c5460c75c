/*
 * Provides an insertion-ordered map collector for annimon streams, built from a supplier, an
 * accumulator and an identity finisher.
 */
package org.valrivik.platform.android.utils;

import com.annimon.stream.Collector;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Supplier;

import java.util.LinkedHashMap;
import java.util.Map;

public class MoreCollectors {

    /**
     * Collects into a LinkedHashMap, so the map iterates in stream order. Null values are kept,
     * and a repeated key keeps its first position but takes the last value.
     */
    public static <T, K, V> Collector<T, ?, Map<K, V>> toLinkedMap(Function<T, K> keyMapper, Function<T, V> valueMapper) {
        return new Collector<T, Map<K, V>, Map<K, V>>() {
            @Override
            public Supplier<Map<K, V>> supplier() {
                // Each collect call gets its own new map.
                return LinkedHashMap::new;
            }

            @Override
            public BiConsumer<Map<K, V>, T> accumulator() {
                // A plain put instead of a merge, so a repeated key is overwritten silently
                // instead of throwing; one null key is allowed, as LinkedHashMap permits.
                return (map, item) -> map.put(keyMapper.apply(item), valueMapper.apply(item));
            }

            @Override
            public Function<Map<K, V>, Map<K, V>> finisher() {
                // The map is returned as built and stays a mutable LinkedHashMap.
                return map -> map;
            }
        };
    }
}
