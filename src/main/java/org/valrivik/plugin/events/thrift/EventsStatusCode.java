/*
 * Maps the numeric status of an events reply to a constant; only 200 is known, and any other
 * number gives null.
 */
package org.valrivik.plugin.events.thrift;

/**
 * Status of an events reply. findByValue returns null for any other number, and the struct
 * reader turns that into a protocol error.
 */
public enum EventsStatusCode {
    OK(200),
    ;

    public final int value;

    private EventsStatusCode(int value) {
        this.value = value;
    }

    public static EventsStatusCode findByValue(int value) {
        switch (value) {
            case 200: return OK;
            default: return null;
        }
    }
}
