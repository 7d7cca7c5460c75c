/*
 * Signals a missing session as an IOException, so it passes through I/O code; ObservableThriftCall
 * answers it with silent authentication and another attempt.
 */
package org.valrivik.platform.android.errors;

import java.io.IOException;

/**
 * The server needs a session that the app lacks: the user has to log in again.
 */
public class AuthenticationError extends IOException {

    public AuthenticationError() {
        super("Authentication required");
    }
}
