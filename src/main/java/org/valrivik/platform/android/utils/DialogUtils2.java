package org.valrivik.platform.android.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.javatuples.Triplet;
import org.valrivik.platform.android.R;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;

/**
 * Dialog-related utilities.
 */

public class DialogUtils2 {

    /**
     * View types read from the first value of each Triplet (see setViewTypeMapper below). Each
     * value must match the definer registered for it.
     */
    private final static int CELL_TYPE_RADIO_ITEM = 0;
    private final static int CELL_TYPE_MESSAGE = 1;
    private final static int CELL_TYPE_SPACER = 2;

    /**
     * Displays a dialog with a list of toggleable settings.
     *
     * @param context  The context
     * @param onCreate Any additional options you would like to set
     * @param prefs    The items to display
     * @param holderOf Maps each item to its setting holder
     */
    public static <T> void showTogglePopup(
            Context context, Consumer<AlertDialog.Builder> onCreate,
            List<T> prefs, Function<T, BooleanSettingHolder> holderOf) {
        // The dialog is shown here and not returned, so callers cannot dismiss it themselves.
        RecyclerView recyclerView = new RecyclerView(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);
        builder.setView(recyclerView);

        // Runs after setView, so onCreate can set a title and buttons or replace the list view.
        onCreate.accept(builder);

        RecyclerAdapter<T> adapter =
                new RecyclerAdapter<>(BooleanSettingHolder.getCellDefiner(holderOf));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter.setItems(prefs);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same setup as showTogglePopup, but the dialog is returned unshown.
     */
    public static <T> AlertDialog createDialog(
            Context context, Consumer<AlertDialog.Builder> onCreate,
            List<T> contents, CellDefiner<T> cellDefiner) {
        RecyclerView recyclerView = new RecyclerView(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);

        RecyclerAdapter<T> adapter = new RecyclerAdapter<>(cellDefiner);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter.setItems(contents);

        builder.setView(recyclerView);
        onCreate.accept(builder);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Shows a simple alert popup.
     *
     * @param context Current context
     * @param title   Title to set to the dialog (can be null)
     * @param message Dialog's message (can be null)
     */
    public static void alert(@NonNull Context context, @Nullable CharSequence title,
                             @Nullable CharSequence message, @Nullable Runnable onDismiss) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);

        // The toolbar is attached as a custom title only when a title is given.
        MaterialToolbar toolbar = new MaterialToolbar(context);
        toolbar.setTitle(title);

        if (title != null)
            dialogBuilder.setCustomTitle(toolbar);

        if (message != null)
            dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(R.string.sdk_ok, (dialog, whichButton) -> dialog.dismiss());

        AlertDialog alert = dialogBuilder.create();
        alert.setCanceledOnTouchOutside(true);
        // Runs on every dismissal: the OK button, a tap outside, or back.
        alert.setOnDismissListener(
                dialog -> {
                    if (onDismiss != null)
                        onDismiss.run();
                }
        );
        alert.show();
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param context         Current context
     * @param title           Dialog's title (can be null)
     * @param message         Dialog's message (can be null)
     * @param confirmCallback Callback receiving whether the user confirmed the action
     */
    public static void confirm(@NonNull Context context, @Nullable CharSequence title,
                               @Nullable CharSequence message, Consumer<Boolean> confirmCallback) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);
        MaterialToolbar toolbar = new MaterialToolbar(context);
        toolbar.setTitle(title);

        if (title != null)
            dialog.setTitle(title);

        if (message != null)
            dialog.setMessage(message);

        dialog.setPositiveButton(context.getString(R.string.sdk_ok),
                (dialogInterface, which) -> confirmCallback.accept(true));

        dialog.setNegativeButton(context.getString(R.string.sdk_cancel),
                (dialogInterface, which) -> confirmCallback.accept(false));

