/*
 * Maps a null list to an empty immutable one, so loops over the result need no null check.
 */
package org.valrivik.platform.android.utils;

import java.util.Collections;
import java.util.List;

public class ListUtils {

    /** Returns the list itself, or an empty (immutable) list for null. */
    public static <T> List<T> treatNullAsEmpty(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
