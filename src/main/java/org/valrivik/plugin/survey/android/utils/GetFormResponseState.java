/*
 * Mutable state for one loaded form: the form and the item list can be swapped, and the answers
 * map is owned here and changed in place through getAnswers, putAllAnswers and clearAnswers. Only
 * the form is taken from the response; the response itself is not kept.
 */
package org.valrivik.plugin.survey.android.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyForm;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;

/**
 * What the survey screen attaches to a getForm reply: the form shown (which a submission may
 * replace), the local answers keyed by question or subquestion id, and the adapter's live list of
 * cells.
 */
public class GetFormResponseState {
    private SurveyForm form;
    /**
     * Final and never replaced, so a map obtained from getAnswers stays live across putAllAnswers
     * and clearAnswers.
     */
    private final Map<String, SurveyAnswer> answers = new HashMap<>();
    private List<SurveyElementTuple> items;

    public GetFormResponseState(SurveyFormResponse response, List<SurveyElementTuple> items) {
        this.form = response.form;
        this.items = items;
    }

    public SurveyForm getForm() {
        return form;
    }

    public void setForm(SurveyForm form) {
        this.form = form;
    }

    /** The local answers, edited in place. */
    public Map<String, SurveyAnswer> getAnswers() {
        return answers;
    }

    /** Puts all the given answers over the local ones; null puts nothing. */
    public GetFormResponseState putAllAnswers(Map<String, SurveyAnswer> more) {
        if (more != null) {
            // Later values win: an id present in both maps ends up with the given answer.
            answers.putAll(more);
        }
        return this;
    }

    public void clearAnswers() {
        answers.clear();
    }

    public List<SurveyElementTuple> getItems() {
        return items;
    }

    public void setItems(List<SurveyElementTuple> items) {
        this.items = items;
    }

    /** The absolute time in ms at which the form is to be fetched again, or null. */
    public Long getRefreshAt() {
        // Reads from the current form, so after setForm the new form's value is returned; form
        // must be non-null.
        return form.refreshAt;
    }
}
