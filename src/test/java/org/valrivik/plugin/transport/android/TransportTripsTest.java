/*
 * Drives the app through AppDriver against the Backend to check the trips screen. It covers the
 * list of trips between two stations, the message shown when there are none, and the rides and
 * walks shown after tapping a trip. Each test starts from the home screen, opens the trips URL
 * with query parameters, and waits for the header text. It then compares every text on the top
 * screen, in view order.
 */
package org.valrivik.plugin.transport.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs: the trips between two stations, and the legs of one (issue 13). */
@RunWith(AppTestRunner.class)
public class TransportTripsTest {
    /**
     * Tests append from and to as query parameters; the destination is percent-encoded UTF-8, so
     * H%C3%B4pital reaches the app as Hôpital, matching the header text asserted below.
     */
    private static final String TRIPS = "valrivik://transport.plugin.valrivik.org/trips";

    /** Today's HH:mm as the app shows it. */
    private static String time(AppDriver d, String hhmm) {
        // Builds epoch millis for hhmm on today's date in the JVM's default zone and formats them
        // with the app's own formatter, so expected times match whatever format the app shows; for
        // example "07:50" becomes today 07:50 local before formatting.
        return DateFormatUtils.formatTime(d.app, LocalDate.now().atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test
    public void tripsBetweenTwoStationsShowTimesDurationChangesAndFirstLine() throws Exception {
        try (AppDriver d = new AppDriver()) {
            d.home();
            d.open(TRIPS + "?from=Campus&to=H%C3%B4pital");
            // waitFor polls for up to 10 s; asserting its result makes a slow load fail here
            // instead of at the list comparison.
            assertTrue(AppDriver.waitFor(() -> d.find("Campus → Hôpital") != null));
            // The whole text list is compared, so an added, missing or reordered label fails the
            // test; each trip shows "start – end, N min", then its change count and first line, as
            // 07:50 to 08:25 gives 35 min.
            assertEquals(Arrays.asList("Trips", "Campus → Hôpital", "Line",
                    time(d, "07:50") + " – " + time(d, "08:25") + ", 35 min", "1 change", "M1",
                    time(d, "08:20") + " – " + time(d, "09:00") + ", 40 min", "1 change", "M1"), d.texts());

            d.open(TRIPS + "?from=Lac&to=Campus");
            assertTrue(AppDriver.waitFor(() -> d.find("No trips from Lac to Campus") != null));
        }
    }

    @Test
    public void tappingATripShowsItsRidesAndWalks() throws Exception {
        try (AppDriver d = new AppDriver()) {
            d.home();
            d.open(TRIPS + "?from=Campus&to=H%C3%B4pital");
            // The row text is built once and used both to wait for and to click, so the two cannot
            // drift apart.
            String first = time(d, "07:50") + " – " + time(d, "08:25") + ", 35 min";
            assertTrue(AppDriver.waitFor(() -> d.find(first) != null));
            // click climbs from the text to its nearest clickable ancestor, so the tap lands on
            // the row, then follows the screen it starts.
            d.click(first);
            // The detail screen lists each ride as departure time, stop and platform, line,
            // arrival time, stop and platform, with a "Walk" entry and its minutes between two
            // rides.
            assertEquals(Arrays.asList("Campus → Hôpital",
                    time(d, "07:50"), "Campus, platform A", "M1", time(d, "08:02"), "Gare Centrale, platform 2",
                    "Walk", "4 min",
                    time(d, "08:10"), "Gare Routière, platform C", "12", time(d, "08:25"), "Hôpital, platform B"), d.texts());
        }
    }
}
