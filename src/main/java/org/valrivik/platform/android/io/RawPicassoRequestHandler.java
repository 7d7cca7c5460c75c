/*
 * Serves Picasso requests whose authority is one of two special hosts by downloading from the
 * backend raw endpoint. Volatile requests are downloaded and decoded on every load. Other requests
 * go through a disk cache under the app cache directory, keyed by a hash of the URI. Two marker
 * files beside each cache entry store the monochrome and theme-dependent flags taken from response
 * headers. A cache hit is returned at once, and a background thread refreshes the file for later
 * loads. Monochrome images are tinted white in dark mode and black otherwise.
 */
package org.valrivik.platform.android.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Pair;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import okio.Okio;
import okio.Source;

import org.apache.commons.io.input.TeeInputStream;
import org.javatuples.Triplet;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.utils.BitmapUtils;
import org.valrivik.platform.android.utils.HashingUtils;
import org.valrivik.platform.android.utils.IOUtils;

import timber.log.Timber;

/** Implements raw-picasso.valrivik.org */
public class RawPicassoRequestHandler extends RequestHandler {
    public static final String RAW_PICASSO_REQUEST = "raw-picasso.valrivik.org";
    public static final String RAW_PICASSO_VOLATILE_REQUEST = "raw-picasso-volatile.valrivik.org";

    private final Context context;
    /**
     * This client is separate, so the ValriVikHttpClient interceptor does not run for these
     * downloads. Headers are attached by hand in downloadImage instead.
     */
    private final Downloader downloader = new OkHttp3Downloader(new OkHttpClient());

    public RawPicassoRequestHandler(Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Only the authority is checked; the path is parsed later, in downloadImage.
        return RAW_PICASSO_REQUEST.equals(data.uri.getAuthority()) || RAW_PICASSO_VOLATILE_REQUEST.equals(data.uri.getAuthority());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // Volatile images skip the disk and marker files entirely; the flags come straight from
        // the response.
        if (RAW_PICASSO_VOLATILE_REQUEST.equals(data.uri.getAuthority())) {
            Triplet<InputStream, Boolean, Boolean> downloadRes = downloadImage(data.uri);
            Bitmap result = decodeStream(Okio.source(downloadRes.getValue0()), data);
            return new Result(processBitmap(result, downloadRes.getValue1()), Picasso.LoadedFrom.NETWORK);
        } else {
            // intern returns one shared String for equal contents, so concurrent loads of the same
            // URI take turns at checking and filling the cache.
            synchronized (data.uri.toString().intern()) {
                // Cache files are keyed by a hash of the request URL
                Pair<String, String> cacheDirs = getCacheDir(context, data.uri);
                // Each flag is stored as the existence of a file, for example base +
                // "_monochrome".
                File monochromeBit = new File(cacheDirs.second + "_monochrome");
                File themeDependentBit = new File(cacheDirs.second + "_theme_dependent");
                boolean isThemeDep = themeDependentBit.exists();
                // The theme marker must be read before the name is built, because theme-dependent
                // images are cached separately as base + "_dark" or base + "_light".
                String cacheFileName = themeDependentCacheFileName(context, isThemeDep, cacheDirs.second);

                if (new File(cacheFileName).exists()) {
                    // Cached; retrieve from disk, but launch a background request to update it
                    updateInBackground(monochromeBit, themeDependentBit, cacheFileName, data.uri);
                    Bitmap bm = decodeStream(Okio.source(new File(cacheFileName)), data);
                    return new Result(processBitmap(bm, monochromeBit.exists()), Picasso.LoadedFrom.DISK);
                }

                Triplet<InputStream, Boolean, Boolean> downloadRes = downloadImage(data.uri);

                // Write image to disk
                new File(cacheDirs.first).mkdirs();
                // The file name uses the theme flag from this response, not the old marker.
                // TeeInputStream copies each byte into the cache file as the decoder reads it, so
                // one download both decodes the bitmap and fills the cache.
                Bitmap result = IOUtils.safeWriteToFile(themeDependentCacheFileName(context, downloadRes.getValue2(), cacheDirs.second),
                        strm -> decodeStream(Okio.source(new TeeInputStream(downloadRes.getValue0(), strm)), data));
                // The markers are written after the image, so they match the response that
                // produced the file.
                saveState(monochromeBit, downloadRes.getValue1());
                saveState(themeDependentBit, downloadRes.getValue2());

                return new Result(processBitmap(result, downloadRes.getValue1()), Picasso.LoadedFrom.NETWORK);
            }
        }
    }

