/*
 * Holds the fields of a server banner: the message text, and an optional button label and target
 * URL.
 */
package org.valrivik.platform.android.tuple;

/**
 * A message banner sent by the server (JSON header X-PC-GENERIC-BANNER), with an optional button
 * that opens a URL.
 */
public class GenericBanner {
    public String message;
    /** Button text, may be null. */
    public String button;
    /** URL opened by the button, may be null. */
    public String url;
}
