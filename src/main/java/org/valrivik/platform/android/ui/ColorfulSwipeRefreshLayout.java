/*
 * Swipe-to-refresh container that tints its progress spinner with the accent color that ThemeUtils
 * reads from the given context's theme.
 */
package org.valrivik.platform.android.ui;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.valrivik.platform.android.utils.ThemeUtils;

/** A SwipeRefreshLayout whose spinner is drawn in the theme's accent color. */
public class ColorfulSwipeRefreshLayout extends SwipeRefreshLayout {

    public ColorfulSwipeRefreshLayout(Context context) {
        super(context);
        setColorSchemeColors(ThemeUtils.getThemeAccentColor(context));
    }
}
