/*
 * Maps each message folder to the integer sent on the wire, and maps integers back through
 * findByValue.
 */
package org.valrivik.plugin.communication.thrift;

/**
 * The message folders. findByValue returns null for any other number, and the struct reader
 * turns that into a protocol error.
 */
public enum CommMessageFolder {
    INBOX(1),
    SENT(2),
    ARCHIVE(3),
    DRAFTS(4),
    ;

    public final int value;

    private CommMessageFolder(int value) {
        this.value = value;
    }

    /**
     * Numbers outside 1 to 4, including 0 and negatives, give null rather than an exception, so
     * callers must check the result.
     */
    public static CommMessageFolder findByValue(int value) {
        switch (value) {
            case 1: return INBOX;
            case 2: return SENT;
            case 3: return ARCHIVE;
            case 4: return DRAFTS;
            default: return null;
        }
    }
}
