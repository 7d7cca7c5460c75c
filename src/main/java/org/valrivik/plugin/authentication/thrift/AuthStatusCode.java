/*
 * Enumerates the four session-request outcomes with their integer wire codes;
 * AuthenticationScopeResponse writes value and reads it back through findByValue.
 */
package org.valrivik.plugin.authentication.thrift;

/**
 * Outcome of a session request. Wire values are 200, 400, 401 and 407; findByValue returns null
 * for any other number, and the struct reader turns that into a protocol error.
 */
public enum AuthStatusCode {
    OK(200),
    NETWORK_ERROR(400),
    INVALID_SESSION(401),
    SECOND_FACTOR_REQUIRED(407),
    ;

    /**
     * Code sent in the statusCode field. The four values are distinct, so findByValue maps each
     * one back to exactly one constant.
     */
    public final int value;

    private AuthStatusCode(int value) {
        this.value = value;
    }

    public static AuthStatusCode findByValue(int value) {
        switch (value) {
            case 200: return OK;
            case 400: return NETWORK_ERROR;
            case 401: return INVALID_SESSION;
            case 407: return SECOND_FACTOR_REQUIRED;
            default: return null;
        }
    }
}
