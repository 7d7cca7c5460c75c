/*
 * Sets a foreground drawable only when the view is a FrameLayout.
 */
package org.valrivik.platform.android.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import timber.log.Timber;

public class ViewUtils {

    public static void setForegroundCompat(View view, final Drawable foreground) {
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            frameLayout.setForeground(foreground);
        }
        else {
            // Other views are left unchanged; the error is logged with a stack trace but not
            // thrown.
            Timber.e(new RuntimeException("setForeground called on non-FrameLayout: does not work on old Androids: api<23"));
        }
    }
}
