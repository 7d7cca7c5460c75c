/*
 * Shows the balance, action buttons, optional banners and transaction history of one Camipro
 * account in a RecyclerView inside a pull-to-refresh layout, plus an overflow menu with extra
 * actions and an account switcher. Each list row is a Pair: its first value is a cell type
 * constant that picks the cell definer, and its second is usually a CamiproTransaction, which also
 * carries the data for the amount row and banner rows. updateDisplay runs on resume, on
 * pull-to-refresh, on error retry, after an account switch and after a banner is dismissed. Each
 * reply rebuilds the row list, both button lists, the account list and the menu. The button lists
 * and the account list are shared with the buttons cell binder and buildOptionsMenu, so both
 * always show what the latest reply set.
 */
package org.valrivik.plugin.camipro.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikBannerState;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.BannerCellDefiner;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.ButtonUtils;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.ClientUriUtils;
import org.valrivik.platform.android.utils.CollectionUtils;
import org.valrivik.platform.android.utils.DialogUtils2;
import org.valrivik.platform.android.utils.Holder;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.platform.android.utils.ViewUtils;
import org.valrivik.plugin.camipro.R;
import org.valrivik.plugin.camipro.thrift.CamiproAccount;
import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproButton;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;
import org.valrivik.plugin.camipro.thrift.CamiproTransaction;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * CamiproBalanceFragment is the view managing and displaying the
 * balance of the user's Camipro account.
 */
public class CamiproBalanceFragment extends ValriVikFragment {
    /**
     * Adapter view types, read from each row Pair's first value. Type 0 is the only type with no
     * setCellDefinerForType call; its rows use the amount definer passed to the RecyclerAdapter
     * constructor.
     */
    private static final int CELL_TYPE_AMOUNT = 0;
    private static final int CELL_TYPE_TRANSACTION = 1;
    private static final int CELL_TYPE_HEADER = 2;
    private static final int CELL_TYPE_BUTTONS = 3;
    private static final int CELL_TYPE_NO_RESULT = 4;
    private static final int CELL_TYPE_BANNER = 5;

    /**
     * Spacer type is kept apart from the consecutive content types; it must only differ from them.
     */
    private static final int CELL_TYPE_SPACER = 99;

    /**
     * Set in onCreate; every account request goes through this worker.
     */
    private CamiproWorker worker = null;
    /**
     * Keeps the last viewed account id, so the next session opens that account again.
     */
    private CamiproStorage storage;
    /**
     * Tracks which banner keys are still to be shown; dismissing a banner cell calls hideBanner
     * with that banner's key.
     */
    private PushNotifBanner banner = null;

    private ColorfulSwipeRefreshLayout pullRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Cleared at the start of each updateDisplay and in onPause, so at most one request's
     * observers are subscribed at a time.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Formats the balance and every transaction amount; comes from the parent GlobalContext.
     */
    private DecimalFormat formatter;

    /**
     * Replaced by each reply; the menu offers an account switcher only when this list holds more
     * than one account.
     */
    private List<CamiproAccount> accounts = new ArrayList<>();
    /**
     * Can be null before any account was stored; the request is then sent with a null id, and the
     * id in the reply is adopted and saved.
     */
    private String accountId;

    /**
     * On-screen buttons are drawn by the buttons cell; off-screen buttons become overflow menu
     * entries. Both lists are cleared and refilled on each reply.
     */
    private final List<CamiproButton> onScreenCamiproButtons = new ArrayList<>();
    private final List<CamiproButton> offScreenCamiproButtons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = createOrGetWorker(this, CamiproWorker.class);

