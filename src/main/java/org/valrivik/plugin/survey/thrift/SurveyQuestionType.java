/*
 * Lists the kinds of survey question, each tied to a fixed integer from 0 to 11 that is sent over
 * the wire; findByValue maps an integer back to its constant.
 */
package org.valrivik.plugin.survey.thrift;

/**
 * Kind of a question, which decides its answer widget and answer format.
 */
public enum SurveyQuestionType {
    TEXT(0),
    PARAGRAPH(1),
    RADIO(2),
    CHECKBOXES(3),
    DROPDOWN(4),
    MULTI_SELECTION(5),
    IMAGE(6),
    GROUP(7),
    TIME(8),
    DATE(9),
    DATE_TIME(10),
    LOCATION(11),
    ;

    public final int value;

    private SurveyQuestionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null rather than throwing for any integer outside 0 to 11, so callers must handle an
     * unknown kind.
     */
    public static SurveyQuestionType findByValue(int value) {
        switch (value) {
            case 0: return TEXT;
            case 1: return PARAGRAPH;
            case 2: return RADIO;
            case 3: return CHECKBOXES;
            case 4: return DROPDOWN;
            case 5: return MULTI_SELECTION;
            case 6: return IMAGE;
            case 7: return GROUP;
            case 8: return TIME;
            case 9: return DATE;
            case 10: return DATE_TIME;
            case 11: return LOCATION;
            default: return null;
        }
    }
}
