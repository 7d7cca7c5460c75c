/*
 * Checks that a stored dark-mode preference and a chosen language reach the global AppCompat
 * settings once the home screen opens, and that the date formatter then writes in that language.
 * Both preferences are written before the home screen starts, so the screen reads them as it
 * opens. The date check formats a known noon instant and compares its start with a French pattern
 * built from the same day.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the dark-mode and language preferences are applied by the screens and their dates. */
@RunWith(AppTestRunner.class)
public class AppearanceTest {
    @Test
    public void darkModeAndLanguagePreferencesAreApplied() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // commit() writes synchronously, so the value is on disk before home() starts a screen
            // that reads it; an apply() here could race the screen's start.
            driver.app.getSharedPreferences("GlobalModel", Context.MODE_PRIVATE).edit().putString("dark_mode_pref", "DARK").commit();
            driver.app.getModel().setLanguageLocale("fr");
            driver.home();
            // Lets the queued work of opening the home screen run before the global night mode and
            // locales are read.
            AppDriver.idle(100);
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals("fr", AppCompatDelegate.getApplicationLocales().get(0).getLanguage());
            assertEquals("auto", driver.app.getModel().getLanguageLocale());
            // a date of this year is written without its year, in the app's language
            LocalDate day = LocalDate.now().withMonth(LocalDate.now().getMonthValue() <= 6 ? 9 : 3).withDayOfMonth(15);
            // Noon in the system zone keeps the epoch value on the chosen day whatever the zone
            // offset, so the formatter sees the same calendar day as the expected pattern.
            String text = DateFormatUtils.formatDateTime(driver.app, day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), false);
            // For 15 September the expected prefix is the day, the French short month and a comma
            // with a space; the full text is passed as the failure message so a mismatch shows
            // what was written.
            assertTrue(text, text.startsWith(day.format(DateTimeFormatter.ofPattern("d MMM, ", Locale.FRENCH))));
        }
    }
}
