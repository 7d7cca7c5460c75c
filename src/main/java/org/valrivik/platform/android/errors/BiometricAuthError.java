/*
 * An IOException carrying the server's reason for a biometric check; a null reason gives the
 * message "Biometric authentication required: null".
 */
package org.valrivik.platform.android.errors;

import java.io.IOException;

/**
 * The server asks the user to confirm with the device's biometrics or screen lock.
 */
public class BiometricAuthError extends IOException {

    /** Why the server asks, shown to the user; may be null. */
    public final String reason;

    public BiometricAuthError(String reason) {
        super("Biometric authentication required: " + reason);
        this.reason = reason;
    }
}
