/*
 * Runs the communication plugin's screens for alice, opening them by deep link. Folders are
 * checked through the order of their on-screen texts, and drafts by the editor they open. Search
 * runs against a service slowed by one second per call, so a late reply can race the clearing of
 * the field. refreshFolder is checked with a message that the service receives after the folder
 * has loaded. The click helper finds icon-only views by content description across every window
 * root.
 */
package org.valrivik.plugin.communication.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.backend.CommunicationService;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs of the communication plugin: folders, search, drafts in the editor, refreshFolder. */
@RunWith(AppTestRunner.class)
public class CommunicationTest {
    /**
     * The path names the screen or action, and the query selects the folder or search text.
     */
    private static final String PLUGIN = "valrivik://communication.plugin.valrivik.org/";
    /**
     * Shown above a folder's messages; a cleared search must not show it.
     */
    private static final String BANNER = "The mail service moves to new servers on Saturday night.";

    /** Signs alice in and starts from a plain screen, as after a tap elsewhere in the app. */
    private static void home(AppDriver d) throws Exception {
        d.loggedIn("alice");
        d.home();
    }

    @Test
    public void folderShowsBannersThenMessagesAndOpensTheirUrls() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            d.installBrowser();
            d.open(PLUGIN + "messages?folder=INBOX");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Exam timetable")));
            List<String> texts = d.texts();
            assertTrue(texts.contains("Inbox"));
            // The banner comes before the messages, which keep the service's order.
            assertTrue(texts.indexOf(BANNER) < texts.indexOf("Lunch on Friday"));
            assertTrue(texts.indexOf("Lunch on Friday") < texts.indexOf("Exam timetable"));
            // Lab report is not in the inbox, though the search below finds it.
            assertFalse(texts.contains("Lab report"));

            // a message opens on tap
            d.click("Lunch on Friday");
            // The message opens in a dialog holding sender, recipient and body, which OK closes.
            assertTrue(d.texts().contains("From bob to alice\n\nShall we meet at the Vinci at noon?"));
            d.click("OK");

            // the compose button and the settings icon open the service's pages
            Activity folder = d.top();
            click(d, "Compose message");
            assertEquals("https://mail.valrivik.org/compose", d.top().getIntent().getDataString());
            // Finishing the browser activity and following returns to the folder.
            d.top().finish();
            d.follow();
            assertEquals(folder, d.top());
            click(d, "Settings");
            assertEquals("https://mail.valrivik.org/settings/notifications", d.top().getIntent().getDataString());
            d.top().finish();
            d.follow();

            // an empty folder says so
            d.open(PLUGIN + "messages?folder=ARCHIVE");
            // An empty folder shows its own empty text along with its title.
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("No archived messages")));
            assertTrue(d.texts().contains("Archive"));
        }
    }

    @Test
    public void searchMatchesAsTheUserTypesAndClearingClearsTheList() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CommunicationService comm = new CommunicationService(d.backend.authentication);
            // a slow server, so that a reply can still be on its way when the user clears the field
            d.backend.register("communication", (method, args, call) -> {
                // Every call waits one second before the service answers.
                Thread.sleep(1000);
                return comm.call(method, args, call);
            });
            home(d);
            d.open(PLUGIN + "searchMessages?q=lunch");
            // The q parameter runs the first search as soon as the screen opens.
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Lunch on Friday")));
            assertFalse(d.texts().contains("Exam timetable"));

            EditText input = d.top().findViewById(org.valrivik.plugin.communication.R.id.sdk_search_bar_input_text);
            // Uppercase "REPORT" still finds Lab report, and the earlier result is replaced, not
            // kept.
            input.setText("REPORT");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Lab report") && !d.texts().contains("Lunch on Friday")));

            input.setText("nothing like this");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("No match found")));

            input.setText("timetable");
            // After 500 ms, any reply to "timetable" is still held back by the one-second delay
            // when reset is pressed.
            AppDriver.idle(500);
            d.top().findViewById(org.valrivik.plugin.communication.R.id.sdk_search_bar_reset_button).performClick();
            // 2000 ms lets the pending reply arrive; the list must stay empty, so a reply that
            // arrives after clearing is not shown.
            AppDriver.idle(2000);
            List<String> texts = d.texts();
            assertFalse(texts.contains("Exam timetable"));
            assertFalse(texts.contains("No match found"));
            assertFalse(texts.contains(BANNER));
            android.view.ViewGroup results = d.top().findViewById(org.valrivik.plugin.communication.R.id.sdk_search_result_container);
            // The first child of the result container is a SwipeRefreshLayout, and its spinner
            // must be off.
            assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) results.getChildAt(0)).isRefreshing());
        }
    }

    @Test
    public void draftOpensInTheEditor() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            d.open(PLUGIN + "messages?folder=DRAFTS");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Room booking")));
            d.click("Room booking");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Could we book room CO 2 for Tuesday afternoon?")));
            // The editor shows its compose title, the recipient dave and the subject.
            assertTrue(d.texts().containsAll(List.of("Compose message", "dave", "Room booking")));
        }
    }

    @Test
    public void refreshFolderUrlReloadsTheFolder() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CommunicationService comm = new CommunicationService(d.backend.authentication);
            d.backend.register("communication", comm);
            home(d);
            d.open(PLUGIN + "messages?folder=INBOX");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Lunch on Friday")));

            // The message is added on the service side only; the 300 ms wait shows the open folder
            // does not pick it up by itself.
            comm.receive("alice", "erin", "Seminar moved", "The seminar moves to room BC 420.");
            AppDriver.idle(300);
            assertFalse(d.texts().contains("Seminar moved"));
            // Opening refreshFolder reloads the INBOX that is already open.
            d.open(PLUGIN + "refreshFolder?folder=INBOX");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Seminar moved")));
        }
    }

    /** Clicks the icon-only view (button, toolbar action) described as {@code description}. */
    private static void click(AppDriver d, String description) {
        View view = null;
        for (View root : d.roots()) {
            // Keeps the first match, so a view in an earlier root wins over later roots.
            view = view != null ? view : AppDriver.byDescription(root, description);
        }
        if (view == null) {
            throw new AssertionError("no view described as \"" + description + "\"");
        }
        view.performClick();
        d.follow();
    }
}
