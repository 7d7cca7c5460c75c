/*
 * Pairs each submission outcome with the integer sent on the wire; findByValue maps a received
 * integer back to its constant.
 */
package org.valrivik.plugin.survey.thrift;

/**
 * Outcome of a submission: SUBMISSION_REJECTED keeps the user's answers, with the errors in the form.
 */
public enum SurveyStatus {
    OK(0),
    SUBMISSION_REJECTED(1),
    ;

    public final int value;

    private SurveyStatus(int value) {
        this.value = value;
    }

    /**
     * Returns null for any integer other than 0 or 1.
     */
    public static SurveyStatus findByValue(int value) {
        switch (value) {
            case 0: return OK;
            case 1: return SUBMISSION_REJECTED;
            default: return null;
        }
    }
}
