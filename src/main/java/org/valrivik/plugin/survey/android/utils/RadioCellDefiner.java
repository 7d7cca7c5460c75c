/*
 * Binds one answer option as a checkbox or radio row and keeps the question's entry in the shared
 * answer map in step with the user's choice. Checkbox rows add or remove their id in the
 * question's answer set, first asking for notification permission where an option needs it. Radio
 * rows store their id as the only answer and announce it through a local broadcast that carries
 * the question's parent id as a category. The other rows of that question check or uncheck
 * themselves through receivers kept in their indicators' tags. receiversRelease unregisters those
 * receivers when a list is discarded.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.utils.lambdas.TriConsumer;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;

public class RadioCellDefiner extends CellDefiner<SurveyElementTuple> {

    /**
     * Action and extra key of the local broadcast; the parent id is added as a category, so only
     * rows of the same question receive it.
     */
    public static final String BROADCAST_RADIO = "org.valrivik.plugin.survey.BROADCAST_RADIO";
    public static final String BROADCAST_ANSWER_KEY = "ANSWER";

    /**
     * The first binder fills each listed child view; the second makes the whole row clickable.
     */
    public RadioCellDefiner(
            Context context, Supplier<GetFormResponseState> state, TriConsumer<String, String, String> defaultOnUrlClick,
            Consumer<SurveyElementTuple> onAnswerSubmitOnChecked, Consumer<SurveyElementTuple> onChoosePermission) {
        super(Baker.of(R.layout.survey_2_answer_radio),
                new int[] {R.id.survey_2_answer_radio_text, R.id.survey_2_answer_radio_info, R.id.survey_2_answer_radio_toggle, R.id.survey_2_answer_radio_indicator},
                (viewId, item, cell) -> {
                    if (viewId == R.id.survey_2_answer_radio_text) {
                        ((TextView) cell).setText(item.getText());
                        ((TextView) cell).setTextColor(ContextCompat.getColor(context, item.getDisabled() ? R.color.darker_gray : R.color.primary_text_light));
                    } else if (viewId == R.id.survey_2_answer_radio_info) {
                        // The info button shows only for options with a URL and reports parent id,
                        // item id and URL.
                        cell.setVisibility(item.getUrl() != null ? View.VISIBLE : View.GONE);
                        cell.setOnClickListener(v -> defaultOnUrlClick.accept(item.getParentId(), item.getItemId(), item.getUrl()));
                    } else if (viewId == R.id.survey_2_answer_radio_toggle) {
                        // Hidden and detached first, so a recycled view from a radio row shows no
                        // toggle and runs no old listener when setChecked runs below.
                        cell.setVisibility(View.GONE);
                        CompoundButton button = (CompoundButton) cell;
                        button.setOnCheckedChangeListener(null);
                        if (item.getItemType() == SurveyQuestionType.CHECKBOXES.getValue()) {
                            cell.setVisibility(View.VISIBLE);
                            cell.setEnabled(!item.getDisabled());
                            SurveyAnswer answer = state.get().getAnswers().get(item.getParentId());
                            // A checkbox shows as checked only if its id is stored and, for an
                            // option that needs notifications, notifications are enabled.
                            button.setChecked(answer != null && answer.answers.contains(item.getItemId()) && (!item.getRequireNotifPermission() || GlobalContext.areNotificationsEnabled(context)));
                            button.setOnCheckedChangeListener((b, checked) -> {
                                SurveyAnswer currentAnswer = state.get().getAnswers().get(item.getParentId());
                                // Built from the answer as it is at toggle time, not bind time, so
                                // toggles made on other rows are kept; duplicates collapse and
                                // order is not kept.
                                Set<String> answers = currentAnswer == null ? new HashSet<>() : new HashSet<>(currentAnswer.answers);
                                if (item.getRequireNotifPermission()) {
                                    // Without permission nothing is stored and the permission
                                    // callback runs instead.
                                    if (!GlobalContext.areNotificationsEnabled(context)) {
                                        onChoosePermission.accept(item);
                                        return;
                                    }
                                }
                                if (checked) {
                                    answers.add(item.getItemId());
                                } else {
                                    answers.remove(item.getItemId());
                                }
                                // Stores the set as a new list and notifies the callback on every
                                // stored toggle, checked or unchecked.
                                state.get().getAnswers().put(item.getParentId(), new SurveyAnswer.Builder().answers(new ArrayList<>(answers)).build());
                                onAnswerSubmitOnChecked.accept(item);
                            });
                        }
                    } else if (viewId == R.id.survey_2_answer_radio_indicator) {
                        cell.setVisibility(View.GONE);
                        CompoundButton button = (CompoundButton) cell;
                        // Cleared before setChecked below, so the bind itself is not taken as a
                        // user pick that stores and broadcasts.
                        button.setOnCheckedChangeListener(null);
                        // The tag holds the receiver from the previous bind. It is unregistered
                        // first so a recycled view stops following its old question, even as a
                        // checkbox row, and receivers do not pile up.
                        BroadcastReceiver previousBroadcastReceiver = (BroadcastReceiver) cell.getTag();
                        if (previousBroadcastReceiver != null) {
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(previousBroadcastReceiver);
                        }
                        if (item.getItemType() == SurveyQuestionType.RADIO.getValue()) {
                            cell.setVisibility(View.VISIBLE);
                            cell.setEnabled(!item.getDisabled());
                            SurveyAnswer answer = state.get().getAnswers().get(item.getParentId());
                            button.setChecked(answer != null && answer.answers.contains(item.getItemId()));
                            // Only a check is handled. Unchecking comes from another row's
                            // broadcast, so it stores nothing.
                            button.setOnCheckedChangeListener((b, checked) -> {
                                if (checked) {
                                    state.get().getAnswers().put(item.getParentId(), new SurveyAnswer.Builder().answers(Collections.singletonList(item.getItemId())).build());
                                    Intent intent = new Intent(RadioCellDefiner.BROADCAST_RADIO);
                                    intent.addCategory(item.getParentId());
                                    intent.putExtra(BROADCAST_ANSWER_KEY, item.getItemId());
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    onAnswerSubmitOnChecked.accept(item);
                                }
                            });
                            // Each radio row checks itself only when the announced id is its own,
                            // e.g. picking option B unchecks option A in every shown row of that
                            // question.
                            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    String answer = intent.getStringExtra(BROADCAST_ANSWER_KEY);
                                    // Cleared "Other" text sends a null answer, which unchecks
                                    // every row.
                                    button.setChecked(item.getItemId().equals(answer));
                                }
                            };
                            // Kept in the tag so the next bind or receiversRelease can unregister
                            // it.
                            cell.setTag(broadcastReceiver);
                            IntentFilter filter = new IntentFilter(BROADCAST_RADIO);
                            filter.addCategory(item.getParentId());
                            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
                        }
                    }
                },
                (item, cell) -> cell.setOnClickListener(v -> {
                    // Disabled rows ignore taps.
                    if (item.getDisabled()) {
                        return;
                    }
                    if (item.getItemType() == SurveyQuestionType.CHECKBOXES.getValue()) {
                        // Flipping the button runs its change listener, which stores the answer.
                        CompoundButton button = cell.findViewById(R.id.survey_2_answer_radio_toggle);
                        button.setChecked(!button.isChecked());
                    } else if (item.getItemType() == SurveyQuestionType.RADIO.getValue()) {
                        // A radio tap does not touch the button. The broadcast reaches this row's
                        // own receiver, which checks it, and the change listener then stores the
                        // id and broadcasts again. That second broadcast changes no row, so no
                        // further listener fires.
                        Intent intent = new Intent(RadioCellDefiner.BROADCAST_RADIO);
                        intent.addCategory(item.getParentId());
                        intent.putExtra(BROADCAST_ANSWER_KEY, item.getItemId());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }));
    }

    /**
     * Keeps the rows that the list recycles, and returns what unregisters the receivers that its
     * rows keep in their views' tags, for when the list is dropped: it removes the list's adapter,
     * which recycles the rows still shown.
     */
    public static Runnable receiversRelease(RecyclerView recyclerView) {
        // Holds each distinct row view that has been recycled at least once.
        Set<View> rows = new HashSet<>();
        recyclerView.addRecyclerListener(holder -> rows.add(holder.itemView));
        return () -> {
            // Must come before the loop, so the rows still on screen reach the recycler listener
            // and join the set.
            recyclerView.setAdapter(null);
            for (View row : rows) {
                unregisterTaggedReceivers(recyclerView.getContext(), row);
            }
        };
    }

    /**
     * Walks the view tree depth-first, because the receiver sits in the indicator's tag, below the
     * row view itself.
     */
    private static void unregisterTaggedReceivers(Context context, View view) {
        // The instanceof check also passes over empty tags and tags of other kinds.
        if (view.getTag() instanceof BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver((BroadcastReceiver) view.getTag());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unregisterTaggedReceivers(context, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
