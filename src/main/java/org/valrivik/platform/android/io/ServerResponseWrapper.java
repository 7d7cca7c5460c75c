/*
 * Pairs a parsed reply with the banner, keep-screen-on flag and brightness read from the
 * response's server headers, plus a screen-defined state of type S that starts null.
 */
package org.valrivik.platform.android.io;

import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.tuple.GenericBanner;

/**
 * A reply together with what the server headers of its response asked for, and a state that the
 * screen showing it may attach (S). Calls keep the wrapper in memory, so later subscribers get the
 * same object with its state.
 */
public class ServerResponseWrapper<T, S> {
    private final T wrappedResponse;
    /**
     * Not final, unlike the other header values, so the banner can be replaced or set to null
     * after construction.
     */
    private GenericBanner genericBanner;
    private final boolean keepScreenOn;
    private final Float overrideBrightness;
    private S state;

    /**
     * Reads the capturer once, here; anything it captures afterwards is not seen, so build the
     * wrapper only after the response headers have been captured.
     */
    public ServerResponseWrapper(T wrappedResponse, ServerHeaderCapturer headers) {
        this.wrappedResponse = wrappedResponse;
        this.genericBanner = headers.getGenericBanner();
        this.keepScreenOn = headers.isKeepScreenOn();
        this.overrideBrightness = headers.getOverrideBrightness();
    }

    public T getWrappedResponse() {
        return wrappedResponse;
    }

    public GenericBanner getGenericBanner() {
        return genericBanner;
    }

    public void setGenericBanner(GenericBanner genericBanner) {
        this.genericBanner = genericBanner;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public Float getOverrideBrightness() {
        return overrideBrightness;
    }

    public S getState() {
        return state;
    }

    public void setState(S state) {
        this.state = state;
    }
}
