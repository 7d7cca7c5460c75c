/*
 * Holds values taken from a server response's headers so that code can read them after the
 * request. Every value is a plain mutable slot with a getter and a setter. Nothing checks,
 * converts or resets a value, so each one stays until it is set again.
 */
package org.valrivik.platform.android.auth;

import org.valrivik.platform.android.tuple.GenericBanner;

/**
 * Collects the values of a server response's headers that the caller of a request reads
 * afterwards (authentication scope and reason, banner, screen settings).
 */
public class ServerHeaderCapturer {

    /**
     * Null until set, as are authReason, genericBanner and overrideBrightness.
     */
    private String authScope;
    private String authReason;
    private GenericBanner genericBanner;
    /**
     * False until set because it is a primitive, so unlike overrideBrightness it has no separate
     * "not given" state.
     */
    private boolean keepScreenOn;
    private Float overrideBrightness;

    public String getAuthScope() {
        return authScope;
    }

    public void setAuthScope(String authScope) {
        this.authScope = authScope;
    }

    public String getAuthReason() {
        return authReason;
    }

    public void setAuthReason(String authReason) {
        this.authReason = authReason;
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

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    /** @return the screen brightness asked for, or null for none. */
    public Float getOverrideBrightness() {
        return overrideBrightness;
    }

    public void setOverrideBrightness(Float overrideBrightness) {
        this.overrideBrightness = overrideBrightness;
    }
}
