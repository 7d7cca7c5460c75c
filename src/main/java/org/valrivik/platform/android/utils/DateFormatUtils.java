package org.valrivik.platform.android.utils;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.chrono.Chronology;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.format.FormatStyle;

/**
 * Utility class for date and time formatting.
 *
 */
public class DateFormatUtils {
    /**
     * Fixed span of 24 * 60 * 60 * 1000 = 86,400,000 ms. The neighbouring-day checks shift by this
     * exact amount, not by a calendar day.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Uses the MEDIUM style and an empty prefix.
     */
    public static String formatDate(@NonNull Context context, long timeMillis) {
        return formatDate(context, timeMillis, FormatStyle.MEDIUM, "");
    }

    /**
     * Checks run in this order: today, yesterday, tomorrow, then an explicit date. The prefix is
     * added only to the explicit date, never to the Today, Yesterday or Tomorrow labels.
     */
    public static String formatDate(@NonNull Context context, long timeMillis, FormatStyle formatStyle, String prefix) {
        String day;

        // If the new date is today, the day is set to Today
        if (DateUtils.isToday(timeMillis))
            day = context.getString(R.string.sdk_today);

            // If the new date was "yesterday" (now is 00:01 AM), the day is set to Yesterday
        else if (wasYesterday(timeMillis))
            day = context.getString(R.string.sdk_yesterday);

            // If the new date was tomorrow (now is 11:59 PM), the day is set to Tomorrow
        else if (isTomorrow(timeMillis))
            day = context.getString(R.string.sdk_tomorrow);

            // If not, the date is shown normally
        else {
            // The application context must be a GlobalContext, or the cast throws. The day is
            // taken in the system zone, but the language comes from the app's current locale.
            Locale locale = ((GlobalContext)context.getApplicationContext()).getCurrentLocale();
            day = prefix + Instant.ofEpochMilli(timeMillis)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .format(DateTimeFormatter
                            .ofLocalizedDate(formatStyle)
                            .withLocale(locale));
        }

        return day;
    }

    /**
     * Time only, in the app locale's SHORT style and the system default zone. The same context
     * cast rule applies.
     */
    public static String formatTime(@NonNull Context context, long timeMillis) {
        Locale locale = ((GlobalContext)context.getApplicationContext()).getCurrentLocale();
        return Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).toLocalTime()
                .format(DateTimeFormatter
                        .ofLocalizedTime(FormatStyle.SHORT)
                        .withLocale(locale));
    }

    /**
     * Returns a formatted string for the given date and time.
     *
     * @param context
     *            The current context
     * @param timeMillis
     *            The time in milliseconds
     * @return A formatted date for more user-friendliness
     */
    public static String formatDateTime(@NonNull Context context, long timeMillis, boolean hideTodayIfTime) {
        // Uses the system default zone, like the Today, Yesterday and Tomorrow checks below.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault());
        String day;
        Locale locale = ((GlobalContext)context.getApplicationContext()).getCurrentLocale();
        DateTimeFormatter standardDateFormatter = DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale);

        // Within the current year, the year is stripped from the localized pattern
        if (dateTime.getYear() == LocalDate.now().getYear())
            standardDateFormatter = DateTimeFormatter
                    .ofPattern(DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                            FormatStyle.MEDIUM, null, Chronology.ofLocale(locale), locale)
                            .replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""), locale);

        // Computed up front even though only the last branch uses it.
        String date = standardDateFormatter.format(dateTime);
        String time = formatTime(context, timeMillis);

        // If the new date is today, the day is set to Today
        if (DateUtils.isToday(timeMillis))
            day = hideTodayIfTime
                    ? time
                    : context.getString(R.string.date_format_today, time);

            // If the new date was "yesterday" (now is 00:01 AM), the day is set to Yesterday
        else if (wasYesterday(timeMillis))
            day = context.getString(R.string.date_format_yesterday, time);

            // If the new date was tomorrow (now is 11:59 PM), the day is set to Tomorrow
        else if (isTomorrow(timeMillis))
            day = context.getString(R.string.date_format_tomorrow, time);

            // If not, the date is shown normally
        else
            day = context.getString(
                    R.string.date_default_format,
                    date,
                    time);

        return day;
    }

    /**
     * Formats a date as a string in a nice way for the user.
     *
     * @param context
     *            The current context.
     * @param timeMillis
     *            The time in milliseconds.
     * @return The string representing the formatted date.
     */
    public static String formatDateTimeSimple(@NonNull Context context, long timeMillis) {
        // A time today shows only the clock time. Any other day goes through formatDate, which can
        // still show Yesterday or Tomorrow.
        return DateUtils.isToday(timeMillis) ? formatTime(context, timeMillis) : formatDate(context, timeMillis);
    }

    /**
     * Detects if the given date becomes today in 24 hours (e.g. when the time is midnight). Workaround
     * for the DateUtils.isToday that only takes into account the current date according to the system.
     *
     * @param timeMillis
     *            The time in milliseconds
     * @return If the date was yesterday
     */
    private static boolean wasYesterday(long timeMillis) {
        // True when the time, moved 24 hours later, falls today.
        return DateUtils.isToday(timeMillis + ONE_DAY);
    }

    /**
     * Detects if the given date was today 24 hours earlier. Workaround
     * for the DateUtils.isToday that only takes into account the current date according to the system.
     *
     * @param timeMillis
     *            The time in milliseconds
     * @return If the date is tomorrow
     */
    private static boolean isTomorrow(long timeMillis) {
        // True when the time, moved 24 hours earlier, falls today.
        return DateUtils.isToday(timeMillis - ONE_DAY);
    }

}
