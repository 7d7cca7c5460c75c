/*
 * Opens event pools through their URLs from a plain starting screen and checks which events the
 * pager's current page lists. It covers the first category's events and their loaded thumbnails,
 * the hidden tab strip of a one-category pool, and switching tabs. It also covers a userTicket
 * from the URL that the app keeps and sends again on later requests. Only the page on screen is
 * read, because the pager also holds neighbouring pages whose texts would otherwise leak into the
 * checks.
 */
package org.valrivik.plugin.events.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.valrivik.plugin.events.R;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs of the events plugin: browse an event pool by category, with user tickets. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventPoolTest {
    /**
     * Tests append the pool id, then optional categId and userTicket parameters joined with &.
     */
    private static final String POOL = "valrivik://events.plugin.valrivik.org/showEventPool?poolId=";

    /** A plain screen to start from, as the dashboard would be. */
    private static AppDriver start() throws Exception {
        AppDriver d = new AppDriver();
        d.home();
        return d;
    }

    /** The page of the pager that is on screen (where the pager scrolls to: no drawing here to animate it). */
    private static View currentPage(AppDriver d) {
        ViewPager pager = d.top().findViewById(R.id.events_2_pool_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side at multiples of the pager width, so the current page is the
            // child whose left edge is the current item times the width; e.g. item 1 in a 480-wide
            // pager is the child at left 480.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        // Null before any child sits there, e.g. before layout; shown then returns an empty list,
        // so waitFor keeps polling.
        return null;
    }

    /** The texts of the page on screen. */
    private static List<String> shown(AppDriver d) {
        List<String> texts = new ArrayList<>();
        View page = currentPage(d);
        if (page != null) {
            AppDriver.collect(page, texts);
        }
        return texts;
    }

    @Test
    public void openingAPoolShowsItsCategoryTabsAndTheFirstCategorysEventsWithThumbnails() throws Exception {
        try (AppDriver d = start()) {
            d.open(POOL + "campus");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Jazz night")));
            assertTrue(shown(d).contains("Spring choir concert"));
            assertFalse(shown(d).contains("Robots that learn"));
            assertTrue(d.texts().contains("Concerts") && d.texts().contains("Talks"));

            // Climbs two parents from the title to the item view that holds the thumbnail.
            ImageView thumbnail = ((View) d.find("Jazz night").getParent().getParent()).findViewById(R.id.events_2_item_thumbnail);
            assertTrue(AppDriver.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable));
            // With native graphics the image is really decoded, so its bitmap width can be checked
            // as 64.
            assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

            // a pool with one category: no tab strip
            d.back();
            d.open(POOL + "library");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Old maps of the valley")));
            // GONE, so the strip takes no room at all.
            assertEquals(View.GONE, d.top().findViewById(R.id.events_2_pool_tabs).getVisibility());
        }
    }

    @Test
    public void switchingCategoryShowsThatCategorysEvents() throws Exception {
        try (AppDriver d = start()) {
            d.open(POOL + "campus");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Jazz night")));

            d.click("Talks");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Robots that learn")));
            assertFalse(shown(d).contains("Jazz night"));
        }
    }

    @Test
    public void aTicketFromTheUrlIsKeptAndOpensItsEventsOnLaterRequests() throws Exception {
        try (AppDriver d = start()) {
            d.open(POOL + "campus&categId=talks");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Robots that learn")));
            // Without a ticket, the talks category lacks the staff event.
            assertFalse(shown(d).contains("Staff summer party"));
            d.back();

            d.open(POOL + "campus&categId=talks&userTicket=staff-2024");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Staff summer party")));
            // The ticket is now kept in getEventTickets, which is what the later request below
            // relies on.
            assertTrue(d.app.getEventTickets().contains("staff-2024"));
            d.back();

            // a later request, from a URL without the ticket, still carries it
            d.open(POOL + "campus&categId=talks");
            assertTrue(AppDriver.waitFor(() -> shown(d).contains("Robots that learn")));
            assertTrue(shown(d).contains("Staff summer party"));
        }
    }
}
