/*
 * Opens each special app URL under the platform host and checks its effect: clipboard copies, a
 * share intent, a missing-browser message, a context menu, stack popping and exit, and the
 * location permission flow. The driver opens each URL on the current top screen and follows any
 * screen changes before the assertions read the top activity or visible texts.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the special URLs of GlobalContext.handleSpecialUrl. */
@RunWith(AppTestRunner.class)
public class SpecialUrlsTest {
    /**
     * Prefix of the platform's own app URLs; each test appends a special action and its query.
     */
    private static final String PLATFORM = "valrivik://platform.valrivik.org/";

    @Test
    public void clipboardUrlsCopyTheTextOrTheRawUrl() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
            // The text parameter is percent-decoded before it is copied, and a toast confirms the
            // copy.
            driver.open(PLATFORM + "copyToClipboard?text=room%20BC%20410");
            assertEquals("room BC 410", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

            driver.open(PLATFORM + "food/rawToClipboard?menu=today");
            // rawToClipboard copies the raw URL instead of text: the plugin name before the action
            // becomes the raw-food path on the backend's base URL, and the query is kept
            // unchanged.
            assertEquals(driver.backend.baseUrl() + "raw-food?menu=today", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void shareAndOutsideAppsGetTheirIntents() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            // Opened straight through the app with the top screen as context, so the started share
            // intent can be read from the application's shadow.
            driver.app.openUrl(driver.top(), PLATFORM + "share?text=See%20you");
            Intent share = shadowOf(driver.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("See you", share.getStringExtra(Intent.EXTRA_TEXT));

            // no browser on this device: osOpenUrl says so
            driver.open(PLATFORM + "osOpenUrl?url=https%3A%2F%2Fexample.org%2F");
            assertTrue(driver.texts().contains("No web browser is installed."));
        }
    }

    @Test
    public void contextMenuListsItsLabelsAndOpensTheChosenUrl() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            // Each query key is a menu label and its value the URL to open; "Nothing" has no
            // value, yet still appears as the second row, in query order.
            driver.open(PLATFORM + "contextMenu?Details=" + java.net.URLEncoder.encode(PLATFORM + "showText?text=Details", "UTF-8") + "&Nothing");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = dialog.getListView();
            assertEquals(Arrays.asList("Details", "Nothing"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
            // Clicking row 0 opens the URL paired with "Details", whose alert then shows that
            // text.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            driver.follow();
            assertTrue(driver.texts().contains("Details"));
        }
    }

    @Test
    public void popStackAndExitAllPluginsCloseTheScreensOfTheStack() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            driver.open(PLATFORM + "showText?text=Second");
            Activity second = driver.top();
            // The stack is now home, second and third, so popping one screen leaves second on top.
            driver.open(PLATFORM + "showText?text=Third");
            driver.open(PLATFORM + "popStack?n=1");
            assertEquals(second, driver.top());
            // doNothing must leave the stack as it is.
            driver.open(PLATFORM + "doNothing");
            assertEquals(second, driver.top());
            driver.open(PLATFORM + "exitAllPlugins");
            // exitAllPlugins finishes the plugin screens of the stack, including second.
            assertTrue(second.isFinishing());
        }
    }

    @Test
    public void locationAuthorizationOpensTheUrlForTheUsersAnswer() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Activity home = driver.home();
            // Both answer URLs are encoded into the query; which one opens depends on the
            // permission result.
            driver.open(PLATFORM + "requestLocationAuthorization?onGranted=" + java.net.URLEncoder.encode(PLATFORM + "showText?text=Thanks", "UTF-8")
                    + "&onDenied=" + java.net.URLEncoder.encode(PLATFORM + "showText?text=Maybe%20later", "UTF-8"));
            // The permission is granted before the result is delivered, so the app's check sees it
            // as held.
            shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            int requestCode = shadowOf(home).getLastRequestedPermission().requestCode;
            // 0 is PackageManager.PERMISSION_GRANTED, so the onGranted URL opens and shows
            // "Thanks".
            home.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
            driver.follow();
            assertTrue(driver.texts().contains("Thanks"));
        }
    }
}
