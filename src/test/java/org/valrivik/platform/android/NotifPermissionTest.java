/*
 * Asks for the notification permission from a fragment, then feeds the activity a grant and a
 * refusal as if the system had answered. A grant must refresh the fragment's display once; a
 * refusal must show a blocked-notifications dialog whose Settings button starts the app's details
 * settings. The fragment is shown inside a platform activity so the permission result is routed to
 * it through the activity.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikNotifPermissionHandlerFragment;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the notification permission is asked; a refusal leads to the settings; a grant calls back. */
@RunWith(AppTestRunner.class)
public class NotifPermissionTest {
    /** A screen that asks for the permission, as the dashboard's banner and the survey do. */
    public static class AskingScreen extends ValriVikNotifPermissionHandlerFragment {
        /**
         * Counts updateDisplay() calls, so the test can see that a grant refreshes the screen
         * exactly once.
         */
        int updates;

        @Override
        protected void updateDisplay() {
            updates++;
        }

        void ask() {
            // Exposes the protected request so the test can trigger it directly.
            requestNotifPermission();
        }
    }

    private static AskingScreen screen(ValriVikActivity activity) {
        // Relies on the shown screen being the activity's first fragment; any other fragment
        // placed first would make the cast fail.
        return (AskingScreen) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void aGrantCallsBackAndARefusalOffersTheSettings() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ValriVikActivity activity = (ValriVikActivity) driver.show(AskingScreen.class, null);
            AskingScreen screen = screen(activity);

            screen.ask();
            // The code of the first request is reused for the second answer, so both asks are
            // expected to use the same request code.
            int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            // The refreshed display after a grant is the only callback counted; zero or two
            // updates would fail here.
            assertEquals(1, screen.updates);

            screen.ask();
            activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    new int[] {PackageManager.PERMISSION_DENIED});
            AppDriver.idle(100);
            assertTrue(driver.texts().contains("Notifications are blocked"));
            // Earlier starts are cleared so the next started activity read below is the one opened
            // by Settings.
            shadowOf(driver.app).clearNextStartedActivities();
            driver.find("Settings").performClick();
            AppDriver.idle(100);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(driver.app).getNextStartedActivity().getAction());
        }
    }
}
