/*
 * Wraps Picasso's own LruCache, whose size Picasso derives from the device memory, and forwards
 * every call to it except set. Set skips any key that contains the volatile raw marker, so those
 * images are loaded again each time.
 */
package org.valrivik.platform.android.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;

import org.valrivik.platform.android.io.RawPicassoRequestHandler;

/**
 * Picasso's memory cache, sized from the device memory. Images of the volatile raw host
 * (noImageCache) are never kept, so they are loaded again each time.
 */
public class PicassoInMemoryCache implements Cache {
    private final LruCache cache;

    public PicassoInMemoryCache(Context context) {
        // Picasso picks the byte budget itself from the context's memory class.
        this.cache = new LruCache(context);
    }

    @Override
    public Bitmap get(String key) {
        // Reads need no filter, since volatile keys never reach the cache.
        return cache.get(key);
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        // Picasso's keys start with the request URI
        if (!key.contains(RawPicassoRequestHandler.RAW_PICASSO_VOLATILE_REQUEST)) {
            // A volatile image is dropped silently here and Picasso still shows the bitmap it just
            // loaded.
            cache.set(key, bitmap);
        }
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public int maxSize() {
        return cache.maxSize();
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void clearKeyUri(String keyPrefix) {
        cache.clearKeyUri(keyPrefix);
    }
}
