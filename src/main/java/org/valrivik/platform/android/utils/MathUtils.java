/*
 * Checks whether text is a whole number within long range.
 */
package org.valrivik.platform.android.utils;

public class MathUtils {

    /** True if s parses as a (decimal) long. */
    public static boolean isLong(String s) {
        try {
            // Null, "1.0", " 1" and values beyond Long.MAX_VALUE all throw here and give false; a
            // leading + or - is accepted.
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
