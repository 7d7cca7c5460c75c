/*
 * Null-guard helpers for stream code.
 */
package org.valrivik.platform.android.utils;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.Supplier;

public class ObjectUtils {

    /**
     * Applies function to the supplied value, or returns null without calling it when the
     * supplied value is null.
     */
    public static <A, B> B ifNotNull(Supplier<A> supplier, Function<A, B> function) {
        // The supplier is called exactly once, so a costly or side-effecting getter also runs only
        // once.
        A value = supplier.get();
        // A non-null value whose function returns null also gives null, so a null result does not
        // say which case happened.
        return value == null ? null : function.apply(value);
    }

    /** True for any non-null object; usable as a stream filter. */
    public static boolean nonNull(Object object) {
        return object != null;
    }
}
