/*
 * Looks up the map values for an ordered list of keys.
 */
package org.valrivik.platform.android.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapUtils {

    /**
     * Returns the values of map for the given keys, in the keys' order (null for a missing key).
     */
    public static <T, V extends CharSequence> List<V> extractValuesInOrder(Map<T, V> map, List<T> keys) {
        // The result always has one entry per key, duplicates included, and a key mapped to null
        // gives the same null as a missing key.
        List<V> values = new ArrayList<>(keys.size());
        for (T key : keys) {
            values.add(map.get(key));
        }
        return values;
    }
}
