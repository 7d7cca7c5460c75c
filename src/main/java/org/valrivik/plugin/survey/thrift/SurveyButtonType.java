/*
 * Maps the wire numbers 0 to 2 onto three button styles; findByValue turns a number back into a
 * style and returns null for any other number.
 */
package org.valrivik.plugin.survey.thrift;

/**
 * Style of a form button.
 */
public enum SurveyButtonType {
    DEFAULT(0),
    CANCEL(1),
    WARNING(2),
    ;

    public final int value;

    private SurveyButtonType(int value) {
        this.value = value;
    }

    public static SurveyButtonType findByValue(int value) {
        switch (value) {
            case 0: return DEFAULT;
            case 1: return CANCEL;
            case 2: return WARNING;
            default: return null;
        }
    }
}
