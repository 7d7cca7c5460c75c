/*
 * An unchecked exception carrying a user-facing server message and an optional button of text and
 * URL. The message is kept in its own field as well as in getMessage, and the button is
 * Serializable, so it can be put in a Bundle or an Intent extra.
 */
package org.valrivik.platform.android.errors;

/**
 * An error message from the server meant for the user (header X-PC-LEGITIMATE-ERROR), with an
 * optional button.
 */
public class LegitimateError extends RuntimeException {

    public final String message;
    /** May be null. */
    public final LegitimateErrorButton button;

    public LegitimateError(String message, LegitimateErrorButton button) {
        super(message);
        this.message = message;
        this.button = button;
    }

    /** Button of a legitimate error, parsed from the JSON header X-PC-LEGITIMATE-ERROR-BUTTON. */
    public static class LegitimateErrorButton implements java.io.Serializable {
        public String text;
        public String url;
    }
}
