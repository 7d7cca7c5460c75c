/*
 * Drives the app's sign-in flows end to end through AppDriver, each test in try-with-resources so
 * the driver is closed afterwards. Every test opens the inbox link from a plain screen and then
 * checks what appears: either the login screen, or the message "Lunch on Friday", which marks a
 * loaded inbox. messagesNeedScope wraps the communication service so that each call first demands
 * a session with a given scope, and this is what brings up the second-factor and biometric
 * screens.
 */
package org.valrivik.plugin.authentication.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.backend.CommunicationService;
import org.valrivik.platform.android.R;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs: sign-in, silent renewal, refused renewal, second factor and biometric validation. */
@RunWith(AppTestRunner.class)
public class SignInTest {
    /**
     * Opening this folder needs a signed-in session, so each test uses it to start the
     * authentication flow.
     */
    private static final String INBOX = "valrivik://communication.plugin.valrivik.org/messages?folder=INBOX";

    private static boolean shows(AppDriver driver, String text) {
        // Polls, because loading and screen changes happen asynchronously; the boolean goes
        // straight into assertTrue.
        return AppDriver.waitFor(() -> driver.texts().contains(text));
    }

    /** The messages service, whose calls need a session renewed for {@code scope}. */
    private static void messagesNeedScope(AppDriver driver, String scope, String reason) throws Exception {
        // The handler below delegates to this service, so the only thing added is the session
        // check in front.
        CommunicationService messages = new CommunicationService(driver.backend.authentication);
        driver.backend.register("communication", (method, args, call) -> {
            // Runs before every method, so even the first folder load demands the scope; the
            // reason is the text the biometric test expects on screen.
            driver.backend.authentication.requireSession(call, scope, reason);
            return messages.call(method, args, call);
        });
    }

    @Test
    public void aScreenThatNeedsASessionOpensTheLoginAndReloadsAfterSignIn() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.home();
            driver.open(INBOX);
            assertTrue(shows(driver, "Sign in"));
            ((EditText) driver.top().findViewById(R.id.authentication_username)).setText("alice");
            driver.click("Sign in");
            // A user name alone does not sign in: the login stays and asks for both fields.
            assertTrue(shows(driver, "Please enter your user name and password."));
            ((EditText) driver.top().findViewById(R.id.authentication_password)).setText("secret");
            driver.click("Sign in");
            // The same click now signs in, and the inbox that asked for the session reloads.
            assertTrue(shows(driver, "Lunch on Friday"));
        }
    }

    @Test
    public void anExpiredSessionIsRenewedSilently() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The session value is unusable while the refresh token comes from a real sign-in, so
            // the app must renew the session without showing the login.
            driver.app.setAuthTokens(null, "expired", driver.signIn("alice")[1]);
            driver.home();
            driver.open(INBOX);
            assertTrue(shows(driver, "Lunch on Friday"));
            assertFalse(driver.texts().contains("Sign in"));
        }
    }

    @Test
    public void aRefusedRefreshTokenClearsTheTokensAndLeadsToTheLogin() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // Neither token was issued by the backend, so renewal is refused.
            driver.app.setAuthTokens(null, "expired", "not-issued");
            driver.home();
            driver.open(INBOX);
            assertTrue(shows(driver, "Sign in"));
            // Both stored values read back as null, which shows the tokens were cleared and not
            // just bypassed.
            assertNull(driver.app.getRefreshToken(null));
            assertNull(driver.app.getSessionId(null));
        }
    }

    @Test
    public void aScopeThatNeedsASecondFactorAsksForTheCode() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            messagesNeedScope(driver, "SECOND_FACTOR", "Enter your code");
            // loggedIn gives a plain session, so the first folder load is refused for lack of
            // SECOND_FACTOR.
            driver.loggedIn("alice");
            driver.home();
            driver.open(INBOX);
            // The second-factor screen is recognised by its activity class rather than by a text.
            assertTrue(AppDriver.waitFor(() -> driver.top() instanceof SecondFactorActivity));
            ((EditText) driver.top().findViewById(R.id.authentication_code)).setText("123456");
            driver.click("Confirm");
            // With the code confirmed, the retried folder load succeeds.
            assertTrue(shows(driver, "Lunch on Friday"));
        }
    }

    @Test
    public void biometricValidationShowsTheServersReason() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            messagesNeedScope(driver, "BIOMETRIC_VALIDATION", "Confirm it is you to read your mail");
            driver.loggedIn("alice");
            driver.home();
            driver.open(INBOX);
            // The reason passed to requireSession is the prompt's wording.
            assertTrue(shows(driver, "Confirm it is you to read your mail"));
            driver.click("Confirm");
            assertTrue(shows(driver, "Lunch on Friday"));
        }
    }
}
