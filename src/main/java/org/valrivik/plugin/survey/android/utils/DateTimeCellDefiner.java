/*
 * Binds a survey date, time or date-and-time question to a dropdown-style card, and opens pickers
 * that write the chosen value back into the shared answer map. Each bind reads the question's
 * stored answer from the state supplier. It parses the first string with one of the server
 * patterns and shows it through the platform's localized formatters, or shows a no-selection text
 * in italics. A tap opens the date picker, the time picker, or the date picker chained to the time
 * picker. A confirmed value replaces the answer under the question's parent id, and the adapter
 * then rebinds the row; the delete button removes the answer and rebinds the same way.
 */
package org.valrivik.plugin.survey.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.platform.android.utils.DialogUtils2;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class DateTimeCellDefiner extends CellDefiner<SurveyElementTuple> {

    /**
     * Answers are kept as strings in these patterns. The pickers write them and the binder parses
     * them back, so a change to one pattern must hold on both sides.
     */
    private static final DateTimeFormatter SERVER_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SERVER_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * The combined pattern is the date pattern, one space, then the time pattern. showTimePicker
     * builds it by joining the two with that space, and showDatePicker splits it on that space.
     */
    public static final DateTimeFormatter SERVER_DATE_AND_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Registers one binder for the shared dropdown layout. All the work runs inside it on each
     * bind, so every click closure captures that bind's item, cell and answer list.
     */
    public DateTimeCellDefiner(Context context, Supplier<GetFormResponseState> state, RecyclerView recyclerView, Resources resources) {
        super(Baker.of(R.layout.survey_2_answer_dropdown));
        setMainCellViewBinder((item, cell) -> {
            // The title's visibility follows whether secondary text exists, while its text is the
            // item's primary text.
            cell.findViewById(R.id.survey_2_answer_dropdown_title)
                    .setVisibility(item.getSecondaryText() == null ? View.GONE : View.VISIBLE);
            ((TextView) cell.findViewById(R.id.survey_2_answer_dropdown_title)).setText(item.getText());
            // Answers are keyed by the question's parent id. A missing entry means unanswered and
            // gives an empty list, which drives the italic placeholder, the hidden delete button
            // and the visible triangle below.
            SurveyAnswer answer = state.get().getAnswers().get(item.getParentId());
            List<String> list;
            if (answer == null) {
                list = new ArrayList<>();
            } else {
                // Only the first stored string is used, both for display and as the picker's
                // starting value.
                list = Stream.of(answer.answers).collect(Collectors.toList());
            }
            ((TextView) cell.findViewById(R.id.survey_2_answer_dropdown_text)).setTypeface(null, list.isEmpty() ? Typeface.ITALIC : Typeface.NORMAL);
            String text = resources.getString(R.string.survey_dropdown_noselection);
            if (!list.isEmpty()) {
                // The item type picks the parse pattern; any type other than DATE or TIME is
                // handled as date and time.
                if (item.getItemType() == SurveyQuestionType.DATE.getValue()) {
                    // A date answer becomes local midnight in the device zone, turned into epoch
                    // millis for the formatter.
                    LocalDateTime dateTime = LocalDate.parse(list.get(0), SERVER_DATE_FORMAT).atStartOfDay();
                    text = DateFormatUtils.formatDate(context, dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                } else if (item.getItemType() == SurveyQuestionType.TIME.getValue()) {
                    // A time answer is placed on today's date only to get an instant the time
                    // formatter accepts; the date part is not shown.
                    LocalDateTime dateTime = LocalTime.parse(list.get(0), SERVER_TIME_FORMAT).atDate(LocalDate.now());
                    text = DateFormatUtils.formatTime(context, dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                } else {
                    LocalDateTime dateTime = LocalDateTime.parse(list.get(0), SERVER_DATE_AND_TIME_FORMAT);
                    text = DateFormatUtils.formatDateTime(context, dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), false);
                }
            }
            ((TextView) cell.findViewById(R.id.survey_2_answer_dropdown_text)).setText(text);
            // Delete and triangle never show together: delete when answered, triangle when empty.
            cell.findViewById(R.id.survey_answer_dropdown_delete)
                    .setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            cell.findViewById(R.id.survey_2_answer_dropdown_triangle)
                    .setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            cell.findViewById(R.id.survey_answer_dropdown_delete)
                    .setOnClickListener(v -> {
                        // Removing the entry returns the row to the unanswered state; the adapter
                        // then rebinds this row at its current position.
                        state.get().getAnswers().remove(item.getParentId());
                        recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(cell));
                    });
            // Question limits come from the item's vector as id-to-text pairs, read by the pickers
            // under keys such as MIN_DATE or MAX_TIME. A null vector gives an empty map, so every
            // limit is absent.
            Map<String, String> extraSettings = item.getVector() == null ? Collections.emptyMap() : Stream.of(item.getVector()).collect(Collectors.toMap(SurveySubelementTuple::getId, SurveySubelementTuple::getText));
            ((CardView) cell.findViewById(R.id.survey_2_answer_dropdown_card)).setCardBackgroundColor(ContextCompat.getColor(context, item.getDisabled() ? R.color.lighter_gray : R.color.background_floating));
            // Disabled items get a grey card and ignore taps.
            cell.findViewById(R.id.survey_2_answer_dropdown_card).setOnClickListener(v -> {
                if (item.getDisabled()) {
                    return;
                }
                // Captured at bind time; with no answer the pickers start from the current date or
                // time.
                String answerToShow = list.isEmpty() ? null : list.get(0);
                // Rebinds this row; the pickers run it right after storing an answer.
                Runnable onDismiss = () -> recyclerView.getAdapter().notifyItemChanged(recyclerView.getChildAdapterPosition(cell));
                if (item.getItemType() == SurveyQuestionType.DATE.getValue()) {
                    showDatePicker(context, item.getParentId(), state, onDismiss, answerToShow, false, extraSettings);
                } else if (item.getItemType() == SurveyQuestionType.TIME.getValue()) {
                    showTimePicker(context, item.getParentId(), state, onDismiss, answerToShow, null, extraSettings);
                } else {
                    // Date-and-time questions start with the date picker, which then hands off to
                    // the time picker.
                    showDatePicker(context, item.getParentId(), state, onDismiss, answerToShow, true, extraSettings);
                }
            });
        });
    }

    /**
     * Opens the platform date picker at the stored date, or today. For a date question the picked
     * date is stored at once. For date and time it passes the formatted date to showTimePicker,
     * which stores the combined string. MIN_DATE and MAX_DATE, in the server date pattern, become
     * epoch-millis limits, or null when absent.
     */
    static void showDatePicker(Context context, String parentId, Supplier<GetFormResponseState> state, Runnable onDismiss,
                               @Nullable String answerToShow, boolean withTime, Map<String, String> extraSettings) {
        LocalDate now = LocalDate.now();
        // For a date-and-time answer, only its date part seeds the picker.
        DialogUtils2.showDatePicker(context,
                answerToShow == null ? now : (withTime ? LocalDateTime.parse(answerToShow, SERVER_DATE_AND_TIME_FORMAT).toLocalDate() : LocalDate.parse(answerToShow, SERVER_DATE_FORMAT)),
                newDate -> {
                    if (withTime) {
                        // Splitting on the single space takes the time half of a stored
                        // date-and-time answer to seed the time picker.
                        showTimePicker(context, parentId, state, onDismiss, answerToShow == null ? null : answerToShow.split(" ")[1],
                                newDate.format(SERVER_DATE_FORMAT), extraSettings);
                    } else {
                        // A one-element list replaces any earlier answer for this question.
                        state.get().getAnswers().put(parentId, new SurveyAnswer.Builder().answers(Collections.singletonList(newDate.format(SERVER_DATE_FORMAT))).build());
                        onDismiss.run();
                    }
                }, getLongMillisFromStringDate(extraSettings.get("MIN_DATE")), getLongMillisFromStringDate(extraSettings.get("MAX_DATE")));
    }

    /**
     * Opens the time picker at the stored time or now, checks the pick against MIN_TIME and
     * MAX_TIME, then either stores it or shows an error and reopens. A non-null date makes this
     * part of a date-and-time answer; null means a time-only question.
     */
    static void showTimePicker(Context context, String parentId, Supplier<GetFormResponseState> state, Runnable onDismiss,
                               @Nullable String answerToShow, String date, Map<String, String> extraSettings) {
        DialogUtils2.showTimePicker(context, answerToShow == null ? LocalTime.now() : LocalTime.parse(answerToShow, SERVER_TIME_FORMAT), newTime -> {
            String timeString = newTime.format(SERVER_TIME_FORMAT);
            String min = extraSettings.get("MIN_TIME");
            String max = extraSettings.get("MAX_TIME");
            GlobalContext applicationContext = (GlobalContext) context.getApplicationContext();
            Locale currentLocale = applicationContext.getCurrentLocale();
            DateTimeFormatter format = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(currentLocale);
            String errorMsg = null;
            // The limits are compared as strings. With the zero-padded HH:mm:ss pattern, text
            // order equals time order, e.g. "09:15:00" sorts before "10:00:00". When both checks
            // apply, the max message overwrites the min one.
            if (min != null && timeString.compareTo(min) < 0) {
                // The limit is parsed with the default ISO time format and shown in the app's
                // current locale, medium style.
                errorMsg = context.getString(R.string.survey_time_before_min, format.format(LocalTime.parse(min)));
            }
            if (max != null && timeString.compareTo(max) > 0) {
                errorMsg = context.getString(R.string.survey_time_after_max, format.format(LocalTime.parse(max)));
            }
            if (errorMsg != null) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                // Reopens with the original answerToShow, not the rejected time, so the picker
                // starts where it did the first time.
                showTimePicker(context, parentId, state, onDismiss, answerToShow, date, extraSettings);
            } else {
                // With a date this gives the date, a space, then the time, matching
                // SERVER_DATE_AND_TIME_FORMAT; without one it is the time alone.
                String answer = (date == null ? "" : (date + " ")) + timeString;
                state.get().getAnswers().put(parentId, new SurveyAnswer.Builder().answers(Collections.singletonList(answer)).build());
                onDismiss.run();
            }
        });
    }

    /**
     * Turns a server-pattern date limit into epoch millis at local midnight in the device zone.
     * Null passes through as null, meaning no limit.
     */
    private static Long getLongMillisFromStringDate(String date) {
        if (date == null) {
            return null;
        }
        return LocalDate.parse(date, SERVER_DATE_FORMAT).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
