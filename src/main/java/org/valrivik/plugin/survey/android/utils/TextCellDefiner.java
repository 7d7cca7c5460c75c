/*
 * Binds one editable text row of the survey list to the shared answer state. Each bind sets line
 * count, keyboard type, enablement and hint from a SurveyElementTuple. It then shows the first
 * stored answer that isn't one of the row's option ids, and adds a suggestion dropdown when the
 * row has options but no question type. A TextListener is attached only while the field has focus
 * and writes each edit back into the answers map, with rules that differ for checkbox, radio and
 * other questions. For radio rows, local broadcasts filtered by question id let a broadcast naming
 * one of the option ids clear the typed text.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.SurveyMainFragment;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.valrivik.plugin.survey.thrift.SurveyTextInputType;

import timber.log.Timber;

public class TextCellDefiner extends CellDefiner<SurveyElementTuple> {
    /**
     * Constructs a `CellDefiner` using the provided binding configurator.
     *
     * @param mainBaker a configurator of the main bindings
     */
    public TextCellDefiner(Context context, Supplier<GetFormResponseState> stateRef, Baker.Iface mainBaker) {
        super(mainBaker);
        state = stateRef;
        // The binder runs on every bind of a possibly recycled view, so each step below resets
        // what the previous row left behind: lines, input type, hint, text, adapter and broadcast
        // receiver.
        setMainCellViewBinder((data, view) -> {
            TextView textView = view.findViewById(R.id.survey_2_answer_text_input);
            // only free-text answers (cell type 17) may span several lines
            int lines = data.getCellType() == SurveyMainFragment.CELL_TYPE_ANSWER_TEXT ? data.getAmount() : 1;
            textView.setMinLines(lines);
            // Example: an answer-text row with 4 rows gets minLines 4, no max and the multi-line
            // flag below, while every other row is held to one line. A row count of 0 gives
            // minLines 0 and an unbounded max but no multi-line flag, since that flag needs more
            // than one line.
            textView.setMaxLines(lines == 1 ? 1 : Integer.MAX_VALUE);
            // The item-type slot carries the numeric SurveyTextInputType value.
            int inputType = convertInputType(SurveyTextInputType.findByValue(data.getItemType()));
            if (lines > 1) {
                textView.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                textView.setInputType(inputType);
            }
            textView.setEnabled(!data.getDisabled());
            // group text cells (cell type 19) show the hint on the wrapping layout
            if (data.getCellType() == SurveyMainFragment.CELL_TYPE_GROUP_TEXT) {
                TextInputLayout layout = view.findViewById(R.id.survey_2_answer_text_input_wrapper);
                layout.setHint(data.getText());
            } else {
                textView.setHint(data.getText());
            }

            // Copies the stored answer list, so removing option ids below leaves the state
            // untouched.
            SurveyAnswer answer = state.get().getAnswers().get(data.getParentId());
            List<String> currentAnswers = answer == null ? new LinkedList<>() : new LinkedList<>(answer.answers);
            Set<String> relatedQuestionIds;
            // Option ids are collected only when the row names a question type and has
            // subelements, and removing them leaves the free-text entry. Example: stored [opt1,
            // "other text"] with options {opt1, opt2} leaves ["other text"].
            if (data.getSecondaryText() != null && data.getVector() != null) {
                relatedQuestionIds = Stream.of(data.getVector()).map(SurveySubelementTuple::getId).collect(Collectors.toSet());
            } else {
                relatedQuestionIds = new HashSet<>();
            }
            currentAnswers.removeAll(relatedQuestionIds);

            // The watcher lives only while the field has focus, so setText during binding or after
            // a radio broadcast writes nothing back unless the field is focused. Each focus gain
            // makes a fresh listener and keeps it in the row view's tag, so that focus loss
            // removes exactly that one.
            textView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    TextListener listener = new TextListener();
                    listener.setSelectedQuestion(data.getParentId(), data.getSecondaryText(), relatedQuestionIds, context);
                    textView.addTextChangedListener(listener);
                    view.setTag(listener);
                } else {
                    TextListener listener = (TextListener) view.getTag();
                    if (listener != null) {
                        textView.removeTextChangedListener(listener);
                    }
                }
            });

            // Only the first remaining answer is shown, and null empties a field reused from
            // another row.
            textView.setText(currentAnswers.size() > 0 ? currentAnswers.get(0) : null);
            ArrayAdapter<String> adapter;
            // Suggestions come from the subelement texts only when no question type is given;
            // otherwise the adapter is set to null so a recycled view drops its old suggestions.
            if (data.getSecondaryText() == null && data.getVector() != null) {
                List<String> labelList = Stream.of(data.getVector()).map(SurveySubelementTuple::getText).collect(Collectors.toList());
                adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, labelList);
            } else {
                adapter = null;
            }
            ((MaterialAutoCompleteTextView)textView).setAdapter(adapter);

            // The text view's own tag holds the receiver registered by the previous bind, and
            // unregistering it first stops a recycled view from listening for another question.
            BroadcastReceiver existingReceiver = (BroadcastReceiver) textView.getTag();
            if (existingReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(existingReceiver);
            }
            if (SurveyQuestionType.RADIO.name().equals(data.getSecondaryText())) {
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Clearing focus before setting the text fires the focus listener, which
                        // detaches the watcher, so the null text isn't written back as an empty
                        // answer; post defers both steps to the view's message queue.
                        if (relatedQuestionIds.contains(intent.getStringExtra("ANSWER"))) {
                            textView.post(() -> {
                                textView.clearFocus();
                                textView.setText(null);
                            });
                        }
                    }
                };
                IntentFilter filter = new IntentFilter("org.valrivik.plugin.survey.BROADCAST_RADIO");
                // The category limits delivery to broadcasts sent for this question id, matching
                // the addCategory call in TextListener.
                filter.addCategory(data.getParentId());
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
                textView.setTag(receiver);
            } else {
                // Clears the tag so the next bind finds no receiver to unregister.
                textView.setTag(null);
            }
        });
    }

    /**
     * Maps the survey text input type to Android InputType bits; CAPITALIZE_SENTENCES also turns
     * on auto-correct. Any constant not listed is logged and yields TYPE_NULL.
     */
    private static int convertInputType(SurveyTextInputType type) {
        switch (type) {
            case NUMBER:
                return InputType.TYPE_CLASS_NUMBER;
            case DECIMAL:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case PHONE:
                return InputType.TYPE_CLASS_PHONE;
            case PASSWORD:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case URL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case CAPITALIZE_CHARACTERS:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            case CAPITALIZE_SENTENCES:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            case CAPITALIZE_WORDS:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            case CAPITALIZE_NOTHING:
                return InputType.TYPE_CLASS_TEXT;
        }

        Timber.e(new RuntimeException("Unknown input type"));
        return InputType.TYPE_NULL;
    }

    /**
     * Read through the supplier on every bind and keystroke rather than cached, so the current
     * state object is the one consulted.
     */
    private Supplier<GetFormResponseState> state;

    /**
     * A per-focus TextWatcher that turns each text change into a SurveyAnswer for one question;
     * setSelectedQuestion must run before it is attached, since onTextChanged reads the fields it
     * sets.
     */
    private class TextListener implements TextWatcher {
        private String currentQuestionId;
        private String type;
        private Set<String> options;
        private Context context;

        public void setSelectedQuestion(String currentQuestionId, String type, Set<String> options, Context context) {
            this.currentQuestionId = currentQuestionId;
            this.type = type;
            this.options = options;
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Checkboxes keep every checked option id and replace only the free-text entry.
            // Example: stored [a, "foo"], options {a, b}, typed "food" gives {a, "food"}, and
            // emptying the field gives {a}. Going through a HashSet loses order and duplicates.
            if (SurveyQuestionType.CHECKBOXES.name().equals(type)) {
                SurveyAnswer answer = state.get().getAnswers().get(currentQuestionId);
                Set<String> currentAnswers = answer == null ? new HashSet<>() : new HashSet<>(answer.answers);
                currentAnswers.retainAll(options);
                if (charSequence.length() > 0) {
                    currentAnswers.add(charSequence.toString());
                }
                state.get().getAnswers().put(currentQuestionId, new SurveyAnswer.Builder().answers(new ArrayList<>(currentAnswers)).build());
            } else if (SurveyQuestionType.RADIO.name().equals(type)) {
                // A radio answer is just the typed text, replacing any chosen option. The
                // broadcast tells receivers registered for this question id what was entered, with
                // a null ANSWER when the field is emptied.
                List<String> currentAnswers = charSequence.length() > 0 ? Collections.singletonList(charSequence.toString()) : Collections.emptyList();
                state.get().getAnswers().put(currentQuestionId, new SurveyAnswer.Builder().answers(currentAnswers).build());
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("org.valrivik.plugin.survey.BROADCAST_RADIO")
                        .addCategory(currentQuestionId)
                        .putExtra("ANSWER", charSequence.length() > 0 ? charSequence.toString() : null)
                );
            } else {
                // Any other question type stores the text as its single answer, or an empty list
                // when the field is empty.
                List<String> currentAnswers = charSequence.length() == 0 ? Collections.emptyList() : Collections.singletonList(charSequence.toString());
                state.get().getAnswers().put(currentQuestionId, new SurveyAnswer.Builder().answers(currentAnswers).build());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
