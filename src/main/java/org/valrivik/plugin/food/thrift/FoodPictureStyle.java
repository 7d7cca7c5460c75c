/*
 * Maps the wire integers 1 and 2 to the two picture styles, and back again through value.
 */
package org.valrivik.plugin.food.thrift;

/**
 * How the restaurant list shows pictures: SMALL thumbnails on the cards, or LARGE pictures on big
 * cards. findByValue returns null for any other number, and the struct reader turns that into a
 * protocol error.
 */
public enum FoodPictureStyle {
    SMALL(1),
    LARGE(2),
    ;

    public final int value;

    private FoodPictureStyle(int value) {
        this.value = value;
    }

    /**
     * Switches on the number directly: 2 gives LARGE, while 0 or 3 gives null.
     */
    public static FoodPictureStyle findByValue(int value) {
        switch (value) {
            case 1: return SMALL;
            case 2: return LARGE;
            default: return null;
        }
    }
}
