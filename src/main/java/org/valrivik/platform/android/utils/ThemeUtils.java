/*
 * Resolves colors and drawables from the context's theme and produces tinted drawables and hex
 * color strings. tintDrawableWithAccent feeds getThemeAccentColor into tintDrawable, and both
 * ripple getters share getThemeDrawable.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import org.valrivik.platform.android.R;

public class ThemeUtils {

    /**
     * Returns a tinted copy of the drawable; the resource's shared state is left untouched.
     */
    public static Drawable tintDrawable(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource; wrap makes setTint work on older OS versions.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable tintDrawableWithAccent(Context context, @DrawableRes int drawableRes) {
        // The accent is resolved on each call, so it follows the theme of the context passed in.
        return tintDrawable(context, drawableRes, getThemeAccentColor(context));
    }

    /** Tints the image of imageView with a color resource. */
    public static void setImageTint(Context context, ImageView imageView, @ColorRes int colorRes) {
        // The color resource is read through the context, so it follows that context's
        // configuration, such as night mode.
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)));
    }

    /** "#RRGGBB" (upper case, alpha dropped), e.g. for CSS. */
    public static String colorToHex(@ColorInt int color) {
        // The mask drops the alpha byte, so 0x80FF8800 gives "#FF8800"; %06X pads small values, so
        // 0x0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** The colorAccent of the context's theme (Material themes set it to colorSecondary). */
    @ColorInt
    public static int getThemeAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so value ends up holding either a color resource
        // id or an inline color.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        // A color resource is read through ContextCompat for this context; an inline color literal
        // has no resource id and is held in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** The theme's bounded ripple, as used for list rows. */
    public static Drawable getSelectableItemBackground(Context context) {
        return getThemeDrawable(context, android.R.attr.selectableItemBackground);
    }

    /** The theme's unbounded ripple, as used for icon buttons. */
    public static Drawable getSelectableItemBackgroundBorderLess(Context context) {
        return getThemeDrawable(context, android.R.attr.selectableItemBackgroundBorderless);
    }

    private static Drawable getThemeDrawable(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // These attributes point at drawable resources, so only resourceId is read.
        context.getTheme().resolveAttribute(attr, value, true);
        return ContextCompat.getDrawable(context, value.resourceId);
    }
}
