/*
 * Builds Material buttons and floating action buttons in code, with colors set as single-color
 * tint lists and layout params already attached, so callers only add the returned view to a parent
 * of the matching type. Every dp size goes through DisplayUtils.dp2px with the context's display
 * density.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ButtonUtils {

    /** Margin of a floating action button from the screen edges, in dp. */
    private static final int FAB_MARGIN_DP = 16;

    /**
     * Builds a filled (or outlined) button in code, with LinearLayout layout params of
     * wrap_content and the given margins, ready to be added to a row.
     *
     * @param textColor       color of the label
     * @param backgroundColor fill color
     * @param outlined        draws a stroke of strokeColor around the button
     * @param iconRes         icon left of the label, or 0 for none
     * @param iconTint        icon color
     * @param horizontalMarginDp left and right margins
     * @param verticalMarginDp   top and bottom margins
     */
    public static MaterialButton createButton(Context context, @ColorInt int textColor, @ColorInt int backgroundColor,
                                              String text, boolean outlined, @ColorInt int strokeColor,
                                              @DrawableRes int iconRes, @ColorInt int iconTint,
                                              int horizontalMarginDp, int verticalMarginDp) {
        // Read once and reused for the stroke width and both margins.
        float density = context.getResources().getDisplayMetrics().density;
        MaterialButton button = new MaterialButton(context);
        button.setText(text);
        button.setTextColor(textColor);
        // A single-color tint list gives the same fill for every state: pressed, disabled and
        // normal.
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        if (outlined) {
            // strokeColor is ignored when outlined is false.
            button.setStrokeColor(ColorStateList.valueOf(strokeColor));
            // A 1 dp stroke, e.g. 3 px at density 3.0.
            button.setStrokeWidth(DisplayUtils.dp2px(density, 1));
        }
        // Resource lookups by name give 0 when there is no such icon
        if (iconRes != 0) {
            button.setIconResource(iconRes);
            // iconTint is only applied when there is an icon to tint.
            button.setIconTint(ColorStateList.valueOf(iconTint));
        }
        // These are LinearLayout params, so the button is meant for a LinearLayout row; both sizes
        // follow the label and the icon.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontalMargin = DisplayUtils.dp2px(density, horizontalMarginDp);
        int verticalMargin = DisplayUtils.dp2px(density, verticalMarginDp);
        // Left and right share one margin, and top and bottom share the other; e.g. 8 dp and 4 dp
        // at density 2.0 give 16 px and 8 px.
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Builds a floating action button with FrameLayout params that place it at the bottom end
     * corner, FAB_MARGIN_DP from the edges.
     */
    public static FloatingActionButton createFab(Context context, @DrawableRes int iconRes,
                                                 @ColorInt int backgroundColor, @ColorInt int iconColor) {
        FloatingActionButton fab = new FloatingActionButton(context);
        fab.setImageResource(iconRes);
        fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        // The tint recolors the icon image, whatever colors the drawable has itself.
        fab.setImageTintList(ColorStateList.valueOf(iconColor));
        // END follows the layout direction, so in a right-to-left layout the button sits at the
        // bottom left; only a FrameLayout parent reads this gravity.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        // At density 2.0 the 16 dp margin is 32 px on every side.
        int margin = DisplayUtils.dp2px(context.getResources().getDisplayMetrics().density, FAB_MARGIN_DP);
        params.setMargins(margin, margin, margin, margin);
        fab.setLayoutParams(params);
        return fab;
    }
}
