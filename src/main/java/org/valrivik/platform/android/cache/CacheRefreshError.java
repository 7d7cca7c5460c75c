/*
 * Exception that carries the reply already emitted from the cache, with the failure of the
 * refreshing call kept as its cause.
 */
package org.valrivik.platform.android.cache;

/**
 * The cached reply was emitted, but the call that should refresh it failed (the cause).
 */
public class CacheRefreshError extends Exception {
    private final Object cached;

    public CacheRefreshError(Object cached, Throwable cause) {
        super(cause);
        this.cached = cached;
    }

    public Object getCached() {
        return cached;
    }
}
