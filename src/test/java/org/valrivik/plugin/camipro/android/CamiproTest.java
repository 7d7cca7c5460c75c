/*
 * Exercises the camipro plugin's screens as alice, against a CamiproService registered in the
 * driver's backend. Most tests start through home and openBalance. From there they move by visible
 * texts, toolbar and overflow items (menu), dialog buttons (confirm) and the shared amount screen
 * (amount, pickAndSend). d.follow is called after each action that can change the screen. Results
 * are checked in two places: on screen, through the presence and order of texts in d.texts(), and
 * in the service, through balances and card states.
 */
package org.valrivik.plugin.camipro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.valrivik.backend.CamiproService;
import org.valrivik.backend.DashboardService;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/**
 * Jobs of the camipro plugin, as alice (data/camipro.json): balance and history, account switch,
 * transfer-notification banner, cards, recharge, transfer, the dashboard's balance widget, and the
 * amount rules of the amount screens (GenericAmountFragment).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class CamiproTest {
    /**
     * Screens are opened by adding a path such as show, recharge or transfer.
     */
    private static final String PLUGIN = "valrivik://camipro.plugin.valrivik.org/";

    /** Signs alice in, starts from a plain screen, and returns the stand-in's camipro service. */
    private static CamiproService home(AppDriver d) throws Exception {
        // The service is registered before the sign-in, so the first screen already talks to it.
        // Tests keep the returned object to check balances and cards afterwards.
        CamiproService camipro = new CamiproService(d.backend.authentication);
        d.backend.register("camipro", camipro);
        d.loggedIn("alice");
        d.home();
        return camipro;
    }

    /** Opens the balance screen and waits for its history. */
    private static void openBalance(AppDriver d, String shown) {
        d.open(PLUGIN + "show");
        // On timeout the message lists the top activity and every text, showing where the app
        // ended up.
        assertTrue(d.top() + " " + d.texts(), AppDriver.waitFor(() -> d.texts().contains(shown)));
    }

    @Test
    public void balanceShowsHistoryButtonsAndMenu() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            // Gives the https link opened by "Meal plan" an activity to resolve to.
            d.installBrowser();
            openBalance(d, "Cafeteria");
            List<String> texts = d.texts();
            assertTrue(texts.contains("Camipro"));
            assertTrue(texts.contains("42.50"));
            assertTrue(texts.contains("CHF"));
            // Comparing index positions shows that the heading comes before the first history row.
            assertTrue(texts.indexOf("Latest transactions") < texts.indexOf("Cafeteria"));
            // Debits carry a minus and credits a plus, both with two decimals.
            assertTrue(texts.contains("-8.90"));
            assertTrue(texts.contains("+50.00"));
            // recharge_mode 2 and enable_transfer put these on screen, with the server's on-screen button
            assertTrue(texts.contains("Recharge"));
            assertTrue(texts.contains("Send money"));
            assertTrue(texts.contains("Meal plan"));
            assertTrue(texts.contains("Notifications"));
            assertTrue(texts.contains("Statistics"));
            // enable_block and the server's other button go to the overflow, beside the account chooser
            assertEquals(List.of("Choose an account", "Block", "Help"), menuTitles(d));

            d.click("Meal plan");
            // The tapped button starts an activity whose data is the server's URL.
            assertEquals("https://camipro.valrivik.org/meals", d.top().getIntent().getDataString());
        }
    }

    @Test
    public void switchingAccountReloadsAndIsKept() throws Exception {
        try (AppDriver d = new AppDriver()) {
            home(d);
            openBalance(d, "Cafeteria");
            menu(d, "Choose an account");
            // Picking another account reloads the screen with that account's balance, and this
            // account has no history.
            d.click("Printing quota");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("No recent transactions")));
            assertTrue(d.texts().contains("Printing quota"));
            assertTrue(d.texts().contains("15.00"));

            // Leaving and reopening still shows the chosen account, so the choice is stored and
            // not only held by the screen.
            d.back();
            openBalance(d, "No recent transactions");
            assertTrue(d.texts().contains("Printing quota"));
        }
    }

    @Test
    public void transferNotificationBannerOpensSettingsAndStaysDismissed() throws Exception {
        String banner = "Get notified when someone sends you money";
        try (AppDriver d = new AppDriver()) {
            home(d);
            openBalance(d, "Cafeteria");
            d.click(banner);
            // The banner leads to the notification setting, which here is already on.
            assertTrue(d.texts().contains("Notifications for received transfers are on."));
            d.back();

            // The dismiss control sits in the same parent as the banner text and is found there by
            // id.
            View dismiss = ((View) d.find(banner).getParent()).findViewById(org.valrivik.platform.android.R.id.sdk_banner_dismiss);
            dismiss.performClick();
            // Both conditions are awaited together, so the check passes only once the banner is
            // gone and the history is shown.
            assertTrue(AppDriver.waitFor(() -> !d.texts().contains(banner) && d.texts().contains("Cafeteria")));

            d.back();
            openBalance(d, "Cafeteria");
            // After reopening, the banner stays gone, so the dismissal is remembered.
            assertFalse(d.texts().contains(banner));
        }
    }

    @Test
    public void cardsAreBlockedAndUnblockedAfterConfirming() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CamiproService camipro = home(d);
            openBalance(d, "Cafeteria");
            menu(d, "Block");
            // Block opens the card list, loaded from the service.
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Student card")));
            List<String> texts = d.texts();
            assertTrue(texts.contains("My cards"));
            // Each card's name comes before its own status, in list order.
            assertTrue(texts.indexOf("Student card") < texts.indexOf("Active"));
            assertTrue(texts.indexOf("Old student card") < texts.indexOf("Blocked"));

            // The dialog names the card this button belongs to.
            d.click("Block");
            assertTrue(d.texts().contains("Block the card Student card? It can't be used until you unblock it."));
            confirm(d);
            assertTrue(AppDriver.waitFor(() -> !d.texts().contains("Active")));
            // The service side is checked as well; card-a1 is the card the dialog named.
            assertTrue(camipro.isBlocked("alice", "card-a1"));

            d.click("Unblock");
            assertTrue(d.texts().contains("Unblock the card Student card?"));
            confirm(d);
            // Unblocking brings the Active status back.
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Active")));
            assertFalse(camipro.isBlocked("alice", "card-a1"));
        }
    }

    @Test
    public void rechargeRaisesTheBalanceAndOpensTheRedirect() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CamiproService camipro = home(d);
            openBalance(d, "Cafeteria");
            d.click("Recharge");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Your balance is 42.50 CHF. How much do you want to add?")));
            amount(d, "20");
            // The status line adds the typed amount to the balance: 42.50 + 20 = 62.50.
            assertTrue(d.texts().contains("New balance: 62.50 CHF"));
            // The amount action is clicked by its id; follow then moves on to the redirect.
            d.top().findViewById(org.valrivik.platform.android.R.id.sdk_2_amount_button).performClick();
            d.follow();

            assertTrue(AppDriver.waitFor(() -> d.texts().contains("20.00 CHF credited to Camipro.")));
            // The credit reached the service too: 42.5 + 20 = 62.5.
            assertEquals(62.5, camipro.balance("alice"), 0.001);
            d.back();
            // back on the balance screen, which reloads as it resumes
            d.leaveAndReturn();
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("62.50")));
            List<String> texts = d.texts();
            // The new +20.00 credit is listed above the older Cafeteria row, so the newest comes
            // first.
            assertTrue(texts.indexOf("+20.00") < texts.indexOf("Cafeteria"));
        }
    }

    @Test
    public void transferToAPersonFoundBySearch() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CamiproService camipro = home(d);
            openBalance(d, "Cafeteria");
            d.click("Send money");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Your balance is 42.50 CHF. How much do you want to send?")));
            // Typed without the second decimal; it later shows as -12.50.
            amount(d, "12.5");
            d.top().findViewById(org.valrivik.platform.android.R.id.sdk_2_amount_button).performClick();
            d.follow();

            // "bo" is a partial query that must still find Bob Keller.
            pickAndSend(d, "bo", "Bob Keller", "Lunch");
            // the confirmation closes after its "Done", then the picker and the amount screen
            assertTrue(AppDriver.waitFor(() -> d.top() instanceof CamiproBalanceActivity));
            d.leaveAndReturn();
            assertTrue(d.texts().toString(), AppDriver.waitFor(() -> d.texts().contains("Transfer to Bob Keller")));
            List<String> texts = d.texts();
            // 42.50 − 12.50 = 30.00 for alice, and bob goes from 10.00 (see the amount-rules test)
            // to 22.50.
            assertTrue(texts.contains("30.00"));
            // The transfer's title comes first, then the message typed in the picker.
            assertTrue(texts.indexOf("Transfer to Bob Keller") < texts.indexOf("Lunch"));
            assertTrue(texts.contains("-12.50"));
            assertEquals(30.0, camipro.balance("alice"), 0.001);
            assertEquals(22.5, camipro.balance("bob"), 0.001);
            // The recipient's entry gets its own title, which names the sender.
            assertEquals("Transfer from Alice Martin", camipro.latestTransactions("bob", 1).get(0).title);
        }
    }

    @Test
    public void dashboardBalanceWidgetFollowsRecharges() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CamiproService camipro = new CamiproService(d.backend.authentication);
            d.backend.register("camipro", camipro);
            // The dashboard service reads through the same camipro instance, so a recharge shows
            // in its widget.
            d.backend.register("dashboard", new DashboardService(d.backend.authentication, camipro));
            d.loggedIn("alice");
            d.launch();
            // The widget shows the balance with its currency and the latest transaction.
            assertTrue(AppDriver.waitFor(() -> d.find("42.50 CHF") != null && d.find("Cafeteria") != null));

            d.open(PLUGIN + "recharge");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Your balance is 42.50 CHF. How much do you want to add?")));
            amount(d, "20");
            d.top().findViewById(org.valrivik.platform.android.R.id.sdk_2_amount_button).performClick();
            d.follow();
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("20.00 CHF credited to Camipro.")));
            d.back();
            // back on the dashboard, which reloads as it resumes
            d.leaveAndReturn();
            assertTrue(AppDriver.waitFor(() -> d.find("62.50 CHF") != null));
            List<String> texts = d.texts();
            // Widget order: balance, then the Recharge button, then the latest transaction.
            assertTrue(texts.indexOf("62.50 CHF") < texts.indexOf("Recharge"));
            assertTrue(texts.indexOf("Recharge") < texts.indexOf("Cafeteria"));
        }
    }

    /** GenericAmountFragment: no action and no status line for an empty or zero amount; above the balance the service refuses. */
    @Test
    public void amountRulesEmptyZeroAndAboveBalance() throws Exception {
        try (AppDriver d = new AppDriver()) {
            CamiproService camipro = home(d);
            d.open(PLUGIN + "recharge");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Your balance is 42.50 CHF. How much do you want to add?")));
            // No status line is shown before any amount is typed.
            assertTrue(d.texts().stream().noneMatch(text -> text.startsWith("New balance")));
            amount(d, "0");
            // Zero also leaves the status line out.
            assertTrue(d.texts().stream().noneMatch(text -> text.startsWith("New balance")));
            d.back();
            d.open(PLUGIN + "transfer");
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Your balance is 42.50 CHF. How much do you want to send?")));
            View button = d.top().findViewById(org.valrivik.platform.android.R.id.sdk_2_amount_button);
            // The send button stays disabled for an empty field and for 0.
            assertFalse(button.isEnabled());
            amount(d, "0");
            assertFalse(button.isEnabled());
            // 100 is above the 42.50 balance yet enables the button; the screen does not compare
            // the amount with the balance.
            amount(d, "100");
            assertTrue(button.isEnabled());
            button.performClick();
            d.follow();

            pickAndSend(d, "bob", "Bob Keller", null);
            // The refusal is shown while the recipient is still on screen, and neither balance
            // changes.
            assertTrue(AppDriver.waitFor(() -> d.texts().contains("Your balance is too low for this transfer.")));
            assertTrue(d.texts().contains("Bob Keller"));
            assertEquals(42.5, camipro.balance("alice"), 0.001);
            assertEquals(10.0, camipro.balance("bob"), 0.001);
        }
    }

    /** In the recipient picker: searches, picks the person, and sends from the confirmation. */
    private static void pickAndSend(AppDriver d, String query, String person, String message) {
        // Expects the picker that follows the amount screen.
        assertTrue(d.texts().contains("Choose the recipient"));
        ((TextView) d.top().findViewById(org.valrivik.plugin.camipro.R.id.camipro_person_picker_query)).setText(query);
        // Results arrive asynchronously after the query text changes.
        assertTrue(AppDriver.waitFor(() -> d.texts().contains(person)));
        d.click(person);
        assertTrue(d.texts().contains("Confirm the transfer"));
        // the person's photo from the directory, not the placeholder
        android.widget.ImageView photo = d.top().findViewById(org.valrivik.plugin.camipro.R.id.camipro_2_transfer_picture);
        // Waits until the image is a BitmapDrawable, that is, until the loaded photo has replaced
        // the placeholder.
        assertTrue(AppDriver.waitFor(() -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        // With null the message field is left empty.
        if (message != null) {
            ((TextView) d.top().findViewById(org.valrivik.plugin.camipro.R.id.camipro_2_transfer_message)).setText(message);
        }
        d.click("Send money");
    }

    private static void amount(AppDriver d, String text) {
        ((TextView) d.top().findViewById(org.valrivik.platform.android.R.id.sdk_2_amount_value)).setText(text);
    }

    /** Presses the positive button of the dialog shown. */
    private static void confirm(AppDriver d) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // As in the other helpers, follow comes right after an action that can change screens.
        d.follow();
    }

    private static Menu menu(AppDriver d) {
        // The toolbar's menu holds both its visible actions and its overflow items.
        return ((Toolbar) d.top().findViewById(org.valrivik.platform.android.R.id.sdk_toolbar)).getMenu();
    }

    private static List<String> menuTitles(AppDriver d) {
        List<String> titles = new ArrayList<>();
        Menu menu = menu(d);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Taps the toolbar or overflow item with this title. */
    private static void menu(AppDriver d, String title) {
        Menu menu = menu(d);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the title's CharSequence, which need not be a String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                d.follow();
                return;
            }
        }
        // The failure message lists the titles the menu did hold.
        throw new AssertionError("no menu item \"" + title + "\" among " + menuTitles(d));
    }
}
