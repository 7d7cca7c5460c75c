/*
 * Describes a request for a raw plugin resource: the plugin id and optional variant that
 * ValriVikHttpClient builds the path from, a hook that receives the silent-authentication call
 * before it runs, and an extra auth-error test per response. The factory of() gives an
 * implementation whose checkAuthError always returns false.
 */
package org.valrivik.platform.android.io;

import com.annimon.stream.function.Consumer;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Tag of an OkHttp request for a raw resource. ValriVikHttpClient sends it to
 * {@code <server base URL>/[<variant>/]raw-<pluginId>?<query>}, with silent re-authentication.
 */
public interface RawRequestInfo {
    String pluginId();

    String variant();

    /** Gets the OkHttp call of the silent authentication, before it is executed. */
    Consumer<Call> callPreprocessor();

    /** Whether the response asks for authentication, on top of ValriVikHttpClient.AUTH_ERROR_CHECKER. */
    boolean checkAuthError(Response response);

    /** The tag of a call to plugin {@code pluginId}'s raw endpoint that no response of its own asks to authenticate. */
    static RawRequestInfo of(String pluginId, String variant, Consumer<Call> callPreprocessor) {
        // An anonymous class that just returns the captured arguments; a null variant or
        // callPreprocessor is returned as is.
        return new RawRequestInfo() {
            @Override
            public String pluginId() {
                return pluginId;
            }

            @Override
            public String variant() {
                return variant;
            }

            @Override
            public Consumer<Call> callPreprocessor() {
                return callPreprocessor;
            }

            @Override
            public boolean checkAuthError(Response response) {
                return false;
            }
        };
    }
}
