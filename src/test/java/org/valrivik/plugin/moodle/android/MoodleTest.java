/*
 * Drives the moodle plugin end to end through AppDriver. Each test registers a fresh
 * MoodleService, signs a user in and opens a plugin URL. It then acts on the screen by visible
 * text and checks both what is drawn and what the service recorded. The course tests read the file
 * list, switch tabs, download a file or prepare a print job. The discussion tests check the post
 * tree's order and indentation, its attachments and the reply editor. The card, indent and cards
 * helpers climb from a found text view to its RecyclerView cell, so that list order and left
 * margins can be compared.
 */
package org.valrivik.plugin.moodle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.backend.MoodleService;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs of the moodle plugin: course tabs, file download, print preparation, reading and replying in a discussion. */
@RunWith(AppTestRunner.class)
public class MoodleTest {
    /**
     * The course page for course id algo, opened the way a tap on such a link would open it.
     */
    private static final String COURSE = "valrivik://moodle.plugin.valrivik.org/course?id=algo";
    /**
     * The query carries the discussion id, a percent-encoded title and the course id; the decoded
     * title is what the discussion test later finds on screen.
     */
    private static final String DISCUSSION = "valrivik://moodle.plugin.valrivik.org/discussion?id=d1&title=Exam%20dates&courseId=algo";

    /** Signs alice in, starts from a plain screen, and keeps the stand-in's moodle service to read its state. */
    private static MoodleService home(AppDriver d) throws Exception {
        // A new service per call, so counters such as print job ids start over in every test.
        MoodleService moodle = new MoodleService(d.backend.authentication);
        // The same instance goes through both register and registerRaw, so the object the tests
        // read is the one the screen talks to.
        d.backend.register("moodle", moodle).registerRaw("moodle", moodle);
        // Signing in comes before home, so every screen opened afterwards is opened signed in.
        d.loggedIn("alice");
        d.home();
        return moodle;
    }

    @Test
    public void coursePageShowsFilesAssignmentsAndGradesTabs() throws Exception {
        // Try-with-resources closes the driver at the end of each test, even when an assertion
        // fails.
        try (AppDriver d = new AppDriver()) {
            home(d);
            d.open(COURSE);
            // The file list loads after the page opens, so waitFor polls for the first file name;
            // the next find on the same list then needs no wait.
            assertTrue(AppDriver.waitFor(() -> d.find("Week 1 - Sorting.pdf") != null));
            assertNotNull(d.find("Exercises 1.txt"));

            d.click("Assignments");
            assertTrue(AppDriver.waitFor(() -> d.find("Homework 2: graphs") != null));
            assertNotNull(d.find("Homework 1: sorting"));
            // The tab replaces the list instead of adding to it, so a name from the files tab must
            // no longer be found.
            assertNull(d.find("Exercises 1.txt"));
            // Due dates are not fixed text, so only the prefix is checked.
            assertTrue(d.texts().stream().anyMatch(t -> t.startsWith("Due ")));

            d.click("Grades");
            assertTrue(AppDriver.waitFor(() -> d.find("Midterm") != null));
            // Grades are drawn as score over maximum, for example 4.75 of 6.
            assertNotNull(d.find("4.75 / 6"));
            assertNotNull(d.find("5.5 / 6"));
        }
    }

    @Test
    public void downloadShowsProgressBackCancelsThenTheFileIsSavedAndOpened() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            Activity course = d.open(COURSE);
            assertTrue(AppDriver.waitFor(() -> d.find("Week 1 - Sorting.pdf") != null));
            // The expected location of the saved file comes from getLocalPath, with the same name,
            // extension and course id as the tapped file.
            String path = MoodleMainWorker.getLocalPath(d.app, new MoodleFile2.Builder().name("Week 1 - Sorting").extension("pdf").url("u").build(), "algo", false);

            // the progress popup; back cancels it and nothing opens
            d.click("Week 1 - Sorting.pdf");
            // The progress popup is there right after the tap, before any download work has
            // finished.
            assertNotNull(d.find("Downloading Week 1 - Sorting…"));
            // Back closes the progress popup and leaves the course page on top.
            d.back();
            assertEquals(course, d.top());
            // The two-second wait gives a cancelled download time to finish; after follow, neither
            // a new screen nor an outgoing intent may appear.
            AppDriver.idle(2000);
            d.follow();
            assertEquals(course, d.top());
            assertTrue(d.outside.isEmpty());

