package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the dark-mode and language preferences are applied by the screens. */
@RunWith(AppTestRunner.class)
public class AppearanceTest {
    @Test
    public void darkModeAndLanguagePreferencesAreApplied() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.app.getSharedPreferences("GlobalModel", Context.MODE_PRIVATE).edit().putString("dark_mode_pref", "DARK").commit();
            driver.app.getModel().setLanguageLocale("fr");
            driver.home();
            AppDriver.idle(100);
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals("fr", AppCompatDelegate.getApplicationLocales().get(0).getLanguage());
            assertEquals("auto", driver.app.getModel().getLanguageLocale());
        }
    }
}
