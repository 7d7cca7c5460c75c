/*
 * Drives the platform's generic screens through app URLs: a text alert in a popup activity, a web
 * page in a generic activity, a stack-creating URL that lands on the sign-in screen, an applink
 * that maps to an app URL, and a file served by a raw endpoint. Each test opens the home screen
 * first and reads the resulting top activity, its visible texts or the written file. The download
 * test registers a fake raw handler on the backend before any URL is opened, since the handler
 * must exist when the request arrives.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.core.GenericActivity;
import org.valrivik.platform.android.core.GenericPopupActivity;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the generic screens (alert, web view, stack trampoline, applinks, file download). */
@RunWith(AppTestRunner.class)
public class GenericScreensTest {
    @Test
    public void showTextOpensAnAlertThatOkCloses() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            // Query values are percent-decoded, so the alert's message reads "Hello there" with a
            // space.
            Activity popup = driver.open("valrivik://platform.valrivik.org/showText?text=Hello%20there&title=Greeting");
            assertTrue(popup instanceof GenericPopupActivity);
            assertTrue(driver.texts().containsAll(java.util.Arrays.asList("Greeting", "Hello there")));
            driver.click("OK");
            // OK closes the popup, leaving the generic activity underneath as the top screen.
            assertTrue(driver.top() instanceof GenericActivity);
        }
    }

    @Test
    public void openUrlShowsAnAllowedPageInTheWebViewAndRefusesOthers() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Activity home = driver.home();
            // The page address is percent-encoded inside the query and decoded once before
            // loading, which the last-loaded URL check confirms; the title parameter becomes the
            // action bar title.
            driver.open("valrivik://platform.valrivik.org/openUrl?url=https%3A%2F%2Fwww.valrivik.org%2Fhelp&title=Help");
            Activity page = driver.top();
            assertTrue(page != home);
            assertEquals("Help", ((GenericActivity) page).getSupportActionBar().getTitle());
            WebView web = findWebView(page.getWindow().getDecorView());
            assertEquals("https://www.valrivik.org/help", shadowOf(web).getLastLoadedUrl());

            // The page is closed and the driver follows the finish, so home is the top again
            // before the refused URL is opened.
            page.finish();
            driver.follow();
            driver.open("valrivik://platform.valrivik.org/openUrl?url=https%3A%2F%2Fevil.example%2F");
            // A page whose host is not allowed opens nothing, so the top screen stays the home
            // screen.
            assertEquals(home, driver.top());
        }
    }

    /**
     * Depth-first search of the view tree in child order; returns the first WebView found, or null
     * when the tree holds none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void createStackGoesThroughTheTrampolineToANewTask() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            // createStack=1 routes the sign-in URL through a trampoline that starts a new task;
            // the final top must be the sign-in activity itself, not the trampoline.
            driver.open("valrivik://authentication.plugin.valrivik.org/login?createStack=1");
            assertEquals("org.valrivik.plugin.authentication.android.LoginActivity", driver.top().getClass().getName());
        }
    }

    @Test
    public void anApplinkOpensItsAppUrl() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            // The applink's path segments after its host name the app URL to open, and its query
            // is carried over, so the alert shows the decoded text.
            driver.open("https://applink.valrivik.org/valrivik/platform/showText?text=From%20a%20link");
            assertTrue(driver.texts().contains("From a link"));
        }
    }

    @Test
    public void fileOverRawDownloadsThePluginsFile() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The Content-Disposition filename names the saved file, and the body echoes the id
            // query, so id=42 yields a file reading "notes for 42".
            driver.backend.registerRaw("docs", call -> {
                call.setHeader("Content-Disposition", "attachment; filename=\"notes.txt\"");
                call.reply(200, "text/plain", ("notes for " + call.query("id")).getBytes(StandardCharsets.UTF_8));
            });
            driver.home();
            driver.open("valrivik://platform.valrivik.org/docs/fileOverRaw?id=42");
            File file = new File(driver.app.getExternalCacheDirIfPossible(), "downloads/notes.txt");
            // The download runs off the calling thread, so the test polls for the file instead of
            // reading it at once.
            assertTrue(AppDriver.waitFor(file::exists));
            assertEquals("notes for 42", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }
}
