/*
 * Writes language, location sending, server address, sign-in tokens and an event ticket through
 * the running app, then checks that none of the secrets appear in plain text in the stored
 * preferences. New GlobalModel and SecureModel instances stand in for a restart: they read the
 * same preferences and must return the same settings, with the secrets recovered only by
 * decrypting them.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.GlobalModel;
import org.valrivik.platform.android.secure.SecureModel;
import org.valrivik.test.AppTestRunner;

/** Job: settings are kept across restarts; tokens are stored encrypted. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsSurviveARestartAndTokensAreEncrypted() {
        GlobalContext app = GlobalContext.get();
        app.getModel().setLanguageLocale("fr");
        app.getModel().setLocationSending(true);
        app.getModel().setServerBaseUrl("http://127.0.0.1:1234/");
        app.setAuthTokens(null, "session-one", "refresh-one");
        app.setEventTickets(Collections.singleton("ticket-one"));

        // The whole preferences map is dumped as one string, so a plain secret under any key would
        // show up here.
        String stored = app.getSharedPreferences("GlobalModel", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("session-one") || stored.contains("refresh-one") || stored.contains("ticket-one"));

        // a restart reads the same preferences with new models
        GlobalModel model = new GlobalModel(app);
        // The secure model is built over the new model, as it decrypts what that model reads.
        SecureModel secure = new SecureModel(app, model);
        assertEquals("fr", model.getLanguageLocale());
        assertTrue(model.getLocationSending());
        assertEquals("http://127.0.0.1:1234/", model.getServerBaseUrl());
        assertEquals("session-one", secure.decrypt(model.getSessionId(null)));
        assertEquals("refresh-one", secure.decrypt(model.getRefreshToken(null)));
        // The single stored ticket is read back encrypted and must decrypt to its original value.
        assertEquals("ticket-one", secure.decrypt(model.getEventTickets().iterator().next()));

        model.setLanguageLocale(null);
        // A null locale reads back as "auto".
        assertEquals("auto", model.getLanguageLocale());
    }
}
