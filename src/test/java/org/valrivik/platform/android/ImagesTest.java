/*
 * Loads an image through the shared Picasso instance from a raw endpoint, checking that an icon
 * flagged as monochrome comes back tinted and is written to a disk cache. Native graphics mode is
 * used so bitmaps are really encoded and decoded. A second load that skips the memory cache must
 * read from disk and leave the cached file closed afterwards.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.io.RawPicassoRequestHandler;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: images come through Picasso from the raw endpoint, are cached on disk, and monochrome ones are tinted. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    @Test
    public void aMonochromeIconIsLoadedTintedAndCached() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // A 4x4 all-white PNG is the served icon, so any tint shows as a change from white.
            Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            white.compress(Bitmap.CompressFormat.PNG, 100, png);
            driver.backend.registerRaw("food", call -> {
                call.setHeader("X-PC-MONOCHROME-ICON", "1");
                // Only image=icon answers 200; any other image name gets 404, so a wrong query
                // reaches no bitmap.
                call.reply("icon".equals(call.query("image")) ? 200 : 404, "image/png", png.toByteArray());
            });

            Picasso picasso = ValriVikActivity.createOrGetPicasso(driver.app);
            Uri uri = Uri.parse("https://raw-picasso.valrivik.org/food?image=icon");
            // Picasso's blocking get() refuses to run on the main thread, so each load runs on its
            // own executor thread, bounded to 10 seconds.
            Bitmap loaded = Executors.newSingleThreadExecutor().submit(() -> picasso.load(uri).get()).get(10, TimeUnit.SECONDS);

            // OR-ing in 0xFF000000 forces the alpha byte to full, so only the colour channels are
            // compared: a tinted pixel with any alpha and zero RGB equals opaque black, while the
            // original white would not.
            assertEquals(Color.BLACK, loaded.getPixel(1, 1) | 0xFF000000);
            // The returned pair holds the cache directory first and the cached file's path second;
            // at least one entry shows the icon was written.
            File cacheDir = new File(RawPicassoRequestHandler.getCacheDir(driver.app, uri).first);
            assertTrue(cacheDir.list().length > 0);

            // a load from the disk cache leaves the cached file closed
            Executors.newSingleThreadExecutor().submit(() -> picasso.load(uri).memoryPolicy(MemoryPolicy.NO_CACHE).get()).get(10, TimeUnit.SECONDS);
            String cached = RawPicassoRequestHandler.getCacheDir(driver.app, uri).second;
            List<String> open = AppDriver.openFiles();
            // An unlinked file can still appear in the open-file listing with a deleted suffix, so
            // both spellings are checked.
            assertFalse(open.contains(cached) || open.contains(cached + " (deleted)"));
        }
    }
}