            // left to finish, the file is saved and handed to a viewer
            d.click("Week 1 - Sorting.pdf");
            // Each poll calls follow first, so an outgoing view intent counts as soon as it has
            // been started.
            assertTrue(AppDriver.waitFor(() -> {
                d.follow();
                return !d.outside.isEmpty();
            }));
            // Reading the bytes at that path proves the download was written exactly where
            // getLocalPath points.
            assertEquals("Sorting: insertion sort, merge sort, quicksort.", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Intent view = d.outside.get(0);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The MIME type follows from the pdf extension.
            assertEquals("application/pdf", view.getType());
            assertEquals(course, d.top());
        }
    }

    @Test
    public void printPreparationHandsTheJobIdAndNameBack() throws Exception {
        try (AppDriver d = new AppDriver()) {
            MoodleService moodle = home(d);
            d.open(COURSE);
            assertTrue(AppDriver.waitFor(() -> d.find("Week 1 - Sorting.pdf") != null));

            d.click("Print");
            // The message is the file name, then the job id; the id is 1 because home made a fresh
            // service.
            assertTrue(AppDriver.waitFor(() -> d.find("Week 1 - Sorting.pdf: print job 1 is ready") != null));
            assertEquals(1, moodle.state.printJobs.size());
            // The spaces of the file name are percent-encoded as %20 in the recorded URL.
            assertEquals("https://moodle.valrivik.org/pluginfile.php/algo/Week%201%20-%20Sorting.pdf", moodle.state.printJobs.get(0).fileUrl);
            // The job is recorded under the signed-in user's id.
            assertEquals("alice", moodle.state.printJobs.get(0).user);
        }
    }

    @Test
    public void discussionShowsThePostTreeAndItsAttachments() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            d.open(DISCUSSION);
            // Waiting for the fifth author's name means the whole post tree has loaded.
            assertTrue(AppDriver.waitFor(() -> d.find("Eve Moreau") != null));
            assertNotNull(d.find("Exam dates"));

            // depth first, indented by level (the first post's replies stay level with it)
            List<String> texts = d.texts();
            String[] authors = {"Ada Lovelace", "Bob Keller", "Carla Diaz", "Dan Ito", "Eve Moreau"};
            for (int i = 1; i < authors.length; i++) {
                assertTrue(texts.indexOf(authors[i - 1]) < texts.indexOf(authors[i]));
            }
            // Indentation is read as the cell's left margin: the first post and its direct replies
            // share one margin, each deeper reply is further in, and the fifth post returns to the
            // second's level.
            assertEquals(indent(d, "Ada Lovelace"), indent(d, "Bob Keller"));
            assertTrue(indent(d, "Bob Keller") < indent(d, "Carla Diaz"));
            assertTrue(indent(d, "Carla Diaz") < indent(d, "Dan Ito"));
            assertEquals(indent(d, "Bob Keller"), indent(d, "Eve Moreau"));

            // dates and messages
            View ada = card(d, "Ada Lovelace");
            // Only a non-empty date is required; its exact text is not checked.
            assertFalse(((TextView) ada.findViewById(R.id.moodle_post_date)).getText().toString().isEmpty());
            // The message body is shown as HTML in a WebView, so the markup is searched in the
            // last loadDataWithBaseURL call the shadow recorded.
            WebView message = ada.findViewById(R.id.moodle_post_message);
            assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains("The final exam is on <b>January 20</b>."));

            // several attachments offer a menu
            d.click("Attachments");
            PopupWindow popup = shadowOf(d.app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            // The popup's content view may wrap the list, so the first ListView found under it is
            // taken.
            ListView list = (ListView) AppDriver.first(popup.getContentView(), v -> v instanceof ListView);
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                entries.add(String.valueOf(list.getAdapter().getItem(i)));
            }
            // Entries come back in adapter order, and that order must match.
            assertEquals(List.of("Exam 2023.pdf", "Exam 2024.pdf"), entries);
            // Dismissing the popup lets the next click reach the screen again.
            popup.dismiss();

            // one attachment downloads and opens
            d.click("Exam schedule.pdf");
            assertTrue(AppDriver.waitFor(() -> {
                d.follow();
                return !d.outside.isEmpty();
            }));
            assertEquals("application/pdf", d.outside.get(0).getType());
        }
    }

    @Test
    public void replyGoesUnderThePostsRepliesAndTheDiscussionReloadsWithIt() throws Exception {
        try (AppDriver d = new AppDriver()) {
            MoodleService moodle = home(d);
            Activity discussion = d.open(DISCUSSION);
            assertTrue(AppDriver.waitFor(() -> d.find("Eve Moreau") != null));

            // the editor card comes after all of Bob's replies, one level in
            d.click("Reply");
            EditText field = discussion.findViewById(R.id.moodle_new_post_message);
            assertNotNull(field);
            View editor = card(field);
            List<View> cards = cards(d);
            // The editor comes right after the fourth author's card, the last one in the subtree
            // of post p2.
            assertEquals(cards.indexOf(card(d, "Dan Ito")) + 1, cards.indexOf(editor));
            // Its margin equals the third author's margin, one level below the post it answers.
            assertEquals(indent(d, "Carla Diaz"), ((ViewGroup.MarginLayoutParams) editor.getLayoutParams()).leftMargin);

            // an empty reply shows the field's error
            discussion.findViewById(R.id.moodle_post_send).performClick();
            d.follow();
            assertEquals("Please write a message", String.valueOf(((TextInputLayout) discussion.findViewById(R.id.moodle_new_post_input)).getError()));

            // the text stays through leaving and coming back, and is sent as a reply to Bob's post
            field.setText("Room CO1, 8:15.");
            // Leaving and coming back must keep the typed text; the idle lets the returning screen
            // settle before the field is read.
            d.leaveAndReturn();
            AppDriver.idle(500);
            EditText again = discussion.findViewById(R.id.moodle_new_post_message);
            assertEquals("Room CO1, 8:15.", again.getText().toString());
            discussion.findViewById(R.id.moodle_post_send).performClick();
            d.follow();
            // The new post appears under the user's full name once the discussion has reloaded.
            assertTrue(AppDriver.waitFor(() -> d.find("Alice Martin") != null));
            assertEquals(discussion, d.top());
            // After sending, the editor card is gone from the list.
            assertNull(discussion.findViewById(R.id.moodle_new_post_message));
            // Post p2 now has two children: the reply is appended after the existing one and
            // carries the message, a subject and the sender's id.
            MoodleService.Post bob = moodle.post("p2");
            assertEquals(2, bob.children.size());
            MoodleService.Post reply = bob.children.get(1);
            assertEquals("Room CO1, 8:15.", reply.message);
            assertEquals("Which room?", reply.subject);
            assertEquals("alice", reply.author);
            List<String> texts = d.texts();
            // In the reloaded list, the reply sits after the existing subtree of p2 and before the
            // fifth post, which is p2's sibling.
            assertTrue(texts.indexOf("Dan Ito") < texts.indexOf("Alice Martin"));
            assertTrue(texts.indexOf("Alice Martin") < texts.indexOf("Eve Moreau"));

            // leaving with unsent text asks first
            d.click("Reply");
            ((EditText) discussion.findViewById(R.id.moodle_new_post_message)).setText("Draft");
            // With unsent text, back shows a confirmation and the discussion stays on top.
            d.back();
            assertNotNull(d.find("Discard the reply you are writing?"));
            assertEquals(discussion, d.top());
        }
    }

    /** The list cell (a post or the editor card) that holds this view. */
    private static View card(View view) {
        // Requires the view to lie inside a RecyclerView; otherwise the climb reaches a parent
        // that is not a View and the cast fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View card(AppDriver d, String author) {
        return card(d.find(author));
    }

    private static int indent(AppDriver d, String author) {
        // The indent is the cell's left margin, so the cell's layout params must be
        // MarginLayoutParams.
        return ((ViewGroup.MarginLayoutParams) card(d, author).getLayoutParams()).leftMargin;
    }

    /** The cells of the discussion's list, in list order. */
    private static List<View> cards(AppDriver d) {
        // Any post's cell has the list itself as its parent.
        RecyclerView list = (RecyclerView) card(d, "Ada Lovelace").getParent();
        List<View> cells = new ArrayList<>();
        // Only attached children are collected, which means only the cells currently laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            cells.add(list.getChildAt(i));
        }
        // Child order can differ from adapter order, so the cells are sorted by adapter position;
        // the subtraction cannot overflow for these small positions.
        cells.sort((a, b) -> list.getChildAdapterPosition(a) - list.getChildAdapterPosition(b));
        return cells;
    }
}
