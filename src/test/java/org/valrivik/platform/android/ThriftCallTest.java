/*
 * Runs a real Thrift call from a screen to the fake backend and checks that its reply reaches the
 * handler the screen registered. A handler is stored under a key on the activity first, then
 * performGenericCall names the worker class, the call class, the request and that same key. The
 * call is answered off the main thread, so the test waits for the handler to fill its Holder.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.annimon.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.core.AlertMessageFragment;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.utils.Holder;
import org.valrivik.plugin.authentication.thrift.AuthStatusCode;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeRequest;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeResponse;
import org.valrivik.plugin.authentication.thrift.AuthenticationServiceClient.GetSessionForScopeCall;
import org.valrivik.plugin.authentication.android.SessionWorker;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: performGenericCall runs a Thrift call to the backend and hands its reply to the caller's handler. */
@RunWith(AppTestRunner.class)
public class ThriftCallTest {
    @Test
    public void genericCallHandsTheReplyToTheCallersHandler() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // signIn returns tokens as an array; index 1 is the refresh token the scope request
            // needs.
            String refreshToken = driver.signIn("alice")[1];
            Bundle args = new Bundle();
            args.putString("ALERT_MESSAGE", "Hello");
            ValriVikActivity activity = (ValriVikActivity) driver.show(AlertMessageFragment.class, args);
            // The activity may hold other fragments, so the alert fragment is picked by type
            // rather than by position.
            ValriVikFragment fragment = (ValriVikFragment) Stream.of(activity.getSupportFragmentManager().getFragments())
                    .filter(f -> f instanceof AlertMessageFragment).findFirst().get();

            Holder<AuthenticationScopeResponse> reply = new Holder<>();
            // The handler must be registered under "renew" before the call, since the call's reply
            // is matched to its handler by this key.
            activity.setupGenericCallHandler("renew", fragment.new GenericCallHandler<AuthenticationScopeResponse>() {
                @Override
                public void onResponse(Bundle args, AuthenticationScopeResponse response) {
                    reply.value = response;
                }
            });
            activity.performGenericCall(SessionWorker.class, GetSessionForScopeCall.class,
                    new AuthenticationScopeRequest.Builder().refreshToken(refreshToken).build(), "renew", null);
            // Follows any screen change from the call before waiting for the reply.
            driver.follow();
            assertTrue(AppDriver.waitFor(() -> reply.value != null));
            assertEquals(AuthStatusCode.OK, reply.value.statusCode);
            // An OK status with a session id shows the refresh token was accepted.
            assertNotNull(reply.value.sessionId);
        }
    }
}
