/*
 * Shows a dropdown or multi-selection question as a card that sums up its stored answers, and on
 * tap opens a dialog listing the options as radio or checkbox rows. The dialog's list reuses
 * RadioCellDefiner for option rows, with the row type mapped from the question type through MAP.
 * Single-choice dropdowns also get a leading no-selection row that stores an empty answer. Both
 * kinds of row write into the answer map from the shared state supplier, and closing the dialog
 * rebinds the summary card. Rows whose option submits on check are passed to the submit callback.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.lambdas.TriConsumer;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.SurveyMainFragment;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;

public class DropdownCellDefiner extends CellDefiner<SurveyElementTuple> {

    /**
     * Maps a question type to the row type its options use: multi-selection options become
     * checkboxes and dropdown options become radios. Any other type maps to itself through the
     * default argument of get.
     */
    private static SparseArray<Integer> MAP = new SparseArray<Integer>() {
        {
            put(SurveyQuestionType.MULTI_SELECTION.getValue(), SurveyQuestionType.CHECKBOXES.getValue());
            put(SurveyQuestionType.DROPDOWN.getValue(), SurveyQuestionType.RADIO.getValue());
        }
    };

    /**
     * Kept so showDropDown reaches the same state the binder reads.
     */
    private Supplier<GetFormResponseState> state;

    public DropdownCellDefiner(Context context, Supplier<GetFormResponseState> state, TriConsumer<String, String, String> onUrlClick,
                               Resources resources, RecyclerView recyclerView, Consumer<SurveyElementTuple> onSubmitOnChecked) {
        super(Baker.of(R.layout.survey_2_answer_dropdown));
        this.state = state;
        setMainCellViewBinder((item, cell) -> {
            // Here the title shows secondary text, and its visibility follows the item's flag.
            cell.findViewById(R.id.survey_2_answer_dropdown_title).setVisibility(item.getFlag() ? View.VISIBLE : View.GONE);
            ((TextView) cell.findViewById(R.id.survey_2_answer_dropdown_title)).setText(item.getSecondaryText());
            ((CardView) cell.findViewById(R.id.survey_2_answer_dropdown_card)).setCardBackgroundColor(ContextCompat.getColor(context, item.getDisabled() ? R.color.lighter_gray : R.color.background_floating));
            // Disabled cards ignore taps; the grey background set above marks them.
            cell.findViewById(R.id.survey_2_answer_dropdown_card).setOnClickListener(v -> {
                if (item.getDisabled()) {
                    return;
                }
                // Rebinds this card after the dialog closes, so the summary shows whatever the
                // dialog stored.
                DialogInterface.OnDismissListener onDismiss = dialog -> recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(cell));
                showDropDown(context, item.getParentId(), item.getSecondaryText(), item.getItemType(), onUrlClick, onDismiss,
                        item.getVector(), onSubmitOnChecked, item.getText());
            });
            SurveyAnswer answer = state.get().getAnswers().get(item.getParentId());
            // Option id to label, used both to filter the stored ids and to look up a single
            // label.
            Map<String, String> possibleAnswers = Stream.of(item.getVector()).collect(Collectors.toMap(SurveySubelementTuple::getId, SurveySubelementTuple::getText));
            List<String> list;
            if (answer == null) {
                list = new ArrayList<>();
            } else {
                // Stored ids that are not among the current options are dropped, so they neither
                // count nor show.
                list = Stream.of(answer.answers).filter(possibleAnswers::containsKey).collect(Collectors.toList());
            }
            ((TextView) cell.findViewById(R.id.survey_2_answer_dropdown_text)).setTypeface(null, list.isEmpty() ? Typeface.ITALIC : Typeface.NORMAL);
            String text;
            // Exactly one selection shows its label; any other count uses the count string, e.g.
            // three ids give that text with 3. An empty list is replaced by the item's own text
            // below.
            if (list.size() == 1) {
                text = possibleAnswers.get(list.get(0));
            } else {
                text = resources.getString(R.string.survey_n_items_selected, list.size());
            }
            ((TextView) cell.findViewById(R.id.survey_2_answer_dropdown_text))
                    .setText(list.isEmpty() ? item.getText() : text);
        });
    }

    /**
     * Builds and shows the options dialog. The dialog must be created before the row definers,
     * because their callbacks dismiss it, and both definers are registered before show.
     */
    private void showDropDown(Context context, String parentId, String title, int questionType,
                              TriConsumer<String, String, String> onUrlClick, DialogInterface.OnDismissListener onDismiss,
                              Vector<SurveySubelementTuple> possibleAnswers, Consumer<SurveyElementTuple> onSubmitOnChecked, String noSelectionText) {
        // The list is the dialog's whole content, with a toolbar as its custom title.
        RecyclerView recyclerView = new RecyclerView(context);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.ValriVikDialogTheme);
        MaterialToolbar toolbar = new MaterialToolbar(context);
        toolbar.setTitle(title);
        builder.setView(recyclerView);
        builder.setCustomTitle(toolbar);

        // Multi-selection dropdowns get an OK button that just closes the dialog
        if (questionType == SurveyQuestionType.MULTI_SELECTION.getValue()) {
            // Nothing is committed here because each checkbox toggle already writes the answer
            // map.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            });
        }

        RecyclerAdapter<SurveyElementTuple> adapter = new RecyclerAdapter<>(new SpacerCellDefiner<>(context, x -> 7));
        // Each tuple's cell type picks its definer: answer rows and the no-selection row get their
        // own below.
        adapter.setViewTypeMapper(SurveyElementTuple::getCellType);
        recyclerView.setAdapter(adapter);
        // Set up before any row is bound, so the recycler listener sees every row. The returned
        // runnable runs on dismiss and unregisters the broadcast receivers that radio rows
        // register.
        Runnable receiversRelease = RadioCellDefiner.receiversRelease(recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        List<SurveyElementTuple> items = adapter.getItems();

        // Only single-choice dropdowns get the no-selection row, placed first. The third argument
        // is whether any option submits on check.
        if (questionType == SurveyQuestionType.DROPDOWN.getValue()) {
            SurveyElementTuple noItem = SurveyElementTuple.forNoSelection(
                    parentId,
                    noSelectionText,
                    possibleAnswers != null && Stream.of(possibleAnswers).anyMatch(x -> x.getOnCheckedSubmit()));
            items.add(noItem);
        }

        Stream.of(possibleAnswers).forEach(x -> {
            // For example, a DROPDOWN question yields RADIO rows, which close the dialog when
            // picked.
            int mapped = MAP.get(questionType, questionType);
            items.add(SurveyElementTuple.forAnswerRadio(parentId, x.getId(), x.getText(), x.getUrl(), mapped, false, x.getOnCheckedSubmit(), false));
        });

        // However the dialog closes, receivers are released first, then the card is rebound.
        builder.setOnDismissListener(dialog -> {
            receiversRelease.run();
            onDismiss.onDismiss(dialog);
        });
        AlertDialog dialog = builder.create();

        // Rows flagged submit-on-check go to the submit callback. A radio pick also dismisses the
        // dialog, while checkbox rows leave it open for more choices.
        CellDefiner<SurveyElementTuple> radioCellDefiner = new RadioCellDefiner(context, state, onUrlClick, item -> {
            if (item.getFlag()) {
                onSubmitOnChecked.accept(item);
            }
            if (item.getItemType() == SurveyQuestionType.RADIO.getValue()) {
                dialog.dismiss();
            }
        }, null);
        // cell type 15: answer rows
        adapter.setCellDefinerForType(SurveyMainFragment.CELL_TYPE_ANSWER_RADIO, radioCellDefiner);

        Consumer<SurveyElementTuple> handleNoneClick = item -> {
            // Stores an empty list rather than removing the entry; the card's binder shows that
            // the same as no answer.
            state.get().getAnswers().put(parentId, new SurveyAnswer.Builder().answers(Collections.emptyList()).build());
            if (item.getFlag()) {
                onSubmitOnChecked.accept(item);
            }
            dialog.dismiss();
        };

        // Reuses the radio layout but hides the info and toggle views. The indicator is checked
        // when the question has no answer or an empty one, and both an indicator tap and a row tap
        // run handleNoneClick.
        CellDefiner<SurveyElementTuple> noneCellDefiner = new CellDefiner<>(Baker.of(R.layout.survey_2_answer_radio),
                new int[] {R.id.survey_2_answer_radio_text, R.id.survey_2_answer_radio_info, R.id.survey_2_answer_radio_toggle, R.id.survey_2_answer_radio_indicator},
                (viewId, item, cell) -> {
                    if (viewId == R.id.survey_2_answer_radio_text) {
                        ((TextView) cell).setText(noSelectionText);
                        ((TextView) cell).setTypeface(null, Typeface.ITALIC);
                    } else if (viewId == R.id.survey_2_answer_radio_indicator) {
                        SurveyAnswer answer = state.get().getAnswers().get(parentId);
                        ((CompoundButton) cell).setChecked(answer == null || answer.answers.isEmpty());
                        cell.setOnClickListener(v -> handleNoneClick.accept(item));
                    } else {
                        cell.setVisibility(View.GONE);
                    }
                },
                handleNoneClick);

        // cell type 0: the "no selection" row
        adapter.setCellDefinerForType(0, noneCellDefiner);

        dialog.show();
    }
}
