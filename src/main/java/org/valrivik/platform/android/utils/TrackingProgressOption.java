package org.valrivik.platform.android.utils;

/**
 * Which progress of a raw call an observer follows.
 */
public enum TrackingProgressOption {
    /** Bytes of the response body read so far */
    TRACKING_DOWNLOAD
}
