/*
 * Bitmap helpers for tinting an icon and for rounding corners, either directly or as a Picasso
 * transformation. Both rounding paths share roundCorners, which paints the source through a shader
 * into a new ARGB_8888 bitmap of the same size.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.ColorInt;

import com.squareup.picasso.Transformation;

public class BitmapUtils {

    /**
     * Returns a new bitmap of the same size in which every pixel takes the given color and keeps
     * its own alpha, e.g. to recolor a monochrome icon. The source bitmap is left as is.
     */
    public static Bitmap tintImage(Bitmap bitmap, @ColorInt int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // With SRC_IN each pixel gets the tint color scaled by its own alpha, so transparent areas
        // stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Returns a new bitmap with the source cropped to a circle inscribed in it, e.g. for launcher
     * shortcut icons; the corners are transparent. The source bitmap is left as is.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, Context context) {
        // Half the shorter side. Example: a 100 x 100 bitmap gives radius 50, a full circle; a 100
        // x 60 bitmap gives radius 30, so its short ends become semicircles.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        return roundCorners(bitmap, radius);
    }

    /**
     * A Picasso transformation that rounds the corners of the loaded image with the given radius
     * in pixels.
     */
    public static Transformation createRoundedCornerTransformation(int radiusPx) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap result = roundCorners(source, radiusPx);
                // Picasso requires the source to be recycled when a new bitmap is returned
                source.recycle();
                return result;
            }

            @Override
            public String key() {
                // Picasso caches transformed images by key, so the radius is part of it and
                // different radii never share a cached result.
                return "rounded-corners-" + radiusPx;
            }
        };
    }

    private static Bitmap roundCorners(Bitmap source, float radius) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // CLAMP only matters outside the bitmap bounds, which the rectangle never reaches, since
        // it matches the source size.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }
}
