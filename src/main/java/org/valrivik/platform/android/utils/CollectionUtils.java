package org.valrivik.platform.android.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Converts between null and empty collections where code expects one form or the other; the
 * generic C keeps the caller's own collection type.
 */
public class CollectionUtils {

    /** Returns null for a null or empty collection, else the collection itself. */
    public static <C extends Collection<?>> C treatEmptyAsNull(C collection) {
        return collection == null || collection.isEmpty() ? null : collection;
    }

    /** Returns the list itself, or an empty (immutable) list for null. */
    public static <T> List<T> treatNullAsEmpty(List<T> list) {
        // The empty list throws on add, so callers must not modify the result when they passed
        // null.
        return list == null ? Collections.emptyList() : list;
    }
}
