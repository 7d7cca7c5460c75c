/*
 * Holds the single density-based dp-to-pixel conversion that the view helpers share.
 */
package org.valrivik.platform.android.utils;

public class DisplayUtils {

    /** Converts dp to pixels for the given display density, rounded to the nearest pixel. */
    public static int dp2px(float density, int dp) {
        // e.g. density 2.75 turns 16 dp into 44 px.
        return Math.round(dp * density);
    }
}
