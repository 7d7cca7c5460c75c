/*
 * Drives the survey plugin end to end: each test registers a fresh SurveyService, signs a user in,
 * opens a form by URL, answers it the way a user would, and checks both the screen and the answers
 * the service stored. openForm, scrollTo and field find things by visible text, a field's hint or
 * a question title. They walk the form's RecyclerView and scroll it 300 pixels at a time, because
 * only the cells on screen exist. type, toggleOf, press, pickPicture and pull build on these. Some
 * checks reach framework state by reflection: the broadcast receiver map, the refresh listener,
 * the location callback and the window roots. Tests that register broadcast receivers count them
 * before and after the driver closes.
 */
package org.valrivik.plugin.survey.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.valrivik.backend.SurveyService;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.plugin.survey.R;
import org.valrivik.plugin.survey.android.utils.RadioCellDefiner;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/**
 * Jobs of the survey plugin (show, answer each question type, buttons, submit, back with unsaved
 * answers) and the rules the screen rests on (answers kept across a refresh, submit-on-check, the
 * unsaved-changes comparison), from the app URL against the stand-in survey service.
 */
@RunWith(AppTestRunner.class)
public class SurveyTest {
    /**
     * Every survey URL starts here; openForm appends show?id=, and the reset test appends
     * refreshSurvey with its parameters.
     */
    private static final String PLUGIN = "valrivik://survey.plugin.valrivik.org/";
    /**
     * The action that location cells broadcast on; the picture test counts its receivers before
     * and after.
     */
    private static final String LOCATION_BROADCAST = "org.valrivik.plugin.survey.BROADCAST_LOCATION_TEXT";

    /** A fresh stand-in survey service (to read its state), alice signed in, a plain screen to start from. */
    private static SurveyService home(AppDriver d) throws Exception {
        // A new service per call, so stored answers start empty in every test.
        SurveyService survey = new SurveyService(d.backend.authentication);
        d.backend.register("survey", survey).registerRaw("survey", survey);
        d.loggedIn("alice");
        d.home();
        return survey;
    }

    /** Opens the form as a tap on its URL does, and waits for its title. */
    private static void openForm(AppDriver d, String formId, String title) {
        d.open(PLUGIN + "show?id=" + formId);
        // The form loads after the screen opens, so the test waits for its title before acting.
        assertTrue(AppDriver.waitFor(() -> d.texts().contains(title)));
    }

    /** Scrolls the form until a view shows {@code text}. */
    private static View scrollTo(AppDriver d, String text) {
        // The first RecyclerView in the top window's view tree is taken as the form list.
        RecyclerView list = find(d.top().getWindow().getDecorView(), RecyclerView.class, v -> true);
        // When the text is not already visible, the list first jumps to the top, so the downward
        // search that follows covers the whole form.
        if (d.find(text) == null) {
            list.scrollToPosition(0);
            AppDriver.idle(50);
        }
        // At most 20 steps of 300 pixels, 6000 pixels in all; if the text never shows, null is
        // returned.
        for (int i = 0; i < 20 && d.find(text) == null; i++) {
            list.scrollBy(0, 300);
            AppDriver.idle(50);
        }
        return d.find(text);
    }

    /** Presses the form's button {@code button} and waits for the service's {@code reply}. */
    private static void press(AppDriver d, String button, String reply) {
        scrollTo(d, button);
        d.click(button);
        boolean replied = AppDriver.waitFor(() -> d.texts().contains(reply));
        // A failure message lists the top activity and every visible text, to show what came back
        // instead.
        assertTrue("no \"" + reply + "\" on " + d.top() + " among " + d.texts(), replied);
    }

    private interface Condition<T> {
        boolean test(T t);
    }

    private static <T> T find(View view, Class<T> type, Condition<T> condition) {
        // Class.cast returns null when no view matches, so callers get null rather than an
        // exception.
        return type.cast(AppDriver.first(view, v -> type.isInstance(v) && condition.test(type.cast(v))));
    }

