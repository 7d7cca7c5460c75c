/*
 * Lists the text-question input kinds, each paired with the integer used on the wire, and maps
 * received integers back to constants.
 */
package org.valrivik.plugin.survey.thrift;

/**
 * Keyboard of a text question.
 */
public enum SurveyTextInputType {
    NUMBER(0),
    DECIMAL(1),
    PHONE(2),
    PASSWORD(3),
    EMAIL(4),
    URL(5),
    CAPITALIZE_CHARACTERS(6),
    CAPITALIZE_SENTENCES(7),
    CAPITALIZE_WORDS(8),
    CAPITALIZE_NOTHING(9),
    ;

    public final int value;

    private SurveyTextInputType(int value) {
        this.value = value;
    }

    /**
     * Accepts 0 to 9; any other integer, such as -1 or 10, returns null, and the caller decides
     * how to treat it.
     */
    public static SurveyTextInputType findByValue(int value) {
        switch (value) {
            case 0: return NUMBER;
            case 1: return DECIMAL;
            case 2: return PHONE;
            case 3: return PASSWORD;
            case 4: return EMAIL;
            case 5: return URL;
            case 6: return CAPITALIZE_CHARACTERS;
            case 7: return CAPITALIZE_SENTENCES;
            case 8: return CAPITALIZE_WORDS;
            case 9: return CAPITALIZE_NOTHING;
            default: return null;
        }
    }
}
