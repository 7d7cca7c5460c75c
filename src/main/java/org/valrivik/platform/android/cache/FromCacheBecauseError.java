/*
 * Exception that carries the cached reply used in place of the server's error reply; unlike
 * CacheRefreshError it has a fixed message and no cause.
 */
package org.valrivik.platform.android.cache;

/**
 * The server answered with an error reply, so the cached reply stands in for it.
 */
public class FromCacheBecauseError extends Exception {
    private final Object cached;

    public FromCacheBecauseError(Object cached) {
        super("The server answered with an error reply");
        this.cached = cached;
    }

    public Object getCached() {
        return cached;
    }
}