        AlertDialog alert = dialog.create();
        // Back and outside taps cannot close this dialog. The user must press a button, so
        // confirmCallback receives either true or false.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Shows a popup with an input field.
     *
     * @param activity  Activity to show the dialog in
     * @param title     Dialog's title (can be null)
     * @param message   Dialog's message (can be null)
     * @param withInput Lambda to execute onClick with the input value
     * @param onCreate  Lambda to execute on the created EditText
     */
    public static void showInputDialog(@NonNull Activity activity,
                                       @Nullable CharSequence title, @Nullable CharSequence message,
                                       Consumer<String> withInput,
                                       Consumer<EditText> onCreate) {

        // Inflated without a parent, because the AlertDialog becomes its container.
        View inputLayout = activity.getLayoutInflater().inflate(R.layout.sdk_2_input_container, null);
        final EditText input = inputLayout.findViewById(R.id.sdk_2_dialog_input);
        TextView messageView = inputLayout.findViewById(R.id.sdk_2_dialog_message);

        if (message != null)
            messageView.setText(message);
        else
            messageView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ValriVikDialogTheme)
                .setView(inputLayout);
        if (title != null) {
            MaterialToolbar toolbar = new MaterialToolbar(activity);
            toolbar.setTitle(title);
            builder.setCustomTitle(toolbar);
        }
        builder.setPositiveButton(R.string.sdk_ok,
                        (dialog, whichButton) -> {
                            // Same submit path as the keyboard's Done action below.
                            withInput.accept(input.getText().toString());
                            dialog.dismiss();
                        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Done submits and closes. Other editor actions return false so default handling still
        // applies.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                withInput.accept(input.getText().toString());
                dialog.dismiss();
                return true;
            }
            return false;
        });
        // Cleared before onCreate, so onCreate can prefill text or set a hint or input type.
        input.setText("");
        onCreate.accept(input);
        input.requestFocus();
        // Delayed by 100 ms so the keyboard is requested after the dialog is showing and the field
        // holds focus. The system service may be null, so it is checked first.
        input.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                },
                100);
        dialog.show();
    }

    /**
     * Shows a dialog with a list of radio items, one of which is checked.
     *
     * @param context          The activity.
     * @param selectables      Mapping from a selectable's value to its displayed name.
     * @param title            The dialog's title.
     * @param selected         The currently selected item. Should be in the key set of selectables.
     * @param onItemSelected   Callback executed on item selection.
     * @param order            Comparator used to order the items in the dialog.
     * @param <T>              The type of the checkable values in the list.
     */
    public static <T> void showSingleChoiceDialog(
            Context context, Map<T, ? extends CharSequence> selectables,
            CharSequence title, CharSequence message, T selected,
            Consumer<T> onItemSelected, Comparator<? super T> order) {
        // Keys are copied into a new list so sorting leaves the map untouched.
        List<T> items = new LinkedList<>(selectables.keySet());
        Collections.sort(items, order);
        // Names line up by index with the sorted items, which the NS variant relies on.
        List<? extends CharSequence> names = MapUtils.extractValuesInOrder(selectables, items);

        // If selected is not a key, indexOf gives -1 and no item is checked.
        showSingleChoiceDialogNS(context, title, message, selected, onItemSelected, items, names);
    }

    /**
     * Creates a dialog with a list of radio items, one of which is checked.
     *
     * @param context          The activity.
     * @param onCreate         Any additional options to set on the builder.
     * @param selected         The currently selected item. Should be in the selectables list.
     * @param onItemSelected   Callback executed on item selection.
     * @param selectables      The items to select from.
     * @param selectableNames  The items names.
     * @param <T>              The type of the checkable values in the list.
     * @return The created dialog.
     */
    public static <T> AlertDialog showSingleChoiceDialogNS(
            Context context, Consumer<AlertDialog.Builder> onCreate,
            T selected, Consumer<T> onItemSelected,
            List<T> selectables, List<? extends CharSequence> selectableNames) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);
        onCreate.accept(builder);

        // -1 when selected is absent, which leaves every item unchecked. selectables and
        // selectableNames must be parallel lists of equal length.
        int selectedIdx = selectables.indexOf(selected);

        builder.setSingleChoiceItems(selectableNames.toArray(new CharSequence[0]), selectedIdx, (dialog, which) -> {
            // "which" is the position in selectableNames, used as the index into selectables.
            onItemSelected.accept(selectables.get(which));
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        return alert;
    }
    /**
     * Shows a dialog with a list of radio items, one of which is checked.
     *
     * @param context          The activity.
     * @param title            The dialog's title.
     * @param selected         The currently selected item. Should be in the selectables list.
     * @param onItemSelected   Callback executed on item selection.
     * @param selectables      The items to select from.
     * @param selectableNames  The items names.
     * @param <T>              The type of the checkable values in the list.
     */
    public static <T> void showSingleChoiceDialogNS(
            Context context, CharSequence title, CharSequence message, T selected, Consumer<T> onItemSelected,
            List<T> selectables, List<? extends CharSequence> selectableNames) {

        // -1 when selected is not in the list, so no radio indicator is checked.
        int selectedIdx = selectables.indexOf(selected);

        MaterialToolbar toolbar = new MaterialToolbar(context);
        toolbar.setTitle(title);

        RecyclerView recyclerView = new RecyclerView(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ValriVikDialogTheme);
        if (title != null)
            builder.setCustomTitle(toolbar);
        builder.setView(recyclerView);

        // Created before the adapter so the click handlers can dismiss it.
        final AlertDialog dialog = builder.create();

           // Each Triplet holds the view type, the displayed text and the index into selectables.
           // Message and spacer rows carry a null index and never read it.
           RecyclerAdapter<Triplet<Integer, String, Integer>> adapter = // Type (used for layout), Selection name, Index in list
                   new RecyclerAdapter<>(
                           new CellDefiner<>(
                                   Baker.of(R.layout.sdk_radio_text),
                                   new int[]{R.id.sdk_2_radio_text, R.id.sdk_2_radio_indicator},
                                   (id, triplet, view) -> {
                                       if (id == R.id.sdk_2_radio_text) {
                                           TextView text = (TextView)view;
                                           text.setText(triplet.getValue1());
                                       } else if (id == R.id.sdk_2_radio_indicator) {
                                           RadioButton indicator = (RadioButton)view;
                                           indicator.setChecked(triplet.getValue2() == selectedIdx);
                                           // The radio button takes its own clicks, so the row's
                                           // listener would not fire for taps on it. It therefore
                                           // selects the item too.
                                           view.setOnClickListener((v) -> {
                                               onItemSelected.accept(selectables.get(triplet.getValue2()));
                                               dialog.dismiss();
                                           });
                                       }
                                   }, (triplet, itemView) -> {
                               itemView.setOnClickListener(v -> {
                                   onItemSelected.accept(selectables.get(triplet.getValue2()));
                                   dialog.dismiss();
                               });
                               // Gives each row the theme's selectable background as foreground
                               // press feedback.
                               ViewUtils.setForegroundCompat(itemView, ThemeUtils.getSelectableItemBackground(context));
                           })
                   );
        // The message row reuses the radio layout with the indicator hidden.
        adapter.setCellDefinerForType(CELL_TYPE_MESSAGE, new CellDefiner<>(
                Baker.of(R.layout.sdk_radio_text),
                new int[]{R.id.sdk_2_radio_text, R.id.sdk_2_radio_indicator},
                (id, triplet, view) -> {
                    if (id == R.id.sdk_2_radio_text) {
                        TextView text = (TextView)view;
                        text.setText(triplet.getValue1());
                    } else if (id == R.id.sdk_2_radio_indicator)
                        view.setVisibility(View.GONE);
                }));

        // Spacer rows, placed before and after the choices. Every spacer gets the same value 7.
        adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(context, s -> 7));
        adapter.setViewTypeMapper(Triplet::getValue0);

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        List<Triplet<Integer, String, Integer>> triplets = new ArrayList<>();
        // Row order: optional message, spacer, one row per name, spacer.
        if (message != null)
            triplets.add(new Triplet<>(CELL_TYPE_MESSAGE, message.toString(), null));
        triplets.add(new Triplet<>(CELL_TYPE_SPACER, null, null));
        // Each row keeps its own position, even when two names are equal.
        triplets.addAll(Stream.range(0, selectableNames.size()).map(i ->
                new Triplet<>(CELL_TYPE_RADIO_ITEM, selectableNames.get(i).toString(), i)).collect(Collectors.toList()));
        triplets.add(new Triplet<>(CELL_TYPE_SPACER, null, null));

        adapter.setItems(triplets);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Shows a date picker dialog set to the given date, with given callback executed on selection.
     *
     * @param context   The current context
     * @param date      The date to initialize the picker to
     * @param onDateSet The callback to execute once a date is selected
     * @param minDate   The minimum allowable date, in millis, null if none
     * @param maxDate   The max allowable date, in millis, null if none
     */
    public static void showDatePicker(Context context, @Nullable LocalDate date,
                                      Consumer<LocalDate> onDateSet, @Nullable Long minDate, @Nullable Long maxDate) {
        // A null date opens the picker on today.
        if (date == null)
            date = LocalDate.now();
        DatePickerDialog picker = new DatePickerDialog(context,
                (view, year, month, day) -> {
                    // Results that arrive when the picker view is no longer shown are ignored.
                    if (!view.isShown())
                        return;
                    // The picker's month is 0-based and LocalDate's is 1-based. For example, March
                    // arrives as 2 and becomes 3.
                    onDateSet.accept(LocalDate.of(year, month + 1, day));
                },
                date.getYear(),
                date.getMonthValue()-1,
                date.getDayOfMonth());
        // Bounds are epoch milliseconds. A null bound leaves that side unlimited.
        if (minDate != null)
            picker.getDatePicker().setMinDate(minDate);
        if (maxDate != null)
            picker.getDatePicker().setMaxDate(maxDate);
        picker.show();

    }

    /**
     * Shows a time picker dialog set to the given time, with given callback executed on selection.
     *
     * @param context   The current context
     * @param time      The time to initialize the picker to
     * @param onTimeSet The callback to execute once a time is selected
     */
    public static void showTimePicker(Context context, @Nullable LocalTime time, Consumer<LocalTime> onTimeSet) {
        // A null time opens the picker on the current time.
        if (time == null) time = LocalTime.now();

        TimePickerDialog timePicker = new TimePickerDialog(context,
                (view, hour, min) -> {
                    // Results that arrive when the picker view is no longer shown are ignored.
                    if (!view.isShown())
                        return;
                    // Seconds and nanoseconds are always zero in the result.
                    onTimeSet.accept(LocalTime.of(hour, min));
                },
                time.getHour(),
                time.getMinute(),
                true); //Yes 24 hour time

        timePicker.show();
    }
}