        // The storage and banner state are both fetched or created per class through the activity,
        // so they are shared rather than rebuilt with each fragment instance.
        storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), CamiproStorage.class);

        banner = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), PushNotifBanner.class);

        // Read before any view exists, so the first request targets the last viewed account.
        accountId = storage.getCurrentAccountId();

        formatter = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getMoneyFormatter);
        // Needed so the items that buildOptionsMenu collects show in the activity's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter so the list no longer holds the cell views and their bound lambdas
        // after the fragment is gone.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title stays blank until a reply supplies the selected account's name.
        safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(""));


        /*
         * Setup page view.
         */
        recyclerView = new RecyclerView(getContext());

        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);
        pullRefreshLayout.setOnRefreshListener(() -> {
            trackEvent("Refresh", null);
            updateDisplay();
        });

        RecyclerAdapter<Pair<Integer, ?>> adapter = new RecyclerAdapter<>(
                new CellDefiner<>(Baker.of(R.layout.camipro_2_amount), // Balance + "Notifs. settings" & "Statistics" buttons
                    new int[]{R.id.camipro_amount_value, R.id.camipro_2_notifications, R.id.camipro_2_statistics, R.id.camipro_amount_currency},
                    (viewId, value, view) -> {
                        // Four views are bound from the same CamiproTransaction: its amount is the
                        // balance, its subtitle the notification settings URL and its detailsUrl
                        // the statistics URL, as filled in by the reply handler.
                        if (viewId == R.id.camipro_amount_value) {
                            ((TextView) view).setText(formatter.format(((CamiproTransaction) value.getValue1()).amount));

                        } else if (viewId == R.id.camipro_amount_currency) {
                            ((TextView) view).setText(getString(R.string.sdk_currency));

                        } else if (viewId == R.id.camipro_2_notifications) {
                            // URL to notifications page.
                            final String subtitle = ((CamiproTransaction) value.getValue1()).subtitle;
                            // The notification settings button is hidden when the reply has no
                            // notification settings URL.
                            view.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
                            view.setOnClickListener(v -> {
                                trackEvent("Settings", null);
                                safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(subtitle));
                            });
                        } else if (viewId == R.id.camipro_2_statistics) {
                            // URL to stats page.
                            final String detailsUrl = ((CamiproTransaction) value.getValue1()).detailsUrl;
                            // The statistics button is hidden when the reply has no statistics
                            // URL.
                            view.setVisibility(detailsUrl == null ? View.GONE : View.VISIBLE);
                            view.setOnClickListener(v -> {
                                trackEvent("Stats", null);
                                safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(detailsUrl));
                            });
                        }
                    }));

        adapter.setCellDefinerForType(CELL_TYPE_TRANSACTION,
                new CellDefiner<>(Baker.of(R.layout.camipro_2_transaction),
                        new int[]{R.id.camipro_item_title, R.id.camipro_item_subtitle, R.id.camipro_item_amount},
                        (viewId, value, view) -> {
                            if (viewId == R.id.camipro_item_title) {
                                ((TextView) view).setText(((CamiproTransaction) value.getValue1()).title);
                            } else if (viewId == R.id.camipro_item_subtitle) {
                                // A null subtitle hides the line instead of leaving an empty gap
                                // in the row.
                                view.setVisibility(((CamiproTransaction) value.getValue1()).subtitle == null ? View.GONE : View.VISIBLE);
                                ((TextView) view).setText(((CamiproTransaction) value.getValue1()).subtitle);
                            } else if (viewId == R.id.camipro_item_amount) {
                                // A positive amount is green and gets a "+" prefix; zero or
                                // negative amounts use the plain formatted text in the primary
                                // color. For example 12.5 gets "+" in front of its formatted text,
                                // while -3 and 0 are shown as formatted.
                                final String formatted = formatter.format(((CamiproTransaction) value.getValue1()).amount);
                                ((TextView) view).setTextColor(ContextCompat.getColor(getContext(),
                                        ((CamiproTransaction) value.getValue1()).amount > 0 ?
                                                R.color.positive_number_green_color :
                                                R.color.primary_text_light));
                                ((TextView) view).setText(((CamiproTransaction) value.getValue1()).amount <= 0 ? formatted : "+" + formatted);
                            }
                        }, (value, view) -> {
                            // This second binder handles the whole row: only transactions with a
                            // details URL get a click handler and a ripple foreground.
                            if (((CamiproTransaction) value.getValue1()).detailsUrl != null) { // url to transaction details
                                ViewUtils.setForegroundCompat(view, ThemeUtils.getSelectableItemBackground(getContext()));
                                view.setOnClickListener(v -> {
                                    trackEvent("ShowTransactionDetails", null);
                                    safeCallOnParent(ValriVikActivity.class,
                                            activity -> activity.openUrl(((CamiproTransaction) value.getValue1()).detailsUrl));
                                });
                            } else {
                                // Rows are recycled, so the listener and foreground must be reset;
                                // without this a row reused for a transaction without a URL would
                                // keep the previous row's click.
                                view.setOnClickListener(null);
                                ViewUtils.setForegroundCompat(view, null);
                            }
                        }));


        adapter.setCellDefinerForType(CELL_TYPE_HEADER, new CellDefiner<>(Baker.of(R.layout.sdk_2_std_recycler_header),
                (value, view) -> ((TextView) view).setText(R.string.camipro_transactions_history)));

        adapter.setCellDefinerForType(CELL_TYPE_BUTTONS, new CellDefiner<>(Baker.of(R.layout.camipro_buttons_layout),
                (value, view) -> {
                    final LinearLayout v = (LinearLayout) view;
                    // The cell is rebound after each reply, so old buttons are removed first;
                    // otherwise they would pile up on each refresh.
                    v.removeAllViews();
                    LinearLayout currentRow = null;
                    for (final CamiproButton button : onScreenCamiproButtons) {
                        // Icon drawable is looked up by name, with an "sdk_" prefix added to the
                        // button's icon name.
                        final int iconId = getResources().getIdentifier("sdk_" + button.iconName, "drawable", getContext().getPackageName());
                        final MaterialButton materialButton = ButtonUtils.createButton(getContext(), Color.WHITE, ThemeUtils.getThemeAccentColor(getContext()), button.title, false, 0, iconId, Color.WHITE, 5, 0);
                        materialButton.setOnClickListener((clicked) -> {
                            // Intent or external URL to target when the button is clicked.
                            trackEvent("CamiproButtonClicked", button.url);
                            safeCallOnParent(ValriVikActivity.class,
                                    activity -> activity.openUrl(button.url));
                        });
                        // Two buttons per row.
                        if (currentRow == null || currentRow.getChildCount() == 2) {
                            // A new centered row starts when there is none yet or the current one
                            // already holds two buttons; three buttons give one row of two and one
                            // row of one.
                            currentRow = new LinearLayout(getContext());
                            currentRow.setGravity(Gravity.CENTER);
                            v.addView(currentRow);
                        }
                        currentRow.addView(materialButton);


                    }
                }));
        adapter.setCellDefinerForType(CELL_TYPE_NO_RESULT, new CellDefiner<>(Baker.of(R.layout.sdk_2_no_results),
                (value, view) -> ((TextView) view).setText(R.string.camipro_no_recent_transactions)));


        // Banner cells show the title, open the notification settings URL on click, and on
        // dismissal hide the banner key stored in the subtitle and then reload so the banner row
        // disappears.
        adapter.setCellDefinerForType(CELL_TYPE_BANNER, new BannerCellDefiner<>(
                (value) -> ((CamiproTransaction) value.getValue1()).title,
                value -> safeCallOnParent(ValriVikActivity.class,
                        activity -> activity.openUrl(((CamiproTransaction) value.getValue1()).detailsUrl)),
                value -> {
                    banner.hideBanner(((CamiproTransaction) value.getValue1()).subtitle);
                    updateDisplay();
                }
        ));
        // The spacer row always gets size 7, whatever its payload.
        adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(getContext(), (dummy) -> 7));


        // Each row's view type is the cell type constant held in its Pair.
        adapter.setViewTypeMapper(Pair::getValue0);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        /// Restore scroll position.
        if (savedInstanceState != null) {
            // Restores the layout manager state saved under the same key in onSaveInstanceState,
            // so the scroll position survives recreation.
            final Parcelable listState = CastUtils.getParcelable(
                    savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class
            );
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        return pullRefreshLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        /// Save scroll position.
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and drops the live subscription so a paused fragment does not handle a
        // reply; onResume starts a fresh request.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the data is refreshed each time the screen comes back.
        updateDisplay();
    }

    /**
     * Updates all information displayed on screen: account balance, transactions, ...
     */
    private void updateDisplay() {
        // Drops observers of any earlier request, so a slow older reply cannot overwrite a newer
        // one.
        subscriptions.clear();
        CamiproAccountRequest req = new CamiproAccountRequest.Builder()
                .accountId(accountId)
                .build();
        ObservableThriftCall<CamiproAccountReply> call = worker.methodCall(CamiproServiceClient.GetCamiproAccountCall.class, req);
        RequestObserver<CamiproAccountReply> requestObserver = new RequestObserver<CamiproAccountReply>() {
            @Override
            public void onErrorRetry() {
                // Retrying re-enters updateDisplay, which clears the failed request's
                // subscriptions before sending a new one.
                updateDisplay();
            }

            @Override
            public void onEmit(CamiproAccountReply reply) {
                Timber.v("resp: %s", reply);
                // Populate items.
                final List<Pair<Integer, ?>> items = new LinkedList<>();

                // notifications
                if (reply.notifSettingsButtonUrl != null) {
                    // Banners are added only when the reply has a notification settings URL,
                    // because clicking a banner opens that URL. Each banner key is also a string
                    // resource name, and it is stored in the subtitle so dismissal can hide that
                    // key.
                    for (final String bannerKey : banner.getBannersToDisplay()) {
                        @StringRes final int bannerStringRes = getResources().getIdentifier(bannerKey, "string", getContext().getPackageName());
                        final String bannerTitle = getString(bannerStringRes);
                        items.add(new Pair<>(CELL_TYPE_BANNER, new CamiproTransaction.Builder()
                                        .detailsUrl(reply.notifSettingsButtonUrl)
                                        .title(bannerTitle)
                                        .subtitle(bannerKey)
                                        .amount(0.0)
                                        .build()
                        ));
                    }
                }

                // Adopts the server's account id when it differs from the one sent; for example,
                // with no stored id the reply's id is saved and used from then on.
                if (accountId == null || !accountId.equals(reply.accountId)) {
                    accountId = reply.accountId;
                    storage.saveCurrentAccountId(accountId);
                }
                // A server override URL wins; otherwise a plugin URI is built with the account id.
                // This runs after the id update above, so the fallback URI uses the reply's
                // account.
                final String rechargeOverrideUrl = reply.rechargeButtonOverrideUrl != null ? reply.rechargeButtonOverrideUrl :
                        ClientUriUtils.createPluginUri(getContext(), "camipro", variant, "recharge", Collections.singletonMap("accountId", accountId));
                final String transferOverrideUrl = reply.transferOverrideUrl != null ? reply.transferOverrideUrl :
                        ClientUriUtils.createPluginUri(getContext(), "camipro", variant, "transfer", Collections.singletonMap("accountId", accountId));

                accounts = reply.allAccounts;
                // Both lists are refilled from scratch; without clearing, each reply would append
                // duplicate buttons.
                onScreenCamiproButtons.clear();
                offScreenCamiproButtons.clear();

                /// Build recharge button
                final String rechargeMode = getString("recharge_mode");
                // recharge_mode "2" puts the recharge button on screen, "1" puts it in the
                // overflow menu, and any other value leaves it out.
                if ("2".equals(rechargeMode)) {
                    onScreenCamiproButtons.add(new CamiproButton.Builder()
                            .title(getString(R.string.camipro_recharge))
                            .iconName("card")
                            .url(rechargeOverrideUrl)
                            .showOnMainScreen(true)
                            .build());
                } else if ("1".equals(rechargeMode)) {
                    offScreenCamiproButtons.add(new CamiproButton.Builder()
                            .title(getString(R.string.camipro_recharge))
                            .iconName("card")
                            .url(rechargeOverrideUrl)
                            .showOnMainScreen(false)
                            .build());
                }

                /// Build block button
                if (Boolean.parseBoolean(getString("enable_block"))) {
                    // The block button has no icon and only appears in the overflow menu.
                    final String cardsPageUrl = ClientUriUtils.createPluginUri(getContext(), "camipro", variant, "cards", null);
                    offScreenCamiproButtons.add(new CamiproButton.Builder()
                            .title(getString(R.string.camipro_block))
                            .url(cardsPageUrl)
                            .showOnMainScreen(false)
                            .build());
                }

                /// Build transfer button
                if (Boolean.parseBoolean(getString("enable_transfer"))) {
                    onScreenCamiproButtons.add(new CamiproButton.Builder()
                            .title(getString(R.string.camipro_send))
                            .iconName("group")
                            .url(transferOverrideUrl)
                            .showOnMainScreen(true)
                            .build());
                }

                /// Other buttons coming from the reply.
                for (final CamiproButton button : CollectionUtils.treatNullAsEmpty(reply.additionalButtons)) {
                    // A null showOnMainScreen counts as false, so such buttons go to the overflow
                    // menu.
                    if (Boolean.TRUE.equals(button.showOnMainScreen)) {
                        onScreenCamiproButtons.add(button);
                    } else {
                        offScreenCamiproButtons.add(button);
                    }
                }

                // Finds the account matching the current id; if none matches, the title falls back
                // to a generic string.
                final CamiproAccount selectedAccount = Stream.of(accounts)
                        .filter(account -> account.id.equals(accountId))
                        .findFirst().orElse(null);

                safeCallOnParent(ValriVikActivity.class,
                        activity -> activity.getSupportActionBar()
                                .setTitle(selectedAccount == null ?
                                        getString(R.string.camipro_fallback_title) :
                                        selectedAccount.name));

                // The amount row reuses a CamiproTransaction as a carrier: balance as amount,
                // statistics URL as detailsUrl and notification settings URL as subtitle, read
                // back by the amount cell binder.
                items.add(new Pair<>(CELL_TYPE_AMOUNT, new CamiproTransaction.Builder()
                        .title("")
                        .amount(reply.balance)
                        .detailsUrl(reply.statsButtonUrl)
                        .subtitle(reply.notifSettingsButtonUrl)
                        .build()));

                // Null payload: the buttons binder reads onScreenCamiproButtons, which was filled
                // above.
                items.add(new Pair<>(CELL_TYPE_BUTTONS, null));

                items.add(new Pair<>(CELL_TYPE_HEADER, null));


                // Rows follow a fixed order: banners, amount, buttons, header, then transactions
                // or a no-result row, then the spacer.
                for (final CamiproTransaction transaction : reply.transactions) {
                    items.add(new Pair<>(CELL_TYPE_TRANSACTION, transaction));
                }
                if (reply.transactions.isEmpty()) {
                    items.add(new Pair<>(CELL_TYPE_NO_RESULT, null));
                }
                items.add(new Pair<>(CELL_TYPE_SPACER, null));

                // The whole list is replaced and fully rebound, so the buttons cell also picks up
                // the new button list.
                final RecyclerAdapter adapter = ((RecyclerAdapter) recyclerView.getAdapter());
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                // Built after the button and account lists are filled, since the menu is made from
                // them.
                buildOptionsMenu();
            }
        };

        // The cache is invalidated before subscribing, so each call fetches the data again.
        call.invalidateCache();
        // Ties the call's working state to the pull-to-refresh spinner.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(requestObserver));
    }

    /**
     * Rebuilds the inherited list of menu item configurers from the current accounts and
     * off-screen buttons, then makes the activity redraw its menu.
     */
    private void buildOptionsMenu() {
        optionsMenuItems.clear();

        // An account switcher makes sense only when there is another account to pick.
        if (accounts.size() > 1) {
            optionsMenuItems.add(item -> {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setTitle(R.string.camipro_account_selection);
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_person));
                item.setOnMenuItemClickListener((clickedItem) -> {
                    trackEvent("ShowAccountsList", null);
                    // The dialog is created after the click handler that dismisses it, so the
                    // handler reads it through this holder; the value is set before show, so it is
                    // present by the time an account can be clicked.
                    final Holder<AlertDialog> alertDialogHolder = new Holder<>();
                    final AlertDialog dialog = DialogUtils2.createDialog(getContext(),
                            builder -> {
                                final MaterialToolbar title = new MaterialToolbar(getContext());
                                title.setTitle(R.string.camipro_account_selection);
                                builder.setCustomTitle(title);
                            },
                            accounts,
                            new CellDefiner<>(Baker.of(R.layout.camipro_2_account), new int[]{R.id.camipro_2_account_name, R.id.camipro_2_account_picture_card},
                                    (viewId, account, view) -> {
                                        if (viewId == R.id.camipro_2_account_name) {
                                            final TextView textView = (TextView) view;
                                            // The current account is shown in bold.
                                            textView.setTypeface(account.id.equals(accountId) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                                            textView.setText(account.name);
                                        } else if (viewId == R.id.camipro_2_account_picture_card) {
                                            final CardView card = (CardView) view;
                                            // Each account gets a stable card color derived from
                                            // its id.
                                            card.setCardBackgroundColor(getLayerThumbTint(account.id));
                                        }
                                    },
                                    account -> {
                                        trackEvent("ViewAccount", null);
                                        // Saves and adopts the chosen id, closes the dialog, then
                                        // reloads that account's data.
                                        storage.saveCurrentAccountId(account.id);
                                        accountId = account.id;
                                        alertDialogHolder.value.dismiss();
                                        updateDisplay();
                                    }));

                    alertDialogHolder.value = dialog;
                    dialog.show();
                    return true;
                });
            });
        }

        // Each off-screen button becomes an overflow entry, in the order the reply handler added
        // them.
        for (final CamiproButton button : offScreenCamiproButtons) {
            optionsMenuItems.add(item -> {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setTitle(button.title);
                item.setOnMenuItemClickListener(clickedItem -> {
                    trackEvent("CamiproButtonClicked", button.url);
                    safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(button.url));
                    return true;
                });
            });
        }

        // Force the options menu to re-render this fragment's items.
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);

    }

    /**
     * OR-ing with 0xFF808080 makes the color opaque and sets the top bit of each color channel, so
     * every channel is 128 to 255 and the tint is always light; a hash of 0 gives 0xFF808080
     * (gray). A null id gives black.
     */
    private static int getLayerThumbTint(final String accountId) {
        return accountId != null ? (accountId.hashCode() | 0xFF808080) : Color.BLACK;
    }

    @Override
    protected String provideScreenName() {
        // Screen name reported for tracking.
        return "/camipro";
    }

    /**
     * Declares one banner key with priority 0; the key must also name a string resource, since the
     * reply handler looks up the banner title by this name.
     */
    public static class PushNotifBanner extends ValriVikBannerState {

        @Override
        protected void provideBanners(Map<String, Integer> bannerToPriorityMap) {
            bannerToPriorityMap.put("camipro_banner_transfer_notif", 0);
        }
    }
}
