/*
 * Identifies a Thrift call by plugin id and optional variant, from which ValriVikHttpClient builds
 * the request path, and supplies the capturer that collects the response's server headers.
 */
package org.valrivik.platform.android.io;

import org.valrivik.platform.android.auth.ServerHeaderCapturer;

/**
 * Tag of an OkHttp request that carries a Thrift call. ValriVikHttpClient sends it to
 * {@code <server base URL>/[<variant>/]<pluginId>}.
 */
public interface ThriftRequestInfo {
    String variant();

    String pluginId();

    /**
     * Receives the server headers of the response. By default a fresh capturer that nobody reads,
     * so implementations that need the headers return one they keep.
     */
    default ServerHeaderCapturer serverHeaderCapturer() {
        return new ServerHeaderCapturer();
    }
}
