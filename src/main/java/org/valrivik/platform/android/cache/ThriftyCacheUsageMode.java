package org.valrivik.platform.android.cache;

/**
 * How an ObservableThriftCall uses its on-disk cache.
 */
public enum ThriftyCacheUsageMode {
    /** The cached reply, if any, is emitted first, then the reply from the server. */
    EMIT_TWICE
}