    /**
     * The text field with this hint (its own, or its TextInputLayout's), or else the first one
     * after the question title {@code label}, scrolling the form until there is one.
     */
    private static TextView field(AppDriver d, String label) {
        RecyclerView list = find(d.top().getWindow().getDecorView(), RecyclerView.class, v -> true);
        for (int i = 0; i < 20; i++) {
            // Each pass flattens the currently attached list in depth-first pre-order, so a
            // question's title comes before the fields in its cell.
            List<View> views = new java.util.ArrayList<>();
            flatten(list, views);
            boolean afterLabel = false;
            for (View view : views) {
                // A TextInputLayout hint is checked first and returns the EditText it wraps.
                if (view instanceof TextInputLayout && label.contentEquals(String.valueOf(((TextInputLayout) view).getHint()))) {
                    return ((TextInputLayout) view).getEditText();
                }
                // Once the title has been seen, the first EditText after it is returned; otherwise
                // a plain EditText must carry the hint itself.
                if (view instanceof android.widget.EditText && (afterLabel || label.contentEquals(String.valueOf(((TextView) view).getHint())))) {
                    return (TextView) view;
                }
                // contentEquals compares the characters only, so styled text still matches the
                // label.
                if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                    afterLabel = true;
                }
            }
            // Nothing matched on this screen, so the list scrolls down and the search starts over,
            // up to 20 times, before null.
            list.scrollBy(0, 300);
            AppDriver.idle(50);
        }
        return null;
    }

    private static void flatten(View view, List<View> views) {
        // Parents are added before their children, which gives the pre-order that field relies on.
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                flatten(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Types into the field as a user does: focus, then text. */
    private static void type(AppDriver d, String hint, String text) {
        TextView field = field(d, hint);
        // Focus, text, then losing focus is the same sequence a user's edit causes, so code that
        // reacts to focus changes runs as it does in use.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        // The short idle lets work posted by the edit run before the next step.
        AppDriver.idle(50);
    }

    /** The compound button in the row that shows {@code text}. */
    private static CompoundButton toggleOf(AppDriver d, String text) {
        View row = scrollTo(d, text);
        // Climbs to the first clickable ancestor, which is the whole option row, then looks for
        // the CompoundButton inside it.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        return find(row, CompoundButton.class, b -> true);
    }

    /**
     * which is a DialogInterface button constant; the latest dialog must be an appcompat
     * AlertDialog, or the cast fails.
     */
    private static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Pulls the form down to refresh it. */
    private static void pull(AppDriver d) {
        // The listener is read from the layout's private field mListener and called directly, so a
        // refresh starts without a swipe gesture.
        SwipeRefreshLayout layout = find(d.top().getWindow().getDecorView(), SwipeRefreshLayout.class, v -> true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void formShowsItsContentAndRefreshesOnItsTimer() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "feedback", "Campus feedback");
            List<String> texts = d.texts();
            assertTrue(texts.contains("Tell us how your week on campus went."));
            // The name question comes before the email question in screen order.
            assertTrue(texts.indexOf("Your name") < texts.indexOf("Email"));
            assertTrue(texts.contains("Only to answer you."));
            // the top-bar button is in the action bar, the others at the end of the form
            assertTrue(texts.contains("Save draft"));
            // The remaining buttons sit at the end of the form, so they are reached by scrolling.
            assertNotNull(scrollTo(d, "Help"));
            assertTrue(d.texts().contains("Send"));

            // a form with a refresh time is fetched again then: another user's vote shows
            d.back();
            openForm(d, "poll", "Lunch poll");
            assertTrue(d.texts().contains("0 answered so far."));
            // Another user's vote is stored behind the screen's back; only the form's own timed
            // refresh can bring it to the screen, and waitFor allows for that.
            survey.store("bob", "poll", Collections.singletonMap("lunch", Collections.singletonList("pasta")));
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("1 answered so far.")));
        }
    }

    /** How many receivers follow the broadcasts of this action, as the screens' cells register them. */
    private static int receivers(String action) {
        // LocalBroadcastManager keeps its receivers per action in the private map mActions, read
        // here by reflection; an action with no entry counts as zero.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(GlobalContext.get()), "mActions");
        return actions.getOrDefault(action, Collections.emptyList()).size();
    }

    @Test
    public void choicesRadioOtherCheckboxesDropdownAndMultiSelect() throws Exception {
        // The count is taken before the driver exists, and compared again after it closes, so
        // receivers left over from earlier tests cancel out.
        int radioReceivers = receivers(RadioCellDefiner.BROADCAST_RADIO);
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            // notifications are off: only the option that needs them cannot be ticked
            shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
            openForm(d, "choices", "Your habits");

            // radio with "Other": typed text replaces the choice, clearing it leaves none, a tap picks again
            d.click("Bus");
            assertTrue(toggleOf(d, "Bus").isChecked());
            // Typed text under Other replaces the radio choice and unticks the option tapped
            // before it.
            type(d, "Other", "Tram");
            assertFalse(toggleOf(d, "Bus").isChecked());
            TextView other = field(d, "Other");
            // The field is cleared with the same focus sequence type uses, which leaves no choice
            // until the next tap.
            other.requestFocus();
            other.setText("");
            other.clearFocus();
            d.click("Bike");
            assertTrue(toggleOf(d, "Bike").isChecked());

            // checkboxes; a link option opens its URL
            d.click("Food");
            // Sport is tapped twice and ends unticked, so only food is stored for that question.
            d.click("Sport");
            d.click("Sport");
            d.click("Alerts");
            scrollTo(d, "Read the rules");
            // The link option shows its page; OK closes it again.
            d.click("Read the rules");
            assertTrue(d.texts().contains("The rules"));
            d.click("OK");

            // dropdown: the dialog closes on a pick
            scrollTo(d, "Campus");
            // The dropdown shows this text until a pick is made; picking South closes the dialog,
            // and its name then shows in the form.
            d.click("No selection");
            d.click("South");
            assertNotNull(scrollTo(d, "South"));
            // multi-selection: checkbox rows and OK
            scrollTo(d, "Pick days");
            d.click("Pick days");
            d.click("Monday");
            d.click("Wednesday");
            d.click("OK");
            // The multi-selection summary counts the picks: two days give this text.
            assertNotNull(scrollTo(d, "2 selected"));

            press(d, "Send", "Answers saved.");
            Map<String, List<String>> stored = survey.answers("alice", "choices");
            assertEquals(Collections.singletonList("bike"), stored.get("transport"));
            assertEquals(Collections.singletonList("food"), stored.get("topics"));
            assertEquals(Collections.singletonList("south"), stored.get("campus"));
            // The days are compared as sets, because the order they are sent in is not fixed.
            assertEquals(new HashSet<>(Arrays.asList("mon", "wed")), new HashSet<>(stored.get("days")));
            // after the reply the list is drawn again: Food stays ticked
            assertTrue(toggleOf(d, "Food").isChecked());
            assertFalse(toggleOf(d, "Alerts").isChecked());
        }
        // the closed screen and its dialogs leave no receivers behind
        assertEquals(radioReceivers, receivers(RadioCellDefiner.BROADCAST_RADIO));
    }

    @Test
    public void dateTimeAndDateTimeAnswersKeepToTheirBounds() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "when", "Book a visit");

            d.click("No selection");
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker counts months from zero, so month index 4 is stored as month 05 in the
            // answer.
            date.updateDate(2030, 4, 12);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(100);

            // a time after the bound is refused and the picker opens again
            d.click("No selection");
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 19:00 lies after the question's bound: it is refused with a toast, and a new picker
            // is opened.
            time.updateTime(19, 0);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(100);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please pick a time before"));
            TimePickerDialog again = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // A new dialog instance proves the picker really opened again and did not stay up.
            assertTrue(again != time);
            again.updateTime(9, 30);
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(100);

            // date and time: the date picker, then the time picker
            d.click("No selection");
            DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
            day.updateDate(2030, 0, 2);
            day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(100);
            TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
            hour.updateTime(14, 15);
            hour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(100);
            // All three questions now show a value, so no placeholder is left.
            assertNull(d.find("No selection"));

            press(d, "Book", "Visit booked.");
            Map<String, List<String>> stored = survey.answers("alice", "when");
            assertEquals(Collections.singletonList("2030-05-12"), stored.get("day"));
            // Times are stored with seconds, and date-time answers as the date, a space, then the
            // time.
            assertEquals(Collections.singletonList("09:30:00"), stored.get("time"));
            assertEquals(Collections.singletonList("2030-01-02 14:15:00"), stored.get("start"));
        }
    }

    @Test
    public void pictureUploadAndLocation() throws Exception {
        // Baseline for the location receivers; it is compared after the driver closes.
        int locationReceivers = receivers(LOCATION_BROADCAST);
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "photo", "Report a problem");
            Activity screen = d.top();

            // the empty slot offers to pick a picture (no camera app here); the gallery answers with one
            File picture = new File(new File(d.app.getExternalCacheDir(), "survey_public_pics"), "pick.png");
            picture.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A 4 by 4 PNG is enough for the upload path.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pickPicture(d, screen.findViewById(R.id.survey_2_answer_image_element),
                    FileProvider.getUriForFile(d.app, d.app.getPackageName() + ".survey_image_provider", picture), picture);
            // one picture and one empty slot (two at most)
            assertTrue(AppDriver.waitFor(() -> find(screen.getWindow().getDecorView(), FlexboxLayout.class, f -> f.getChildCount() == 2) != null));

            // a gallery that does not tell the size: the picture is sent from a copy, which is closed
            Robolectric.setupContentProvider(SizelessGallery.class, "gallery.test");
            // Child 1 is the remaining empty slot.
            pickPicture(d, find(screen.getWindow().getDecorView(), FlexboxLayout.class, f -> true).getChildAt(1), Uri.parse("content://gallery.test/pick.png"), picture);
            assertTrue(AppDriver.waitFor(() -> d.top() == screen));
            // The canonical path allows a prefix match against the open-file list: no copy made
            // for the upload may still be open.
            String copies = new File(d.app.getExternalCacheDir(), "temp_file_to_upload").getCanonicalPath();
            assertTrue(AppDriver.openFiles().stream().noneMatch(file -> file.startsWith(copies)));

            // location: allowed and on, the fix of the device becomes the answer of that question alone
            shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf((LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            d.click("Share my location");
            assertTrue(d.texts().contains("Getting your location…"));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(46.5);
            fix.setLongitude(6.5);
            fix.setAccuracy(12.7f);
            SurveyMainFragment form = (SurveyMainFragment) ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof SurveyMainFragment).findFirst().get();
            ((LocationCallback) ReflectionHelpers.getField(form, "locationCallback")).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            // The accuracy of 12.7 is shown as 12 m: the value is truncated, not rounded to 13.
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Accuracy: 12 m")));
            // Only the question whose button was tapped gets the fix; the other location question
            // still shows a dash.
            assertEquals(Arrays.asList("Accuracy: 12 m", "Accuracy:-"), d.texts().stream().filter(t -> t.startsWith("Accuracy")).collect(Collectors.toList()));

            press(d, "Report", "Problem reported.");
            Map<String, List<String>> stored = survey.answers("alice", "photo");
            // Both picks are stored; the first is a reference with the stored-image prefix, not
            // the image data.
            assertEquals(2, stored.get("picture").size());
            assertTrue(stored.get("picture").get(0).startsWith("stored-image:"));
            // The stored answer holds latitude and longitude only; the accuracy is not sent.
            assertEquals(Collections.singletonList("{\"latitude\":46.5,\"longitude\":6.5}"), stored.get("where"));
            // The untouched location question has no answer at all.
            assertNull(stored.get("seen_from"));
        }
        assertEquals(locationReceivers, receivers(LOCATION_BROADCAST));
    }

    /** Picks a picture for the image slot through its menu; the gallery answers with the file under uri. */
    private static void pickPicture(AppDriver d, View slot, Uri uri, File picture) {
        // The screen is captured before the clicks, because its shadow records the intent the menu
        // starts.
        Activity screen = d.top();
        // Climbs from the image element to its first clickable ancestor, which handles the tap.
        while (!slot.isClickable()) {
            slot = (View) slot.getParent();
        }
        slot.performClick();
        AppDriver.idle(100);
        ListView menu = popupList();
        // No camera app is installed, so the menu offers a single entry, which is then chosen.
        assertEquals(Arrays.asList("Pick existing picture"), menuTitles(menu));
        menu.performItemClick(null, 0, 0);
        // The started intent is taken from the for-result queue and also drained from the plain
        // queue, so later lookups do not see it again.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // the gallery's content (Robolectric on JDK 17 cannot close a provider's file descriptor)
        shadowOf(d.app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(picture);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // Delivers the gallery's answer as RESULT_OK with the uri as data; follow then processes
        // what the screen started.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        d.follow();
    }

    /** A gallery that tells a picture's name but not its size. */
    public static class SizelessGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The projection must not be null: it gives the cursor's columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first column is filled, with the display name when that column is asked for
            // first; any size column stays null.
            cursor.addRow(new Object[] {OpenableColumns.DISPLAY_NAME.equals(projection[0]) ? uri.getLastPathSegment() : null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no uri, and delete and update change no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The list of the popup menu shown last. */
    private static ListView popupList() {
        // Popup windows are not children of the activity's window; WindowManagerGlobal's private
        // mViews lists every root view in the order added, so the last one is the newest popup.
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(SurveyTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        return find(roots.get(roots.size() - 1), ListView.class, l -> true);
    }

    private static List<String> menuTitles(ListView list) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter of a popup menu's list holds MenuItems, so each title is read from them.
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void groupAnswersTextRadioButtonsDropdownAndKeepsItsDisabledDate() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "team", "Team sign-up");
            // The group's text subquestion is found by its hint, like a top-level field.
            type(d, "Name", "Ana");
            d.click("Player");
            d.click("Lead");
            d.click("No selection");
            // After M is picked, the only placeholder left belongs to the disabled date
            // subquestion.
            d.click("M");
            // the disabled date subquestion opens no picker
            Dialog before = ShadowDialog.getLatestDialog();
            d.click("No selection");
            assertTrue(ShadowDialog.getLatestDialog() == before);

            press(d, "Join", "Welcome to the team.");
            Map<String, List<String>> stored = survey.answers("alice", "team");
            assertEquals(Collections.singletonList("Ana"), stored.get("member_name"));
            assertEquals(Collections.singletonList("lead"), stored.get("member_role"));
            // The stored values are the option ids, not the labels shown on screen.
            assertEquals(Collections.singletonList("m"), stored.get("member_size"));
        }
    }

    @Test
    public void buttonsAskForConfirmationOrOpenTheirOwnUrl() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "feedback", "Campus feedback");
            // A name is typed first, so an unwanted submit would have something to store.
            type(d, "First and last name", "Alice");

            scrollTo(d, "Send");
            d.click("Send");
            // Send asks for confirmation before sending, and Cancel sends nothing.
            assertTrue(d.texts().contains("Send your feedback now?"));
            d.click("Cancel");
            // Help opens its own URL; its page text appears, and no answer is stored.
            d.click("Help");
            assertTrue(d.texts().contains("Write to help@valrivik.org"));
            assertTrue(survey.answers("alice", "feedback").isEmpty());
        }
    }

    @Test
    public void submitShowsTheErrorsKeepingTheAnswersThenTheAlertOrUrl() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "feedback", "Campus feedback");
            // An invalid email, with the required name still empty, makes the draft save fail on
            // two errors.
            type(d, "Email", "alice at home");
            d.click("Save draft");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("This question needs an answer.")));
            assertTrue(d.texts().contains("Please enter an email address."));
            // After the errors are shown, the typed text is still in the field.
            assertEquals("alice at home", field(d, "Email").getText().toString());
            assertTrue(survey.answers("alice", "feedback").isEmpty());

            type(d, "First and last name", "Alice Martin");
            type(d, "Email", "alice@valrivik.org");
            type(d, "Comments", "Nice week");
            d.click("Save draft");
            // On failure, the message shows the screen texts and the stored answers.
            assertTrue(d.texts() + " " + survey.answers("alice", "feedback"), AppDriver.waitFor(() -> d.texts().contains("Draft saved.")));
            // A successful save clears the required-answer error.
            assertFalse(d.texts().contains("This question needs an answer."));
            Map<String, List<String>> stored = survey.answers("alice", "feedback");
            assertEquals(Collections.singletonList("Alice Martin"), stored.get("name"));
            assertEquals(Collections.singletonList("alice@valrivik.org"), stored.get("email"));

            scrollTo(d, "Send");
            d.click("Send");
            // OK confirms the send; the thank-you message then comes from the service's reply.
            d.click("OK");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Thank you for your feedback!")));
        }
    }

    @Test
    public void backWithUnsavedAnswersAsksBeforeLeaving() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "feedback", "Campus feedback");
            // One edited answer is enough to count as an unsaved change.
            type(d, "First and last name", "Zed");
            d.back();
            assertTrue(d.texts().contains("You have unsaved answers. Leave and discard them?"));
            // Stay closes the prompt and keeps the form open.
            d.click("Stay");
            assertTrue(d.texts().contains("Campus feedback"));
            d.back();
            // Leave goes home without storing anything.
            d.click("Leave");
            assertTrue(d.texts().contains("Home"));
            assertTrue(survey.answers("alice", "feedback").isEmpty());
        }
    }

    @Test
    public void answersAreKeptAcrossARefreshUnlessTheUrlResetsThem() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "feedback", "Campus feedback");
            type(d, "First and last name", "Kim");
            // answers stored from another device show on a pull, over which the local ones stay
            survey.store("alice", "feedback", Collections.singletonMap("email", Collections.singletonList("kim@valrivik.org")));
            pull(d);
            assertTrue(AppDriver.waitFor(() -> d.find("kim@valrivik.org") != null));
            // The local, unsent name survives the refresh next to the email from the server.
            assertNotNull(d.find("Kim"));

            // the refreshSurvey URL with resetAnswers drops the local ones
            d.open(PLUGIN + "refreshSurvey?id=feedback&resetAnswers=1");
            assertTrue(AppDriver.waitFor(() -> d.find("Kim") == null));
            assertNotNull(d.find("kim@valrivik.org"));
        }
    }

    @Test
    public void anOptionThatSubmitsOnCheckSendsTheAnswersAtOnce() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            openForm(d, "choices", "Your habits");
            d.click("Bus");
            scrollTo(d, "Keep me posted");
            // Ticking this option sends the answers at once, without pressing any button.
            d.click("Keep me posted");
            assertTrue(AppDriver.waitFor(() -> survey.answers("alice", "choices").containsKey("news")));
            assertEquals(Collections.singletonList("subscribe"), survey.answers("alice", "choices").get("news"));
            // The send also carries the earlier, unsent radio pick.
            assertEquals(Collections.singletonList("bus"), survey.answers("alice", "choices").get("transport"));
        }
    }

    @Test
    public void theSameChoicesInAnotherOrderAreNoUnsavedChange() throws Exception {
        try (AppDriver d = new AppDriver()) {
            SurveyService survey = home(d);
            // Monday and Tuesday are stored before the form opens, so they are its saved state.
            survey.store("alice", "choices", Collections.singletonMap("days", Arrays.asList("mon", "tue")));
            openForm(d, "choices", "Your habits");
            scrollTo(d, "2 selected");
            d.click("2 selected");
            // Unticking and ticking Monday again changes only the order of the picks.
            d.click("Monday");
            d.click("Monday");
            d.click("OK");
            // Back goes straight home without a prompt, so the same set in another order is not an
            // unsaved change.
            d.back();
            assertTrue(d.texts().contains("Home"));
        }
    }
}
