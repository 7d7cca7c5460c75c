/*
 * Opens the restaurant list through its URL and checks the cards it builds. It covers a thumbnail
 * or a large picture according to the service's picture style, restaurants hidden through the
 * popup's switches, a dragged order that survives both hiding and a restart, and a tap that opens
 * a restaurant's page in a web view. Helpers find views by visible text and climb to the
 * RecyclerView or its item view, and hide works on the newest dialog. Native graphics mode lets
 * pictures be decoded, so their bitmap widths can be compared with the service's size constants.
 */
package org.valrivik.plugin.food.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.valrivik.backend.FoodService;
import org.valrivik.platform.android.core.GenericActivity;
import org.valrivik.plugin.food.R;
import org.valrivik.plugin.food.thrift.FoodPictureStyle;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs of the food plugin: the restaurant list, hiding and reordering restaurants, opening one. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodTest {
    private static final String RESTAURANTS = "valrivik://food.plugin.valrivik.org/show";

    /** A plain screen to start from, as the dashboard would be. */
    private static AppDriver start() throws Exception {
        AppDriver d = new AppDriver();
        d.home();
        return d;
    }

    private static void openList(AppDriver d) {
        d.open(RESTAURANTS);
        // L'Ornithorynque marks the list as loaded; list() also uses it to reach the RecyclerView.
        assertTrue(AppDriver.waitFor(() -> d.find("L'Ornithorynque") != null));
    }

    /** Flips the switch of {@code name} in the hide-restaurants popup, then closes it. */
    private static void hide(AppDriver d, String name) {
        // The button is found by its content description, as it shows no text.
        AppDriver.byDescription(d.top().getWindow().getDecorView(), "Hide restaurants").performClick();
        d.follow();
        View row = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        // Climbs from the name to the first clickable ancestor, the row whose click flips the
        // switch.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The newest dialog is dismissed directly rather than through a button.
        ShadowDialog.getLatestDialog().dismiss();
        d.follow();
    }

    /** The picture in the card that shows {@code name}. */
    private static ImageView picture(AppDriver d, String name, int id) {
        View card = d.find(name);
        // The card is the ancestor whose parent is the RecyclerView; id picks either the thumbnail
        // or the large picture view inside it.
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        return card.findViewById(id);
    }

    private static int loadedWidth(ImageView image) {
        // Waits until the drawable is a BitmapDrawable before the width is read.
        assertTrue(AppDriver.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static RecyclerView list(AppDriver d) {
        View card = d.find("L'Ornithorynque");
        while (!(card instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        return (RecyclerView) card;
    }

    @Test
    public void theListShowsSmallOrBigPictureCardsAsTheServiceSays() throws Exception {
        try (AppDriver d = start()) {
            openList(d);
            assertTrue(d.texts().contains("4.5 / 5 (120 votes)"));
            assertEquals(FoodService.SMALL_SIZE, loadedWidth(picture(d, "Le Vinci", R.id.food_2_restaurant_thumbnail)));
            d.back();

            // A fresh service set to LARGE is registered under food through both register and
            // registerRaw, so both kinds of request reach it.
            FoodService food = new FoodService();
            food.setPictureStyle(FoodPictureStyle.LARGE);
            d.backend.register("food", food).registerRaw("food", food);
            openList(d);
            // With LARGE, the card's picture view rather than its thumbnail gets an image of
            // LARGE_WIDTH.
            assertEquals(FoodService.LARGE_WIDTH, loadedWidth(picture(d, "Le Vinci", R.id.food_2_restaurant_picture)));
        }
    }

    @Test
    public void hiddenRestaurantsStayHiddenAfterARestart() throws Exception {
        try (AppDriver d = start()) {
            openList(d);
            hide(d, "Le Vinci");
            assertTrue(d.texts().contains("1 hidden restaurant"));
            assertFalse(d.texts().contains("Le Vinci"));

            d.back();
            openList(d);
            assertTrue(d.texts().contains("1 hidden restaurant"));
            assertFalse(d.texts().contains("Le Vinci"));
        }
    }

    @Test
    public void theDraggedOrderStaysWhenARestaurantIsHiddenAndAfterARestart() throws Exception {
        try (AppDriver d = start()) {
            openList(d);
            RecyclerView list = list(d);
            ItemTouchHelper.Callback drag = null;
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    drag = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
                }
            }
            // the user drags the first card below the second and drops it
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
            drag.clearView(list, first);
            hide(d, "Copernic");
            // The list starts as L'Ornithorynque, Le Vinci, Copernic; the swap gives Le Vinci,
            // L'Ornithorynque, Copernic, and hiding Copernic must leave the first two in that
            // order.
            assertEquals(List.of("Le Vinci", "L'Ornithorynque"), shownRestaurants(d));
            d.back();

            openList(d);
            assertEquals(List.of("Le Vinci", "L'Ornithorynque"), shownRestaurants(d));
        }
    }

    @Test
    public void tappingARestaurantOpensItsUrl() throws Exception {
        try (AppDriver d = start()) {
            openList(d);
            d.click("Copernic");
            assertTrue(d.top() instanceof GenericActivity);
            assertTrue(d.texts().contains("Copernic"));
            // The first WebView in the GenericActivity's window, whose last loaded URL must be the
            // restaurant's page.
            WebView web = (WebView) AppDriver.first(d.top().getWindow().getDecorView(), v -> v instanceof WebView);
            assertEquals("https://menus.valrivik.org/copernic", shadowOf(web).getLastLoadedUrl());
        }
    }

    private static List<String> shownRestaurants(AppDriver d) {
        // Keeps only the three restaurant names, in screen order, so other texts can't disturb the
        // order checks.
        return d.texts().stream().filter(t -> t.equals("Le Vinci") || t.equals("L'Ornithorynque") || t.equals("Copernic")).collect(Collectors.toList());
    }
}
