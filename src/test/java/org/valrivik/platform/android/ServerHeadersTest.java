/*
 * Makes the sign-in service attach chosen headers to its replies and checks how the app applies
 * them: event tickets are added and removed, location sending is turned on, and a legitimate error
 * is thrown with its message. The second test takes the same error through a generic call on the
 * home screen, where it is shown as a message with a button that opens its URL. Header values are
 * percent-encoded and decoded by the app before use.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.plugin.authentication.android.SessionWorker;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeRequest;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeResponse;
import org.valrivik.plugin.authentication.thrift.AuthenticationServiceClient.GetSessionForScopeCall;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the server's headers on a reply are applied (tickets, location, legitimate errors). */
@RunWith(AppTestRunner.class)
public class ServerHeadersTest {
    /** The sign-in service, answering with {@code headers} besides its reply. */
    private static void withHeaders(AppDriver driver, String... headers) {
        // Replaces the sign-in service with a wrapper that adds the headers and then delegates to
        // the backend's real sign-in service, so replies stay valid.
        driver.backend.register("authentication", (method, args, call) -> {
            // Headers are read as name-value pairs; an odd count makes the last name's value index
            // run past the array when a call arrives.
            for (int i = 0; i < headers.length; i += 2) {
                call.setHeader(headers[i], headers[i + 1]);
            }
            return driver.backend.authentication.call(method, args, call);
        });
    }

    @Test
    public void ticketsAndLocationHeadersChangeTheSettingsBeforeALegitimateErrorIsThrown() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The old ticket is stored first so the remove header has something to remove: {"old"}
            // becomes {"new ticket"}.
            driver.app.setEventTickets(Collections.singleton("old"));
            withHeaders(driver, "X-PC-ADD-EVENTS-TICKET", "new%20ticket", "X-PC-REMOVE-EVENTS-TICKET", "old",
                    "X-PC-REQUIRE-LOCATION", "1", "X-PC-LEGITIMATE-ERROR", "Your%20card%20is%20blocked");
            // An expired session makes the silent sign-in go to the service with the refresh
            // token, which is the second element returned by signIn.
            driver.app.setAuthTokens(null, "expired", driver.signIn("alice")[1]);
            try {
                driver.app.performSilentAuth(null, call -> { }, new ServerHeaderCapturer());
                // Reached only if no legitimate error was thrown.
                fail("no legitimate error");
            } catch (LegitimateError e) {
                assertEquals("Your card is blocked", e.message);
            }
            // Checked after the throw, so the ticket and location headers must be applied before
            // the error header aborts the call.
            assertEquals(Collections.singleton("new ticket"), driver.app.getEventTickets());
            assertTrue(driver.app.getModel().getLocationSending());
        }
    }

    @Test
    public void aLegitimateErrorShowsItsMessageAndItsButtonOpensItsUrl() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The button header is URL-encoded JSON with a text and a URL; its inner "%20" becomes
            // "%2520" when encoded, decodes back to "%20" once, and the alert then decodes that to
            // a space in "Top up first".
            withHeaders(driver, "X-PC-LEGITIMATE-ERROR", "Not%20enough%20credit",
                    "X-PC-LEGITIMATE-ERROR-BUTTON", java.net.URLEncoder.encode(
                            "{\"text\":\"Help\",\"url\":\"valrivik://platform.valrivik.org/showText?text=Top%20up%20first\"}", "UTF-8"));
            ValriVikActivity activity = (ValriVikActivity) driver.home();
            ValriVikFragment fragment = (ValriVikFragment) activity.getSupportFragmentManager().getFragments().get(0);
            // The handler ignores replies; the legitimate error is shown by the screen rather than
            // passed to it.
            activity.setupGenericCallHandler("renew", fragment.new GenericCallHandler<AuthenticationScopeResponse>() {
                @Override
                public void onResponse(Bundle args, AuthenticationScopeResponse response) {
                }
            });
            activity.performGenericCall(SessionWorker.class, GetSessionForScopeCall.class,
                    new AuthenticationScopeRequest.Builder().refreshToken(driver.signIn("alice")[1]).build(), "renew", null);
            // The call completes off the main thread, so the message is polled for.
            assertTrue(AppDriver.waitFor(() -> driver.texts().contains("Not enough credit")));
            driver.click("Help");
            assertTrue(driver.texts().contains("Top up first"));
        }
    }
}
