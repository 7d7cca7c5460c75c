/*
 * Drives the app end to end through AppDriver and checks what the dashboard shows and where taps
 * lead. It covers the home screen and its retry after an error, banners, widgets with their error,
 * empty and login states, and edit choices that outlast a restart. It also covers toolbar menu
 * links, settings and about, the redirect and refresh URLs, and the home-screen widget. Helpers
 * find views by their visible text and climb parents to a list row or a popup list cell, so they
 * rely on each row being a direct child of a RecyclerView. Some tests register their own dashboard
 * service through dashboard(), whose camipro balance fails with the HTTP status held in a shared
 * one-element array, so a test can change it mid-run.
 */
package org.valrivik.plugin.dashboard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.valrivik.backend.Backend;
import org.valrivik.backend.CamiproService;
import org.valrivik.backend.DashboardService;
import org.valrivik.plugin.authentication.android.LoginActivity;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/**
 * Jobs of the dashboard (issue 6), as alice against data/dashboard.json: the home screen, opening
 * plugins, the widgets, banners, edit mode, menu links, settings and about, the redirect popup,
 * the home-screen widget and the refresh URLs.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class DashboardTest {
    /**
     * The course URL expected both from tapping the Moodle entry and from the redirect URL; topIs
     * compares it with the data of the top activity's intent.
     */
    private static final String MOODLE_COURSE = "valrivik://moodle.plugin.valrivik.org/course?id=algo";

    /** Launches the home screen signed in, and waits for its content. */
    private static void home(AppDriver d) throws Exception {
        // The session is set before launch, so the first load is already signed in; without it the
        // home screen only asks to log in.
        d.loggedIn("alice");
        d.launch();
        // Waits for two texts from different parts of the list, so later finds and order checks
        // don't run against a half-filled screen.
        assertTrue(AppDriver.waitFor(() -> d.find("Restaurants") != null && d.find("Library opening hours") != null));
    }

    /** Taps the toolbar menu item titled {@code title}. */
    private static void menu(AppDriver d, String title) {
        // Scans every visible toolbar of the top window in tree order and runs the first item
        // whose title matches, so the same title on two toolbars always resolves to the earlier
        // one.
        for (Toolbar toolbar : toolbars(d.top().getWindow().getDecorView())) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // contentEquals compares against the CharSequence title, which need not be a
                // String.
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                    d.follow();
                    return;
                }
            }
        }
        // No match in any visible toolbar fails the test with the missing title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped together with its whole subtree, so
     * toolbars inside hidden or gone containers are never returned.
     */
    private static List<Toolbar> toolbars(View view) {
        List<Toolbar> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof Toolbar) {
            found.add((Toolbar) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(toolbars(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The row of the dashboard list that shows {@code text}. */
    private static View row(AppDriver d, String text) {
        View view = d.find(text);
        // Climbs from the view with the text to the ancestor whose parent is the RecyclerView,
        // which is the row's item view; the text must be on screen inside the list.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the edit button of the row that shows {@code text}, then the popup item {@code choice}. */
    private static void editRow(AppDriver d, String text, String choice) {
        // a widget card's edit button is its edit_button_card, an entry's is the button itself
        View button = row(d, text).findViewById(R.id.dashboard_entry_edit_button_card);
        (button != null ? button : row(d, text).findViewById(R.id.dashboard_entry_edit_button)).performClick();
        // Gives the popup time to appear before its window is looked up.
        AppDriver.idle(200);
        // the popup is a window of its own: its list is the newest root view
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(DashboardTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        // The root views are read by reflection from the mViews field of WindowManagerGlobal, and
        // the choice is searched only within the last one, so the same text on the activity screen
        // cannot match.
        View item = AppDriver.find(roots.get(roots.size() - 1), choice);
        View cell = item;
        // Climbs to the direct child of the AbsListView, the only view getPositionForView can map
        // to a position.
        while (!(cell.getParent() instanceof android.widget.AbsListView)) {
            cell = (View) cell.getParent();
        }
        android.widget.AbsListView list = (android.widget.AbsListView) cell.getParent();
        int position = list.getPositionForView(cell);
        // performItemClick with the cell's position and id reaches the list's item click listener
        // as a tap would; performClick on the text view would not.
        list.performItemClick(cell, position, list.getItemIdAtPosition(position));
        d.follow();
    }

    /**
     * True only when first is on screen and comes earlier in d.texts than second; e.g. texts [A,
     * B] give before(A, B) as 0 < 1, true, and before(B, A) as 1 < 0, false, while a missing
     * second gives -1 and so false.
     */
    private static boolean before(AppDriver d, String first, String second) {
        List<String> texts = d.texts();
        return texts.indexOf(first) >= 0 && texts.indexOf(first) < texts.indexOf(second);
    }

    /**
     * Follows first so the check sees the newest activity, then compares its intent data as a
     * string; an activity started without data gives false, so waitFor keeps polling.
     */
    private static boolean topIs(AppDriver d, String url) {
        d.follow();
        return d.top().getIntent().getData() != null && url.equals(d.top().getIntent().getData().toString());
    }

    /**
     * Serves the dashboard from a service of the test's own (to change its state), with a camipro
     * service whose balance fails with the HTTP status in {@code camiproStatus[0]} (0: it works).
     */
    private static DashboardService dashboard(AppDriver d, int[] camiproStatus) {
        // Only balance is overridden; the array is read on every call, so a later assignment to
        // camiproStatus[0] takes effect on the next balance request.
        CamiproService camipro = new CamiproService(d.backend.authentication) {
            @Override
            public synchronized double balance(String userName) {
                // Zero passes through to the real balance; any other value is thrown as
                // Backend.HttpStatus, e.g. 503 for the generic widget error and 401 for a refused
                // session.
                if (camiproStatus[0] != 0) {
                    throw new Backend.HttpStatus(camiproStatus[0]);
                }
                return super.balance(userName);
            }
        };
        try {
            DashboardService dashboard = new DashboardService(d.backend.authentication, camipro);
            // Tests call this before home, so the app's first dashboard load already reaches this
            // instance.
            d.backend.register("dashboard", dashboard);
            return dashboard;
        } catch (java.io.IOException e) {
            // The checked IOException from the constructor becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** The home-screen widget {@code id}, configured by tapping {@code name} in its configure screen. */
    private static void configureOsWidget(AppDriver d, int id, String name) {
        // Starts the configure screen as a launcher would for a new widget id;
        // FLAG_ACTIVITY_NEW_TASK is needed because it is started from the application context, not
        // from an activity.
        d.app.startActivity(new Intent(d.app, DashboardOsWidgetConfigureActivity.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        d.follow();
        assertTrue(AppDriver.waitFor(() -> d.find(name) != null));
        // Tapping an entry is what binds widget id to that item.
        d.click(name);
    }

    @Test
    public void homeScreenShowsErrorWithRetryThenBannersPluginsWidgetsFooterAndLogo() throws Exception {
        try (AppDriver d = new AppDriver()) {
            d.loggedIn("alice");
            String server = d.app.getModel().getServerBaseUrl();
            // The real base URL is saved, then replaced by one the dashboard can't load from, so
            // the first launch shows the error screen; it is put back before Retry so the second
            // load succeeds.
            d.app.getModel().setServerBaseUrl("http://127.0.0.1:9/");
            d.launch();
            assertTrue(AppDriver.waitFor(() -> d.find("Could not load the dashboard") != null));
            d.app.getModel().setServerBaseUrl(server);
            d.click("Retry");
            assertTrue(AppDriver.waitFor(() -> d.find("Restaurants") != null && d.find("Library opening hours") != null));
            List<String> texts = d.texts();
            // Each neighbouring pair must appear in this order in d.texts: ten entries give nine
            // checks, each printing all the texts when it fails.
            String[] order = {"Fire drill", "What's new", "Campus card", "Messages", "Events", "Restaurants", "Moodle", "Surveys", "Transport",
                    "Tap Edit to choose, hide and reorder the items."};
            for (int i = 1; i < order.length; i++) {
                assertTrue(texts + "", texts.indexOf(order[i - 1]) >= 0 && texts.indexOf(order[i - 1]) < texts.indexOf(order[i]));
            }
            RecyclerView list = (RecyclerView) row(d, "Restaurants").getParent();
            // The logo is the list's last child, an ImageView after the footer text.
            assertTrue(list.getChildAt(list.getChildCount() - 1) instanceof android.widget.ImageView);
        }
    }

    @Test
    public void tappingAnInterceptingPluginOpensTheUrlThatGetPluginUrlGives() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            d.click("Moodle");
            // Passes only when the top activity holds exactly MOODLE_COURSE and shows a course
            // file, not the plugin's plain home.
            assertTrue(AppDriver.waitFor(() -> topIs(d, MOODLE_COURSE) && d.find("Week 1 - Sorting.pdf") != null));
        }
    }

    @Test
    public void widgetsShowTheirDataWithTheCamiproBalance() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            // The expected text is the real service's balance for the same user, run through the
            // app's money formatter with " CHF" appended, so it follows whatever the backend data
            // holds.
            String balance = d.app.getMoneyFormatter().format(new CamiproService(d.backend.authentication).balance("alice")) + " CHF";
            assertTrue(AppDriver.waitFor(() -> d.find(balance) != null && d.find("Open day") != null && d.find("Gare") != null));
            // Each pair is a widget's label before its value, checked in screen order.
            assertTrue(before(d, "Library opening hours", "Exam registration"));
            assertTrue(before(d, "Balance", balance));
            assertTrue(before(d, "Open day", "Main hall"));
            assertTrue(before(d, "Lac", "Gare"));
            // the third button has no colour: hidden
            assertNull(d.find("Later"));
        }
    }

    @Test
    public void dismissedBannerStaysAwayATapOpensItsLinkAndTheNotificationBannerAsksUntilAllowed() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            // notifications are off: the request banner shows, and a tap asks for them
            d.click("Emergency alerts");
            // The permission is read from the top activity's shadow as the first one of its last
            // request.
            assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                    shadowOf(d.top()).getLastRequestedPermission().requestedPermissions[0]);
            // The dismiss button has no text to find, so it is reached through the banner's row.
            row(d, "What's new").findViewById(R.id.dashboard_banner_dismiss).performClick();
            assertTrue(AppDriver.waitFor(() -> d.find("What's new") == null && d.find("Fire drill") != null));
            d.click("Fire drill");
            assertTrue(AppDriver.waitFor(() -> d.find("Meet on the main lawn") != null));
            d.back();
            // Granting the permission and launching again checks two rules at once: the dismissed
            // banner stays away and the request banner is gone.
            shadowOf(d.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            d.launch();
            assertTrue(AppDriver.waitFor(() -> d.find("Fire drill") != null && d.find("Restaurants") != null));
            assertNull(d.find("What's new"));
            assertNull(d.find("Emergency alerts"));
        }
    }

    @Test
    public void editModeHidesSwitchesReordersAndResetsAndTheChoicesStayAfterARestart() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            menu(d, "Edit");
            editRow(d, "Restaurants", "Hide");
            // Messages is switched to Menu item; only Restaurants counts toward the hidden-items
            // message checked below.
            editRow(d, "Messages", "Menu item");
            // drag Surveys above Moodle
            RecyclerView list = (RecyclerView) row(d, "Surveys").getParent();
            // The ItemTouchHelper's callback is read by reflection from its mCallback field;
            // calling onMove and then clearView replays a drag and drop without touch events.
            ItemTouchHelper.Callback drag = null;
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    drag = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
                }
            }
            RecyclerView.ViewHolder surveys = list.getChildViewHolder(row(d, "Surveys"));
            // Surveys is moved onto Moodle's place, and clearView ends the drag as a drop would.
            drag.onMove(list, surveys, list.getChildViewHolder(row(d, "Moodle")));
            drag.clearView(list, surveys);
            // Back leaves edit mode but stays on DashboardMainActivity, as the next assert checks.
            d.back();
            assertTrue(AppDriver.waitFor(() -> d.find("Restaurants") == null && d.find("1 item is hidden. Tap Edit to choose, hide and reorder the items.") != null));
            assertTrue(d.top() instanceof DashboardMainActivity);

            // Back leaves the app and launch starts it again, so the asserts that follow see only
            // choices that were kept.
            d.back();
            d.launch();
            assertTrue(AppDriver.waitFor(() -> d.find("Surveys") != null && d.find("1 item is hidden. Tap Edit to choose, hide and reorder the items.") != null));
            assertTrue(before(d, "Surveys", "Moodle"));
            assertNull(d.find("Library opening hours"));
            assertNull(d.find("Restaurants"));

            menu(d, "Edit");
            // Reset asks for confirmation; after OK and Done, the hidden entries and the original
            // Moodle-before-Surveys order return.
            menu(d, "Reset");
            d.click("OK");
            menu(d, "Done");
            assertTrue(AppDriver.waitFor(() -> d.find("Restaurants") != null && d.find("Library opening hours") != null));
            assertTrue(before(d, "Moodle", "Surveys"));
        }
    }

    @Test
    public void emergencyAndSearchMenuItemsOpenTheirLinks() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            // Emergency opens a page whose text is checked, while Search opens a URL checked
            // through topIs.
            menu(d, "Emergency");
            assertTrue(AppDriver.waitFor(() -> d.find("Call 112 or campus security on 021 555 11 11") != null));
            d.back();
            menu(d, "Search");
            assertTrue(AppDriver.waitFor(() -> topIs(d, "valrivik://communication.plugin.valrivik.org/searchMessages")));
        }
    }

    @Test
    public void settingsShowADismissedBannerAgainAndTheTitleOpensAbout() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            row(d, "What's new").findViewById(R.id.dashboard_banner_dismiss).performClick();
            assertTrue(AppDriver.waitFor(() -> d.find("What's new") == null));
            menu(d, "Settings");
            // The dismissed banner is listed in settings; tapping it there, then leaving and
            // launching again, brings it back on the home screen.
            assertTrue(AppDriver.waitFor(() -> d.find("What's new") != null));
            d.click("What's new");
            d.back();
            d.back();
            d.launch();
            assertTrue(AppDriver.waitFor(() -> d.find("What's new") != null && d.find("Restaurants") != null));

            // The first visible toolbar in tree order is the home screen's own, and a click on it
            // opens the about screen.
            toolbars(d.top().getWindow().getDecorView()).get(0).performClick();
            d.follow();
            assertTrue(AppDriver.waitFor(() -> d.find("Version 1.0") != null));
        }
    }

    @Test
    public void redirectPopupOpensThePluginUrlThatGetPluginUrlGives() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            // The pluginId and the percent-encoded redirectUrl are passed in the URL, and the test
            // expects the same course URL as a direct tap on the entry.
            d.open("valrivik://dashboard.plugin.valrivik.org/redirect?pluginId=moodle&redirectUrl=https%3A%2F%2Fmoodle.valrivik.org%2Fmy%2F");
            assertTrue(AppDriver.waitFor(() -> topIs(d, MOODLE_COURSE) && d.find("Week 1 - Sorting.pdf") != null));
        }
    }

    @Test
    public void homeScreenWidgetConfiguredForShortcutsShowsThemAndOpensTheirUrl() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(d.app));
            // createWidget returns a new widget id bound to DashboardOsWidget, which the configure
            // screen then receives as EXTRA_APPWIDGET_ID.
            int id = widgets.createWidget(DashboardOsWidget.class, R.layout.dashboard_widget_common_parts);
            d.app.startActivity(new Intent(d.app, DashboardOsWidgetConfigureActivity.class)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            d.follow();
            assertTrue(AppDriver.waitFor(() -> d.find("Shortcuts") != null));
            d.click("Shortcuts");
            // Waits until the chosen item's data reaches the widget's views, then reads the other
            // fields once.
            assertTrue(AppDriver.waitFor(() -> text(widgets.getViewFor(id), R.id.dashboard_button_widget_title_2).equals("Gare")));
            assertEquals("Lac", text(widgets.getViewFor(id), R.id.dashboard_button_widget_title_1));
            assertEquals("Transport", text(widgets.getViewFor(id), R.id.dashboard_widget_bubble_title));
            // The third button layout is INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.dashboard_widget_button_layout_3).getVisibility());

            // Tapping the first button must open its trip URL.
            widgets.getViewFor(id).findViewById(R.id.dashboard_widget_button_layout_1).performClick();
            assertTrue(AppDriver.waitFor(() -> topIs(d, "valrivik://transport.plugin.valrivik.org/trips?from=Campus&to=Lac")));
        }
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // An empty string when the view is missing, so an equals inside waitFor stays false until
        // the view appears instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void signingInOpensRefreshWidgetWhichReloadsThePleaseLoginHomeScreen() throws Exception {
        try (AppDriver d = new AppDriver()) {
            // A launch without a session shows the login prompt; signing in afterwards must reload
            // the home screen on its own, with no new launch.
            d.launch();
            assertTrue(AppDriver.waitFor(() -> d.find("Please log in to see your dashboard.") != null));
            d.loggedIn("alice");
            assertTrue(AppDriver.waitFor(() -> d.find("Restaurants") != null && d.find("Fire drill") != null));
        }
    }

    @Test
    public void widgetsShowErrorEmptyAndLoginRequiredStates() throws Exception {
        try (AppDriver d = new AppDriver()) {
            // Starts at 503 so the Campus card widget shows the generic error.
            int[] camiproStatus = {503};
            // events_next is emptied, so the events widget shows its empty state.
            dashboard(d, camiproStatus).clearItems("events_next");
            home(d);
            assertTrue(AppDriver.waitFor(() -> d.find("Something went wrong. Please check your connection and try again.") != null
                    && d.find("No upcoming events") != null));
            assertTrue(before(d, "Campus card", "Something went wrong. Please check your connection and try again."));
            // A server error shows no login button; only the 401 case below does.
            assertNull(d.find("Log in"));

            // the camipro service now refuses the session, and the app has no refresh token to renew it
            // (dropping it reloads the home screen through refreshWidget)
            camiproStatus[0] = 401;
            d.app.setAuthTokens(null, d.app.getSessionId(null), null);
            // Restaurants still showing means the reload kept the rest of the dashboard while only
            // the balance widget asks for a login.
            assertTrue(AppDriver.waitFor(() -> d.find("Log in to see this widget.") != null && d.find("Restaurants") != null));
            d.click("Log in");
            assertTrue(AppDriver.waitFor(() -> d.top() instanceof LoginActivity));
        }
    }

    @Test
    public void homeScreenWidgetShowsTheErrorAndAfterLogoutTheLoginPromptThatOpensTheLogin() throws Exception {
        try (AppDriver d = new AppDriver()) {
            int[] camiproStatus = {503};
            dashboard(d, camiproStatus);
            home(d);
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(d.app));
            int id = widgets.createWidget(DashboardOsWidget.class, R.layout.dashboard_widget_common_parts);
            // Balance is the item chosen, and its bubble title reads Campus card.
            configureOsWidget(d, id, "Balance");
            assertTrue(AppDriver.waitFor(() -> text(widgets.getViewFor(id), R.id.dashboard_widget_center_text)
                    .equals("Something went wrong. Please check your connection and try again.")));
            assertEquals("Campus card", text(widgets.getViewFor(id), R.id.dashboard_widget_bubble_title));

            // The balance works again, so what the widget shows next comes from the logout, not
            // from the error.
            camiproStatus[0] = 0;
            // logging out opens refreshWidget
            d.app.setAuthTokens(null, null, null);
            assertTrue(AppDriver.waitFor(() -> text(widgets.getViewFor(id), R.id.dashboard_widget_center_text).equals("Tap to log in")));
            // The whole common layout is the tap target that opens the login URL.
            widgets.getViewFor(id).findViewById(R.id.dashboard_widget_common_layout).performClick();
            assertTrue(AppDriver.waitFor(() -> topIs(d, "valrivik://authentication.plugin.valrivik.org/login")));
        }
    }

    @Test
    public void refreshUrlReloadsTheHomeScreen() throws Exception {
        try (AppDriver d = new AppDriver()) {
            int[] camiproStatus = {503};
            dashboard(d, camiproStatus);
            home(d);
            assertTrue(AppDriver.waitFor(() -> d.find("Something went wrong. Please check your connection and try again.") != null));
            // Cleared before the refresh URL is opened, so the reload it triggers gets a balance
            // and the error text disappears.
            camiproStatus[0] = 0;
            d.open("valrivik://dashboard.plugin.valrivik.org/refresh");
            assertTrue(AppDriver.waitFor(() -> d.find("Balance") != null
                    && d.find("Something went wrong. Please check your connection and try again.") == null));
        }
    }
}
