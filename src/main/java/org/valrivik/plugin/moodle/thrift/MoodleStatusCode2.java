/*
 * Enum of status outcomes whose wire integer sits in value; findByValue is the reverse lookup for
 * decoding.
 */
package org.valrivik.plugin.moodle.thrift;

/**
 * Outcome of a Moodle operation. Wire value 200; findByValue returns null for any other number.
 */
public enum MoodleStatusCode2 {
    OK(200),
    ;

    public final int value;

    MoodleStatusCode2(int value) {
        this.value = value;
    }

    public static MoodleStatusCode2 findByValue(int value) {
        switch (value) {
            case 200: return OK;
            default: return null;
        }
    }
}