    /**
     * The lock is the cache file name, which is a different string from the URI that load locks
     * on. The refresh therefore never waits for the load that started it, but two refreshes of the
     * same file run one after the other.
     */
    private void updateInBackground(File monochromeBit, File themeDependentBit, String cacheFileName, Uri uri) {
        new Thread(() -> {
            synchronized (cacheFileName.intern()) {
                try {
                    // A 404 arrives as ImageNotFoundException and removes the image and both
                    // markers, so the next load downloads again. Any other IOException keeps the
                    // cache as it is.
                    Triplet<InputStream, Boolean, Boolean> downloadRes = downloadImage(uri);
                    // The bytes are stored without decoding; decoding happens on a later cache
                    // hit.
                    IOUtils.safeWriteToFile(cacheFileName, downloadRes.getValue0());
                    saveState(monochromeBit, downloadRes.getValue1());
                    saveState(themeDependentBit, downloadRes.getValue2());
                } catch (ImageNotFoundException e) {
                    // Remove from cache
                    new File(cacheFileName).delete();
                    monochromeBit.delete();
                    themeDependentBit.delete();
                } catch (IOException e) {
                    // Network error? continue using the cache
                    Timber.w(e, "Background image update failed");
                }
            }
        }).start();
    }

    /** Dark and light variants should have different file names */
    public static String themeDependentCacheFileName(Context context, boolean isThemeDependent, String baseCacheFileName) {
        // For example, base ".../abc" becomes ".../abc_dark" in dark mode. A false flag returns
        // the base unchanged. The application context must be a GlobalContext.
        return isThemeDependent? baseCacheFileName + (((GlobalContext) context.getApplicationContext()).isDark()? "_dark" : "_light") : baseCacheFileName;
    }

    /**
     * true creates the marker (it is left alone if it already exists) and false deletes it, so the
     * marker's existence is the stored value.
     */
    private void saveState(File boolFile, boolean bval) throws IOException {
        if (bval) {
            boolFile.createNewFile();
        } else {
            boolFile.delete();
        }
    }
    private Triplet<InputStream, Boolean, Boolean> downloadImage(Uri uri) throws IOException {
        // Parse raw-picasso.valrivik.org/scope/pluginId
        List<String> urlPieces = uri.getPathSegments();
        // "/settings/weather" gives scope "settings" and plugin "weather". "/weather" gives a null
        // scope. With three or more segments, the middle ones are ignored.
        String scope = urlPieces.size() > 1? urlPieces.get(0) : null;
        String pluginId = urlPieces.get(urlPieces.size() - 1);

        // Only the query of the request URI is kept; host and path are replaced by the backend raw
        // URL.
        HttpUrl url = ValriVikHttpClient.overrideRawUrl(HttpUrl.parse(uri.toString()), pluginId, scope);

        okhttp3.Request req = ValriVikHttpClient.attachExtraHeaders((GlobalContext) context.getApplicationContext(), new okhttp3.Request.Builder().url(url), scope).build();
        Response res = downloader.load(req);

        // A 404 gets its own exception so that a background update can drop the cached image
        if (res.code() == 404) {
            // In load, this is just another IOException, so the image fails to load.
            throw new ImageNotFoundException();
        } else if (!res.isSuccessful()) {
            throw new IOException("Raw Picasso Request returned status code " + res.code());
        }

        // Only the exact value "1" sets a flag; a missing header or any other value means false.
        boolean isMonochrome = "1".equals(res.header("X-PC-MONOCHROME-ICON"));
        boolean isThemeDependent = "1".equals(res.header("X-PC-THEME-DEPENDENT"));

        // The open body stream goes to the caller, which decodes it or writes it to the cache
        // file.
        return new Triplet<>(res.body().byteStream(), isMonochrome, isThemeDependent);
    }

    private Bitmap processBitmap(Bitmap raw, boolean isMonochrome) {
        if (!isMonochrome) {
            return raw;
        } else {
            // The original bitmap is recycled once the tinted copy exists, so only the returned
            // bitmap may be used afterwards.
            Bitmap tinted = BitmapUtils.tintImage(raw, ((GlobalContext) context.getApplicationContext()).isDark()? Color.WHITE : Color.BLACK);
            raw.recycle();
            return tinted;
        }
    }

    // Uses Picasso's internal bitmap decoder through reflection, and closes the source

    private Bitmap decodeStream(Source source, Request data) throws IOException {
        // Reflection failures are wrapped in IOException, which load already declares, so Picasso
        // reports them as a failed load.
        try (source) {
            Class<?> bitmapHunter = Class.forName("com.squareup.picasso.BitmapHunter");
            Method decodeStream = bitmapHunter.getDeclaredMethod("decodeStream", Source.class, Request.class);
            decodeStream.setAccessible(true);
            return (Bitmap) decodeStream.invoke(null, source, data);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** Returns (baseCacheDir, fileNameWithoutDarkSuffix) */
    public static Pair<String, String> getCacheDir(Context context, Uri uri) {
        // The hash covers the full URI string, including its query, so URIs that differ only in
        // query parameters get separate cache entries.
        String baseCacheDir = context.getCacheDir().getAbsolutePath() + "/raw-picasso-cache/";
        return Pair.create(baseCacheDir, baseCacheDir + HashingUtils.sha1(uri.toString()));
    }

    /**
     * A separate subclass lets updateInBackground tell a 404 apart from other network errors.
     */
    private static class ImageNotFoundException extends IOException {}
}
