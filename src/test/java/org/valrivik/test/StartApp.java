/*
 * Runs the app for viewing, not checking: an optional sign-in, the launcher screen, then each URL
 * given in a system property. Each step prints the top screen's class name and texts and saves a
 * numbered picture. NATIVE graphics mode makes shot draw real pixels.
 */
package org.valrivik.test;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the backend stand-in, the app (signed in as -Dstart.user, if given) and its
 * launcher screen, then each app URL of -Dstart.urls opened as a tap would. Prints each screen's texts and saves its picture under
 * target/screens/. Asserts nothing; `mvn test` doesn't run it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // An absent or blank start.user, after trimming, skips the sign-in.
            String user = System.getProperty("start.user", "").trim();
            if (!user.isEmpty()) {
                driver.loggedIn(user);
            }
            show(driver, driver.launch(), "launch", 0);
            String urls = System.getProperty("start.urls", "").trim();
            int step = 1;
            // URLs are split on runs of whitespace; an empty property gives no steps rather than
            // one empty URL.
            for (String url : urls.isEmpty() ? new String[0] : urls.split("\\s+")) {
                // The launch picture is 00 and URLs number from 01, so the second URL saves
                // 02.png.
                show(driver, driver.open(url), url, step++);
            }
        }
    }

    private static void show(AppDriver driver, Activity top, String what, int step) throws Exception {
        // Idles 1.5 s before reading, so late loads are already on the screen.
        AppDriver.idle(1500);
        System.out.println("== " + what + " -> " + (top == null ? "(no screen)" : top.getClass().getSimpleName()));
        for (String text : driver.texts()) {
            System.out.println("   " + text);
        }
        System.out.println("   picture: " + driver.shot(String.format("%02d", step)));
    }
}
