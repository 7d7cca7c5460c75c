/*
 * An IOException meaning that silent renewal cannot succeed without user input;
 * ObservableThriftCall passes it to observers unwrapped even when a cached reply exists.
 */
package org.valrivik.platform.android.errors;

import java.io.IOException;

/**
 * The session can only be renewed with a second factor entered by the user.
 */
public class SecondFactorNeededError extends IOException {

    public SecondFactorNeededError() {
        super("Second factor required");
    }
}
