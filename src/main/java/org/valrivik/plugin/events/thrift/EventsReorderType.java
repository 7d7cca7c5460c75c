/*
 * Maps two reorder kinds to the fixed wire integers 0 and 10. findByValue reverses this mapping
 * and returns null for any other number.
 */
package org.valrivik.plugin.events.thrift;

public enum EventsReorderType {
    CHILDREN(0),
    CATEGORIES(10),
    ;

    public final int value;

    private EventsReorderType(int value) {
        this.value = value;
    }

    public static EventsReorderType findByValue(int value) {
        switch (value) {
            case 0: return CHILDREN;
            case 10: return CATEGORIES;
            default: return null;
        }
    }
}
